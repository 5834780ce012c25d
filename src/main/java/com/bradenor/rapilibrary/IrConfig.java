/*
 * Setting a signal from a Base64 string, in three parameter variants, each returning an int and
 * declaring RapiException.
 */
package com.bradenor.rapilibrary;

public interface IrConfig {
    int setSignalBlobBase64(String series) throws RapiException;
    int setSignalBlobBase64(String vme, int series) throws RapiException;
    int setSignalBlobBase64Layer(int vme, String series) throws RapiException;

}
