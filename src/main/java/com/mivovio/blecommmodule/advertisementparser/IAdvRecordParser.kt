/*
 * Declares an abstract base with nullable, publicly writable fields for BLE advertisement values,
 * and one abstract parse method that takes raw scan-record bytes. Every field starts null, and the
 * three nested classes have no members.
 */
package com.mivovio.blecommmodule.advertisementparser

internal abstract class IAdvRecordParser {
    var txPowerLevel: Int? = null

    var serviceUUIDList16Bit: MutableList<ByteArray>? = null

    var serviceUUIDList32Bit: MutableList<ByteArray>? = null

    var serviceUUIDList128Bit: MutableList<ByteArray>? = null

    var advertisementFlag: AdvertisementFlag? = null

    var manufacturerData: ManufacturerData? = null

    var serviceData: ServiceData? = null

    var shortLocalName: String? = null

    var localName: String? = null

    var isConnectable: Boolean? = null

    var isLegacyAdvertisement: Boolean? = null

    /**
     * The argument defaults to null, so every implementation must handle a call made with no
     * bytes.
     */
    abstract fun parse(scanRecordBytes: ByteArray? = null)

    class AdvertisementFlag

    class ManufacturerData

    class ServiceData
}
