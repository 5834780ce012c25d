/*
 * Update contract: open a package from a stream or file, run update with or without the FORCE
 * flag, get percentage progress through uploadProgress, close it, and read the software version
 * through two getters.
 */
package com.bradenor.rapilibrary;

import java.io.IOException;
import java.io.InputStream;

public interface Update {

    enum Flags {
        FORCE
    };

    void uploadProgress(int percentage);

    int open(InputStream inputStream) throws IOException;
    int open(String filename) throws IOException;

    int update(Flags flags)  throws RapiException, RubinException;
    int update() throws RapiException, RubinException;

    int close(InputStream inputStream);
    int close(String filename);

    String getSoftwareVersionFromRcu() throws RapiException;
    String getSoftwareVersionFromFirmware();
}
