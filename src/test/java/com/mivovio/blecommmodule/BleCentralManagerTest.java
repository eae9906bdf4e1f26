/*
 * Drives the central manager against Robolectric's Bluetooth shadows and checks its behavior
 * through the callback lines a Recorder collects. setUp resets both singletons, enables the
 * adapter, gets the shared manager from the factory, and builds one service whose characteristic
 * supports read, write, write-without-response and notify and carries two descriptors. The helpers
 * play the peripheral: answer makes the latest connection attempt succeed with that service,
 * connect runs a full connection and clears the events, and dropLink injects a disconnect with a
 * chosen status. The timing tests advance the main looper's clock to reach the ten-second
 * connection timeout.
 */
package com.mivovio.blecommmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import app.ble.central.BleCentralCore;
import app.ble.central.BleCentralManager;

import com.mivovio.blecommmodule.Centralmodule.centralManager.BleCentralManagerFactory;
import com.mivovio.blecommmodule.Centralmodule.centralManager.IBleCentralManager;
import com.mivovio.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleCentralManagerTest {

    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static final String OTHER = "AA:BB:CC:DD:EE:02";
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    static final byte[] DATA = {1, 2, 3};

    /** Records every callback as one line. */
    static class Recorder extends BleCentralManagerCallbacks {
        /**
         * Each line holds the callback name and the values the assertions compare; the ready line
         * names only the first discovered service.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onDeviceDisconnected(String address, int status) { events.add("disconnected " + address + " " + status); }
        @Override public void onDeviceConnectionFailed(String address) { events.add("failed " + address); }
        @Override public void onDeviceConnectedAndReadyToCommunicate(String address, List<BluetoothGattService> services) {
            events.add("ready " + address + " " + services.get(0).getUuid());
        }
        @Override public void onBluetoothRestart() { events.add("restart"); }
        @Override public void onCharacteristicWrite(String address, UUID s, UUID c, byte[] data) { events.add("write " + Arrays.toString(data)); }
        @Override public void onCharacteristicWriteFailed(String address, UUID s, UUID c, byte[] data, int status) { events.add("write failed " + status); }
        @Override public void onCharacteristicUpdate(String address, UUID s, UUID c, byte[] data) { events.add("update " + Arrays.toString(data)); }
        @Override public void onCharacteristicReadFailed(String address, UUID s, UUID c, int status) { events.add("read failed " + status); }
        @Override public void onDescriptorWrite(String address, UUID s, UUID c, UUID d, byte[] data) { events.add("descriptor write " + Arrays.toString(data)); }
        @Override public void onDescriptorUpdate(String address, UUID s, UUID c, UUID d, byte[] data) { events.add("descriptor update " + Arrays.toString(data)); }
        @Override public void onServiceDiscoveryFailed(String address, int status) { events.add("discovery failed " + status); }
        @Override public void onMTUSet(String address, int mtuSize, int status) { events.add("mtu " + mtuSize + " " + status); }
        @Override public void onNotificationEnabled(String address, UUID s, UUID c) { events.add("notification on"); }
        @Override public void onIndicationsEnabled(String address, UUID s, UUID c) { events.add("indication on"); }
        @Override public void onEnablingNotificationFailed(String address, UUID s, UUID c) { events.add("notification on failed"); }
        @Override public void onEnablingIndicationFailed(String address, UUID s, UUID c) { events.add("indication on failed"); }
        @Override public void onNotificationDisabled(String address, UUID s, UUID c) { events.add("notification off"); }
        @Override public void onDisablingNotificationFailed(String address, UUID s, UUID c) { events.add("notification off failed"); }
    }

    /** An app's own manager, handed to the factory by class. */
    public static class AppManager extends BleCentralManager {
        AppManager(Context context) {
            super(context);
        }

        /**
         * Builds a new AppManager on every call; the factory test expects an instance of this
         * subclass when it passes its class.
         */
        public static AppManager getInstance(Context context) {
            return new AppManager(context);
        }
    }

    Context context;
    BluetoothAdapter adapter;
    IBleCentralManager manager;
    Recorder recorder;
    BluetoothGattService service;
    BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor userDescription;

    @Before
    public void setUp() {
        // Both singletons are cleared so no manager state carries over from one test into the
        // next.
        BleCentralCore.instance = null;
        BleCentralManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be on, because several manager operations do nothing while it is off.
        shadowOf(adapter).setEnabled(true);
        manager = BleCentralManagerFactory.provideInstance(context);
        manager.setOnBluetoothCentralListener(recorder = new Recorder());

        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // CLIENT_CONFIG only has write permission, while userDescription is readable and writable,
        // which writesAndReadsDescriptor relies on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        userDescription = new BluetoothGattDescriptor(USER_DESCRIPTION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(userDescription);
        service.addCharacteristic(characteristic);
    }

    List<BluetoothGatt> gatts(String address) {
        // Every connection attempt, first or retried, adds one BluetoothGatt to this list in
        // order, so its size counts attempts.
        return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
    }

    /** The peripheral answers the latest connection attempt and offers the service. */
    BluetoothGatt answer(String address) {
        List<BluetoothGatt> gatts = gatts(address);
        // The last entry is the newest attempt, since retries add new gatts rather than reuse old
        // ones.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service is registered before the connection is announced, so the discovery that
        // follows finds it and the ready callback can name it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    BluetoothGatt connect() {
        manager.connect(ADDRESS);
        BluetoothGatt gatt = answer(ADDRESS);
        // Clearing here leaves each test with only the events its own steps cause.
        recorder.events.clear();
        return gatt;
    }

    /** What only a device sends: a disconnect with the given status. */
    static void dropLink(BluetoothGatt gatt, int status) {
        // Calls the manager's own gatt callback directly, so the status passed arrives unchanged
        // together with STATE_DISCONNECTED.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void connectsByAddressAndByWrapperThroughServiceDiscovery() {
        manager.connect(ADDRESS);
        // Until the peripheral answers, the address stays in the connecting list.
        assertEquals(Collections.singletonList(ADDRESS), manager.getConnectingDevicesAddressList());
        BluetoothGatt gatt = answer(ADDRESS);
        // The gatt callback for the connection is the BleCentralCore singleton itself.
        assertSame(BleCentralCore.instance, shadowOf(gatt).getGattCallback());

        manager.connect(new BluetoothDeviceWrapper(adapter.getRemoteDevice(OTHER)));
        answer(OTHER);

        assertEquals(Arrays.asList("ready " + ADDRESS + " " + SERVICE, "ready " + OTHER + " " + SERVICE), recorder.events);
        assertTrue(manager.getConnectingDevicesAddressList().isEmpty());
        // The latest connected address follows the most recent ready device, which is OTHER here.
        assertEquals(OTHER, manager.getLatestConnectedDeviceAddress());
    }

    @Test
    public void emptyOrMissingAddressIsOnlyLogged() {
        // Neither an empty nor a null address starts an attempt, fills the connecting list or
        // reports a callback.
        manager.connect("");
        manager.connect((String) null);
        assertTrue(manager.getConnectingDevicesAddressList().isEmpty());
        assertNull(manager.getLatestConnectedDeviceAddress());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void unansweredAttemptIsTornDownAndRetriedAfterTenSeconds() {
        manager.setRetryCount(1);
        manager.connect(ADDRESS);
        BluetoothGatt first = gatts(ADDRESS).get(0);

        // 9999 ms leaves the first attempt alone. The extra millisecond reaches the ten-second
        // timeout, which closes the attempt and starts one retry, and the address stays in the
        // connecting list.
        ShadowLooper.idleMainLooper(9999, TimeUnit.MILLISECONDS);
        assertEquals(1, gatts(ADDRESS).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(first).isClosed());
        assertEquals(2, gatts(ADDRESS).size());
        assertEquals(Collections.singletonList(ADDRESS), manager.getConnectingDevicesAddressList());

        // The retry budget of one is spent, so the second timeout ends in a single failed callback
        // and empties the list.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("failed " + ADDRESS), recorder.events);
        assertTrue(manager.getConnectingDevicesAddressList().isEmpty());
    }

    @Test
    public void status133RetriesAsOftenAsTheCountAllowsThenFails() {
        manager.setRetryCount(2);
        manager.connect(ADDRESS);
        // With a retry count of two, three status-133 drops make three attempts. The first two
        // drops each start a new gatt, the third reports failure, and every dropped gatt is
        // closed.
        for (int failure = 0; failure < 3; failure++) {
            BluetoothGatt attempt = gatts(ADDRESS).get(failure);
            dropLink(attempt, 133);
            assertTrue(shadowOf(attempt).isClosed());
        }
        assertEquals(3, gatts(ADDRESS).size());
        assertEquals(Collections.singletonList("failed " + ADDRESS), recorder.events);

        // The budget is refilled after a failure, so the next connection gets two retries again.
        recorder.events.clear();
        // Two fresh drops, on attempts four and five, still bring no failure, which shows the
        // count was restored to two.
        manager.connect(ADDRESS);
        dropLink(gatts(ADDRESS).get(3), 133);
        dropLink(gatts(ADDRESS).get(4), 133);
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void negativeRetryCountRetriesWithoutLimit() {
        manager.setRetryCount(-1);
        manager.connect(ADDRESS);
        // With a negative count, five drops lead to five retries and a sixth attempt, with no
        // failure callback.
        for (int failure = 0; failure < 5; failure++) {
            dropLink(gatts(ADDRESS).get(failure), 133);
        }
        assertEquals(6, gatts(ADDRESS).size());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void otherDisconnectStatusesAreReportedWithoutRetry() {
        manager.setRetryCount(3);
        // Each status gives a disconnected callback with that status and no new attempt, so four
        // connects leave exactly four gatts.
        for (int status : new int[]{8, 19, 22, 62}) {
            dropLink(connect(), status);
            assertEquals(Collections.singletonList("disconnected " + ADDRESS + " " + status), recorder.events);
            assertFalse(manager.isDeviceConnected(ADDRESS));
            assertNull(manager.getLatestConnectedDeviceAddress());
        }
        assertEquals(4, gatts(ADDRESS).size());
    }

    @Test
    public void failedDiscoveryIsReportedAndStatus257AsksForBluetoothRestart() {
        BluetoothGatt gatt = connect();
        // GATT_FAILURE, whose value is 257, is reported as a discovery failure; a later disconnect
        // with status 257 yields onBluetoothRestart instead of a disconnected callback.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        dropLink(gatt, 257);
        assertEquals(Arrays.asList("discovery failed 257", "restart"), recorder.events);
    }

    @Test
    public void writesCharacteristicWithTypeChosenFromItsProperties() {
        BluetoothGatt gatt = connect();
        // The characteristic has both PROPERTY_WRITE and PROPERTY_WRITE_NO_RESPONSE and gets the
        // default type; one with only write-without-response gets WRITE_TYPE_NO_RESPONSE.
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, DATA);
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());
        assertArrayEquals(DATA, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(command);
        manager.sendData(ADDRESS, SERVICE, command.getUuid(), new byte[]{4});
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command.getWriteType());

        // A write type given explicitly overrides the one chosen from the properties.
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, new byte[]{5}, BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED, characteristic.getWriteType());
        assertEquals(Arrays.asList("write [1, 2, 3]", "write [4]", "write [5]"), recorder.events);
    }

    @Test
    public void refusedWriteAndReadReport192() {
        BluetoothGatt gatt = connect();
        // While the shadow refuses writes, both sendData overloads report status 192.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, DATA);
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, DATA, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        BluetoothGattCharacteristic writeOnly = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(writeOnly);
        // Reading a characteristic that lacks PROPERTY_READ also reports status 192.
        manager.readData(ADDRESS, SERVICE, writeOnly.getUuid());
        assertEquals(Arrays.asList("write failed 192", "write failed 192", "read failed 192"), recorder.events);
    }

    @Test
    public void operationsNeedAConnectedDeviceAndBluetoothOn() {
        // Before connecting, and after Bluetooth is switched off, sendData, readData and
        // enableNotification neither touch the gatt nor report anything.
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, DATA);
        BluetoothGatt gatt = connect();
        shadowOf(adapter).setEnabled(false);
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, DATA);
        manager.readData(ADDRESS, SERVICE, CHARACTERISTIC);
        manager.enableNotification(ADDRESS, SERVICE, CHARACTERISTIC);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void writesAndReadsDescriptor() {
        connect();
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, USER_DESCRIPTION, DATA);
        // The read returns what the preceding write stored in userDescription.
        manager.readData(ADDRESS, SERVICE, CHARACTERISTIC, USER_DESCRIPTION);
        assertEquals(Arrays.asList("descriptor write [1, 2, 3]", "descriptor update [1, 2, 3]"), recorder.events);
    }

    @Test
    public void writeAndRefusedReadNeedNoListener() {
        BluetoothGatt gatt = connect();
        // With the listener removed, the write still reaches the gatt and the refused read raises
        // no exception.
        manager.setOnBluetoothCentralListener(null);
        manager.sendData(ADDRESS, SERVICE, CHARACTERISTIC, DATA);
        assertArrayEquals(DATA, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic writeOnly = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(writeOnly);
        manager.readData(ADDRESS, SERVICE, writeOnly.getUuid());
    }

    @Test
    public void readsCharacteristic() {
        connect();
        // readData reports the characteristic's current value through onCharacteristicUpdate.
        characteristic.setValue(DATA);
        manager.readData(ADDRESS, SERVICE, CHARACTERISTIC);
        assertEquals(Collections.singletonList("update [1, 2, 3]"), recorder.events);
    }

    @Test
    public void switchesNotificationsAndReceivesChanges() {
        BluetoothGatt gatt = connect();
        // Until the shadow allows notification for this characteristic, all three switches report
        // their failure callbacks; after that, the same three succeed.
        manager.enableNotification(ADDRESS, SERVICE, CHARACTERISTIC);
        manager.enableIndication(ADDRESS, SERVICE, CHARACTERISTIC);
        manager.disableNotification(ADDRESS, SERVICE, CHARACTERISTIC);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        manager.enableNotification(ADDRESS, SERVICE, CHARACTERISTIC);
        manager.enableIndication(ADDRESS, SERVICE, CHARACTERISTIC);
        manager.disableNotification(ADDRESS, SERVICE, CHARACTERISTIC);

        characteristic.setValue(new byte[]{9});
        // A change pushed by the device arrives as an onCharacteristicUpdate with the new bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{9});
        assertEquals(Arrays.asList("notification on failed", "indication on failed", "notification off failed",
                "notification on", "indication on", "notification off", "update [9]"), recorder.events);
    }

    @Test
    public void setsMtu() {
        connect();
        manager.setMTUSize(ADDRESS, 185);
        // OTHER is not connected, so this call reports nothing; only the connected device's
        // request gives mtu 185 with status 0.
        manager.setMTUSize(OTHER, 185);
        assertEquals(Collections.singletonList("mtu 185 0"), recorder.events);
    }

    @Test
    public void disconnectsConnectedDevice() {
        BluetoothGatt gatt = connect();
        // A requested disconnect reports status 0, closes the gatt and clears the latest connected
        // address.
        manager.disconnect(ADDRESS);
        assertEquals(Collections.singletonList("disconnected " + ADDRESS + " 0"), recorder.events);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(manager.getLatestConnectedDeviceAddress());
    }

    @Test
    public void disconnectOfConnectingDeviceClosesItAndCancelsItsTimeout() {
        manager.setRetryCount(2);
        manager.connect(ADDRESS);
        // Disconnecting while still connecting closes the pending gatt and cancels its timeout, so
        // 30 s later there has been no retry and no failure, despite a retry count of two.
        manager.disconnect(ADDRESS);
        assertTrue(shadowOf(gatts(ADDRESS).get(0)).isClosed());
        assertTrue(manager.getConnectingDevicesAddressList().isEmpty());

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, gatts(ADDRESS).size());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void connectionQueriesFollowTheSystemsConnectedList() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The shadow's BluetoothManager lists the device as connected under GATT_SERVER; the
        // answers below depend only on that list, since no connection is made through the manager.
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);

        assertTrue(manager.isDeviceConnected(ADDRESS));
        assertTrue(manager.isDeviceConnected(new BluetoothDeviceWrapper(device)));
        assertFalse(manager.isDeviceConnected(OTHER));
        assertFalse(manager.isDeviceConnected(""));
        assertFalse(manager.isDeviceConnected((BluetoothDeviceWrapper) null));
        List<BluetoothDeviceWrapper> connected = manager.getConnectedDevicesList();
        assertEquals(1, connected.size());
        // The wrapper holds the same device object that the system listed.
        assertSame(device, connected.get(0).getBluetoothDevice());
    }

    @Test
    public void connectAgainWhileConnectingReplacesTheAttemptAndItsTimeout() {
        manager.setRetryCount(1);
        manager.connect(ADDRESS);
        // The second connect at 5 s closes the first gatt and restarts the ten-second timeout, so
        // at 10 s in total no retry has fired and only two gatts exist.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        manager.connect(ADDRESS);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, gatts(ADDRESS).size());
        assertTrue(shadowOf(gatts(ADDRESS).get(0)).isClosed());
        assertFalse(shadowOf(gatts(ADDRESS).get(1)).isClosed());
    }

    @Test
    public void connectAgainWhileSystemListsDeviceDoesNothing() {
        manager.connect(ADDRESS);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED,
                adapter.getRemoteDevice(ADDRESS));
        // Once the system lists the device as connected, a further connect starts no attempt.
        manager.connect(ADDRESS);
        assertEquals(1, gatts(ADDRESS).size());
    }

    @Test
    public void callbacksGoThroughMainLooperWhenAllowed() {
        manager.setAllowOperationsOnUIThread(true);
        BluetoothGatt gatt = connect();
        // Flushes the ready callback from connect, which was queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        recorder.events.clear();

        characteristic.setValue(DATA);
        manager.readData(ADDRESS, SERVICE, CHARACTERISTIC);
        dropLink(gatt, 257);
        // Both the read result and the restart request wait in the main looper until it is idled,
        // then arrive in that order.
        assertTrue(recorder.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("update [1, 2, 3]", "restart"), recorder.events);
    }

    @Test
    public void factoryHandsOutSharedManagerOrTheGivenClasssInstance() {
        assertSame(manager, BleCentralManagerFactory.provideInstance(context));
        // Given a manager subclass, the factory returns an instance of it; given a class that is
        // not a manager, it returns null.
        assertTrue(BleCentralManagerFactory.provideInstance(context, AppManager.class) instanceof AppManager);
        assertNull(BleCentralManagerFactory.provideInstance(context, Object.class));
    }

    @Test
    public void propertyTravelsThroughParcelByOrdinal() {
        Parcel parcel = Parcel.obtain();
        Property.NOTIFY.writeToParcel(parcel, 0);
        Property.SIGNED_WRITE.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // writeToParcel writes the constant's ordinal as an int, and CREATOR reads the next int
        // back into the same constant.
        assertEquals(Property.NOTIFY.ordinal(), parcel.readInt());
        assertSame(Property.SIGNED_WRITE, Property.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
