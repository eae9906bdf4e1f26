/*
 * Checked exception for a scan failure, holding only a message.
 */
package com.mivovio.blecommmodule.ScannerModule.exceptions;

public class BLEScanException extends Exception{

    public BLEScanException(String message) {
        super(message);
    }
}
