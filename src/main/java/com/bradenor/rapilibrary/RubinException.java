/*
 * Checked exception with an optional message; RubinUpload.upload throws it when an update step
 * fails.
 */
package com.bradenor.rapilibrary;

public class RubinException extends Exception {

        public RubinException(){}
        public RubinException(String message){
            super(message);
        }

}
