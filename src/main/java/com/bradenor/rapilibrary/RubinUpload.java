/*
 * Uploads the archives of an update package to a connected device through rciSync. upload reads
 * the device's hardware revision and software version and compares the version with the package's.
 * Then, for each archive built for that hardware, it sends a setup message, streams the data in
 * chunks no longer than rciSync.maxLength, and checks the value from getSignalInfo against the
 * archive's revision. Progress goes to uploadProgress as a percentage of the hardware's total
 * bytes, and the final getSignalStatus value is returned. A package must be opened with one of the
 * open methods before upload.
 */
package com.bradenor.rapilibrary;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class RubinUpload {

    private final String logTag = "RubinUpload";
    RciSync rciSync;
    ArchiveReader rubinPackage;

    /**
     * Any flags value other than FLAG_NONE turns off the version checks in upload and the
     * up-to-date skip for archives.
     */
    static final int FLAG_NONE = 0;
    static final int FLAG_FORCE = 1;
    static final int FLAG_VERBOSE = 1 << 1;


    public RubinUpload(RciSync rciSyncInterface) {
        rciSync = rciSyncInterface;
        rubinPackage = new ArchiveReader();
    }

    void reset() {
        rubinPackage.getStatus();
    }

    public String getRubinVersion() {
        return rubinPackage.getVersionString();
    }

    public String getSoftwareVersion() throws RapiException {
        return rciSync.getSoftwareVersionString();
    }

    public int open(String filename) throws IOException {
        return rubinPackage.open(filename);
    }

    public int upload() throws RapiException, RubinException {
        return upload(FLAG_NONE);
    }

    public int open(InputStream inputStream) throws IOException {
        return rubinPackage.open(inputStream);
    }

    public int upload(int flags) throws RapiException, RubinException {

        int val = 0;

        int hardwareVersion = rciSync.getHardwareRevision();
        if (hardwareVersion<0) {
            throw(new RubinException("failed to retrieve hardware version: " + hardwareVersion));
        }

        if (flags != FLAG_NONE) {
            Log.d(logTag, "upload: flags: " + flags);
        }

        int rcuFwVer = rciSync.getSoftwareVersion();
        if (rcuFwVer<0) {
            throw(new RubinException("failed to get software version"));
        }
        int rubinFwVer = rubinPackage.getVersion();
        // With no flags, an equal version returns 0 without touching the device, and a device
        // version above the package's is refused; any nonzero flags value, FLAG_VERBOSE alone
        // included, skips both checks.
        if (rcuFwVer == rubinFwVer && 0 == flags) {
            Log.i(logTag, "rubin == rcu version");
            return 0;
        }
        else if (rcuFwVer > rubinFwVer && 0 == flags) {
            throw(new RubinException("rubin < rcu version (" + rcuFwVer+ " < " + rubinFwVer));
        }

        // Total bytes for this hardware, used as the denominator for progress; 0 means the package
        // has nothing for it.
        int total = rubinPackage.totalSizeOf(hardwareVersion);
        if(total==0) {
            throw(new RubinException("rubin does not include data for this rcu"));
        }

        int bytesDone = 0;

        // Only checked for a negative error value.
        int mode = rciSync.getSignalMode();
        if (mode < 0) {
            throw(new RubinException("failed to start update: " + mode));
        }

        int blockLen = 0;

        for(ArchiveReader.Entry archive : rubinPackage.archives) {

            if(archive.hardwareId!=hardwareVersion) {
                continue;   // don't process data for foreign HW
            }

            // send signal definition
            switch (archive.type) {
                // This archive type sends dataSize and 0xE1 as the size and the final argument;
                // every other type sends size and 0.
                case 0xB10C00E1:
                    val = rciSync.sendSignalSetup(archive.hardwareId, archive.option, archive.checksum, archive.attributes, archive.dataSize, 0xE1);
                    break;
                default:
                    val = rciSync.sendSignalSetup(archive.hardwareId, archive.option, archive.checksum, archive.attributes, archive.size, 0x0);
            }

            // check block length
            blockLen = rciSync.maxLength;
            if(blockLen<=0) throw(new RubinException("invalid blockLen: " + blockLen));

            Log.d(logTag, "archivePrepare " + val + " " + (0xFFFF & (archive.hardwareId>>16)) + "." + (0xFF & (archive.hardwareId>>8)) + "." + (0xFF & (archive.hardwareId>>0))  + ":" + getBuild(archive.option) + "." + getMinor(archive.option) + "." + getMajor(archive.option)  + " size:" + archive.dataSize + "(" + blockLen + ")");
            // Negative is fatal; 1 without flags, and 2, skip the archive but count its size as
            // done; other values except 0 and 1 skip it without counting; 0, and 1 with flags, go
            // on to upload.
            if(val<0) {
                throw(new RubinException("upload: failed to send update command:" + val) );
            } else if (0x01 == val && 0 == flags)    // RAPI_SIGNAL_DATA_STATUS_UPTODATE
            {
                Log.i(logTag, "archive UP2DATE");
                bytesDone+=archive.size;
                continue;
            } else if (0x02 == val)    // RAPI_SIGNAL_DATA_STATUS_IGNORE
            {
                Log.d(logTag, "archive IGNORE");
                bytesDone+=archive.size;
                continue;

            } else if (0x0 != val && 0x01 != val) {   // RAPI_SIGNAL_DATA_STATUS_OK
                Log.e(logTag, "ERROR archive prepare:" + val);
                continue;
            }

            Log.i(logTag, "uploading archive " + (0xFFFF & (archive.hardwareId>>16)) + "." + (0xFF & (archive.hardwareId>>8)) + "." + (0xFF & (archive.hardwareId>>0))   + ":" + getBuild(archive.option) + "." + getMinor(archive.option) + "." + getMajor(archive.option));

            // send data
            int chunkSize = 0;
            // E.g. size 50 with blockLen 20 sends chunks of 20, 20 and 10 at offsets 0, 20 and 40,
            // each addressed at attributes plus the offset.
            for(int i=0; i<archive.size; i+=chunkSize)
            {
                chunkSize = (archive.size-i > blockLen) ? blockLen : archive.size-i;
                byte[] buf = new byte[chunkSize];
                System.arraycopy(archive.data, i, buf, 0, chunkSize);

                int r = 1;
                // r counts down from 1 and is compared before decrementing, so a chunk is tried at
                // most three times: it retries after failures at r = 1 and 0 and stops at -1.
                do {
                    val = rciSync.sendSignalData(archive.option, archive.attributes + i, buf);
                    if (val < 0) {
                        Log.d(logTag, "upload: RETRY " + r);
                    }
                } while(val < 0 && r-- >= 0);

                if (val < 0) {
                    throw(new RubinException("upload: error uploading archive: " + val)) ;
                }

                bytesDone+=chunkSize;
                // E.g. 50 of 200 bytes done reports 25; integer division rounds down.
                int percentage = bytesDone*100/total;
                uploadProgress(percentage);
            }
            int info = rciSync.getSignalInfo(archive.option);

            // The value reported after an archive's data must equal its revision, or the whole
            // upload aborts.
            if(info != archive.revision) {
                throw(new RubinException("CRC mismatch. " + String.format("0x%04x", info) + ":" + String.format("0x%04x", archive.revision))) ;
            }
        }

        // Runs after all archives, including skipped ones; a negative value is an error, otherwise
        // it is returned.
        int status = rciSync.getSignalStatus();
        if(status<0) {
            throw(new RubinException("update error: " + status));
        }

        Log.i(logTag, "update successful");
        return status;
    }

    public void uploadProgress(int percentage) {
        Log.d(logTag, "uploading " + percentage + "%");
    }
    /**
     * The option word packs major in bits 24-31, minor in bits 16-23 and build in bits 0-15, e.g.
     * 0x01020003 gives major 1, minor 2, build 3; the logs print them as build.minor.major.
     */
    int getMinor(int option) {
        return (0xFF & (option >> 16));
    }
    int getBuild(int option) {
        return (0xFFFF & (option >> 0));
    }
    int getMajor(int option) {
        return (0xFF & (option >> 24));
    }

}
