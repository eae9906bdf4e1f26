package app.ble.uuid;

import java.util.UUID;

/**
 * Константы UUID для Bluetooth Low Energy
 */
public class GattUuids {
    /**
     * Client Characteristic Configuration descriptor, written to switch notifications and
     * indications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
