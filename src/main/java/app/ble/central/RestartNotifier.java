/*
 * A Runnable that, when run, reports a Bluetooth restart to the listener held in the core's
 * callbacks field.
 */
package app.ble.central;

/**
 * Сообщает слушателю о перезапуске Bluetooth
 */
public class RestartNotifier implements Runnable {

    public final BleCentralCore core;

    public RestartNotifier(BleCentralCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        core.callbacks.onBluetoothRestart();
    }
}
