/*
 * Checked exception whose message is the text with returnTime appended directly, with no separator
 * added.
 */
package com.mivovio.blecommmodule.ScannerModule.exceptions;

public class BleScanThrottleException extends Exception {

    public BleScanThrottleException(String message,long returnTime){
        super(message+returnTime);
    }
}
