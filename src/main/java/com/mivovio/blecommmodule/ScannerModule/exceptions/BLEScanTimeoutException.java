/*
 * Checked exception for a scan timeout, holding only a message.
 */
package com.mivovio.blecommmodule.ScannerModule.exceptions;

public class BLEScanTimeoutException extends Exception{

    public BLEScanTimeoutException(String message) {
        super(message);
    }
}
