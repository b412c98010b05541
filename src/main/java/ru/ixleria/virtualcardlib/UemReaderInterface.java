/*
 * Finds readers that advertise the reader service, keeps one GATT connection and exchanges command
 * and answer packets with it. A connection counts as ready only after a fixed chain of callbacks:
 * connected, MTU requested, services discovered, then the answer characteristic's notification
 * descriptor written. Only then does directIOReader work. Each command arms a main-looper timeout.
 * The answer notification cancels it, stores the leading status byte and passes the rest to the
 * app. All callbacks first check their BluetoothGatt against _gatt, so events from a connection
 * that closeGatt has already dropped are ignored. Helper.AES wraps the JCE ciphers for 16-byte and
 * CBC blocks.
 */
package ru.ixleria.virtualcardlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Связь с BLE-считывателем через Android BLE API: поиск (LE scan), одно GATT-соединение,
 * команды пишутся в одну характеристику, ответы приходят уведомлениями другой.
 * Ответ - одно уведомление: байт статуса считывателя, затем данные.
 */
public class UemReaderInterface {

    /* GATT-сервис и характеристики считывателя (настоящие значения недоступны: выбраны простейшие) */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Commands are written to COMMAND_UUID and answers arrive as notifications on ANSWER_UUID.
     * Both must sit in SERVICE_UUID, or onServicesDiscovered fails the connection.
     */
    public static final UUID COMMAND_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID ANSWER_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * CCCD_UUID is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it on the answer characteristic is what makes the reader send
     * notifications.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * An ATT MTU of 247 leaves 244 bytes of payload per notification, and each answer must fit in
     * one notification, status byte included.
     */
    static final int REQUEST_MTU = 247;
    /**
     * Counted from the moment a command is handed to writeCharacteristic. Every new command
     * restarts the window.
     */
    public static final long ANSWER_TIMEOUT_MS = 3000;

    /**
     * onBluetoothReaderConnected fires only after notifications are enabled. A command normally
     * ends in onBluetoothResponse or onBluetoothTimeout, but an answer that arrives after the
     * timeout is still delivered as a response.
     */
    public interface BluetoothCallbacks {
        void onBluetoothReaderFound(String bluetoothAddress, String bluetoothName, int RSSI);
        void onBluetoothReaderConnected();
        void onBluetoothReaderConnectionFailed();
        void onBluetoothReaderDisconnected();
        void onBluetoothResponse(byte[] response);
        void onBluetoothTimeout();
    }

    /**
     * Both are inner-class instances that work on this object's fields, so scanning, connection
     * and commands share one _gatt and one callbacks target.
     */
    public final BluetoothLink Bluetooth = new BluetoothLink();
    public final ReaderLink Reader = new ReaderLink();

    private final Context _context;
    /**
     * Bound to the main looper, so _answerTimeout always runs on the main thread whatever thread
     * posted it.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private BluetoothCallbacks _callbacks;
    /**
     * The current connection; null when none. GATT callbacks compare their argument with it to
     * drop events from older connections.
     */
    private BluetoothGatt _gatt;
    /**
     * Set during service discovery and written by directIOReader, which runs only once _connected
     * is true, that is, after discovery found it.
     */
    private BluetoothGattCharacteristic _command;
    /**
     * Becomes true only when the notification descriptor write succeeds. It separates a lost
     * connection from a failed setup when a disconnect event arrives.
     */
    private boolean _connected = false;
    private byte _lastErrorCode = 0;
    private String _lastError = "";

    public UemReaderInterface(Context context) {
        _context = context;
    }

    public boolean isConnected() { return _connected; }

    public boolean connect(String address) { return Bluetooth.connect(address, false); }

    public void disconnect() { Bluetooth.disconnect(true); }

    /**
     * Stops scanning, closes the connection without a disconnect event and drops the callbacks, so
     * later scan or GATT events reach nobody.
     */
    public void uninitialize() {
        Bluetooth.stopDiscovery();
        closeGatt();
        _callbacks = null;
    }

    /* Статус последнего ответа считывателя (0 - успешно) */
    public byte getLastErrorCode() { return _lastErrorCode; }

    public String getLastError() { return _lastError; }

    /**
     * Also cancels any pending answer timeout, so no onBluetoothTimeout follows a close.
     */
    private void closeGatt() {
        _handler.removeCallbacks(_answerTimeout);
        _connected = false;
        if (_gatt == null) return;
        BluetoothGatt gatt = _gatt;
        _gatt = null; // события закрытого соединения больше не обрабатываются
        // Because _gatt is already null, the disconnect event this produces fails the identity
        // check and is not reported.
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Used for every setup step that fails after the link is up; the app sees
     * onBluetoothReaderConnectionFailed rather than a disconnect.
     */
    private void failConnection() {
        closeGatt();
        if (_callbacks != null) _callbacks.onBluetoothReaderConnectionFailed();
    }

    private final Runnable _answerTimeout = new Runnable() {
        @Override
        public void run() {
            // Only the error text changes; _lastErrorCode keeps the status of the previous answer.
            _lastError = "Timeout";
            if (_callbacks != null) _callbacks.onBluetoothTimeout();
        }
    };

    private final ScanCallback _scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The advertised name can be absent, so the app may receive null as the name. Results
            // arrive only for devices that match the service filter set in startDiscovery.
            String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
            if (_callbacks != null)
                _callbacks.onBluetoothReaderFound(result.getDevice().getAddress(), name, result.getRssi());
        }
    };

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events for a connection that closeGatt or a newer connect has replaced are ignored.
            if (gatt != _gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // First step of setup; each later step is started from the callback of the one
                // before it.
                gatt.requestMtu(REQUEST_MTU);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before closeGatt clears it. A drop after setup is reported as a disconnect,
                // and a drop during setup as a failed connection.
                boolean wasConnected = _connected;
                closeGatt();
                if (_callbacks == null) return;
                if (wasConnected) _callbacks.onBluetoothReaderDisconnected();
                else _callbacks.onBluetoothReaderConnectionFailed();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The MTU status is not checked: discovery goes ahead even if the larger MTU was
            // refused.
            if (gatt == _gatt) gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != _gatt) return;
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic answer = (service != null) ? service.getCharacteristic(ANSWER_UUID) : null;
            BluetoothGattDescriptor cccd = (answer != null) ? answer.getDescriptor(CCCD_UUID) : null;
            _command = (service != null) ? service.getCharacteristic(COMMAND_UUID) : null;
            // Setup fails if the service, either characteristic or the answer's CCCD is missing,
            // or if local notification delivery cannot be enabled.
            if (_command == null || cccd == null || !gatt.setCharacteristicNotification(answer, true)) {
                failConnection();
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The write only queues the request. Its result comes in onDescriptorWrite, which
            // completes or fails setup.
            if (!gatt.writeDescriptor(cccd)) failConnection();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != _gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnection();
                return;
            }
            // From here directIOReader accepts commands.
            _connected = true;
            if (_callbacks != null) _callbacks.onBluetoothReaderConnected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications from any other characteristic, or from a replaced connection, are
            // dropped without touching the timeout.
            if (gatt != _gatt || !ANSWER_UUID.equals(characteristic.getUuid())) return;
            _handler.removeCallbacks(_answerTimeout);
            // Byte 0 is the reader status; it is stored for getLastErrorCode.
            _lastErrorCode = value[0];
            // The byte is signed, so a status of 0xEE is reported as "Reader status -18".
            _lastError = (_lastErrorCode == 0) ? "" : "Reader status " + _lastErrorCode;
            // The data passed on is everything after the status byte; a one-byte notification
            // gives an empty array.
            if (_callbacks != null) _callbacks.onBluetoothResponse(Arrays.copyOfRange(value, 1, value.length));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Platforms before Android 13 call only this overload. Forwarding keeps one handling
            // path for both.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue()); // до Android 13
        }
    };

    public class BluetoothLink {

        public void setCallbacks(BluetoothCallbacks callbacks) { _callbacks = callbacks; }

        private BluetoothLeScanner getScanner() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Null when there is no adapter or Bluetooth is off; startDiscovery then returns false
            // and stopDiscovery does nothing.
            return (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        }

        /* Поиск считывателей, рекламирующих сервис считывателя */
        public boolean startDiscovery(boolean lowLatency) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner == null) return false;
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(lowLatency ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                    .build();
            // The scan reports only devices that advertise SERVICE_UUID.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
            try {
                // A SecurityException here means a missing Bluetooth permission. Its message is
                // kept in _lastError and false is returned.
                scanner.startScan(Collections.singletonList(filter), settings, _scanCallback);
            } catch (SecurityException e) {
                _lastError = e.getMessage();
                return false;
            }
            return true;
        }

        public void stopDiscovery() {
            BluetoothLeScanner scanner = getScanner();
            try {
                // Must be the same callback instance that startScan received, or the scan is not
                // stopped.
                if (scanner != null) scanner.stopScan(_scanCallback);
            } catch (SecurityException e) {
                _lastError = e.getMessage();
            }
        }

        public boolean connect(String address, boolean autoConnect) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Returns false without touching the current connection when there is no adapter or
            // the address is malformed.
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
            // Any previous connection is closed silently first, so there is never more than one.
            closeGatt();
            try {
                _gatt = adapter.getRemoteDevice(address).connectGatt(_context, autoConnect, _gattCallback);
            } catch (SecurityException e) {
                _lastError = e.getMessage();
                return false;
            }
            // A true result means only that the attempt started. The outcome arrives later as
            // onBluetoothReaderConnected or onBluetoothReaderConnectionFailed.
            return _gatt != null;
        }

        /* close = true: соединение закрывается без уведомления об отключении */
        public void disconnect(boolean close) {
            // With close = false and an open connection, only disconnect is requested. The
            // resulting event then closes the GATT and reports onBluetoothReaderDisconnected, or a
            // failed connection if setup had not finished.
            if (close || _gatt == null) closeGatt();
            else _gatt.disconnect();
        }
    }

    public class ReaderLink {

        /* Посылает команду считывателю; ответ придёт в onBluetoothResponse или onBluetoothTimeout */
        public boolean directIOReader(byte[] command) {
            // Copied once so the check and the write use the same connection even if a callback
            // replaces _gatt in between.
            BluetoothGatt gatt = _gatt;
            if (gatt == null || !_connected) return false;
            _command.setValue(command);
            _handler.removeCallbacks(_answerTimeout);
            // Armed before the write so that an answer arriving quickly always finds a timer to
            // cancel. removeCallbacks beforehand keeps at most one timer pending.
            _handler.postDelayed(_answerTimeout, ANSWER_TIMEOUT_MS);
            // True means the write was queued, not that the reader answered.
            return gatt.writeCharacteristic(_command);
        }
    }

    public static class Helper {
        public static class AES {

            /**
             * With iv null the cipher is initialised without an IV, as ECB needs; otherwise the IV
             * is passed for CBC. Only the first len bytes of data are processed.
             */
            private static byte[] crypt(String transformation, int mode, byte[] data, int len, byte[] key, byte[] iv, byte[] output) {
                try {
                    Cipher cipher = Cipher.getInstance(transformation);
                    if (iv == null) cipher.init(mode, new SecretKeySpec(key, "AES"));
                    else cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                    // With NoPadding, len must be a multiple of 16. Otherwise doFinal throws a
                    // GeneralSecurityException, which is rethrown below.
                    byte[] result = cipher.doFinal(data, 0, len);
                    if (output == null) return result;
                    // The result overwrites the start of output, which must be at least as long as
                    // the result. The same array is returned.
                    System.arraycopy(result, 0, output, 0, result.length);
                    return output;
                } catch (GeneralSecurityException e) {
                    // Bad keys, IVs or lengths surface as an unchecked IllegalArgumentException
                    // that wraps the cause.
                    throw new IllegalArgumentException(e);
                }
            }

            /* Один блок AES-128 */
            public static byte[] aes128Encrypt16(byte[] data, byte[] key) {
                // Only the first 16 bytes of data are encrypted, so data must hold at least 16
                // bytes.
                return crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, data, 16, key, null, null);
            }

            /* AES-128 CBC без дополнения; output, если задан, получает результат */
            public static byte[] aes128EncryptCbc(byte[] data, int len, byte[] key, byte[] iv, byte[] output) {
                return crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, data, len, key, iv, output);
            }

            public static byte[] aes128DecryptCbc(byte[] data, int len, byte[] key, byte[] iv, byte[] output) {
                return crypt("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, data, len, key, iv, output);
            }
        }
    }
}
