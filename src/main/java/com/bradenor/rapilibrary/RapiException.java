/*
 * Checked exception with an optional message; upload and the IrConfig methods declare it.
 */
package com.bradenor.rapilibrary;

public class RapiException extends Exception {

        public RapiException(){}
        public RapiException(String message){
            super(message);
        }

}
