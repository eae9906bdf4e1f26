/*
 * Declares an internal class whose only member is a companion string constant, TAG, equal to the
 * class name.
 */
package com.mivovio.blecommmodule.advertisementparser

internal class AdvRecordParserFactory {
    companion object {
        const val TAG = "AdvRecordParserFactory"
    }

}
