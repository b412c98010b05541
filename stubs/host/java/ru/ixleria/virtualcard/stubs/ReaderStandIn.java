/*
 * Stand-in for a door reader, a device that is not rebuilt here. Over Robolectric's BLE shadows
 * it advertises, accepts the app's GATT connection and answers each command that UemBleService
 * writes, computed from what the app sent; as an NFC terminal it sends its APDUs to
 * UemNfcService. It keeps the private half of UemWorkspace.KEY_PUB_R_32 (this project's
 * placeholder key pair) and an AES key of its own for the encrypted UIDs that it hands out.
 * Crypto: javax.crypto and Bouncy Castle (X25519, AES-CMAC), not the app's own helpers.
 */
package ru.ixleria.virtualcard.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.nfc.cardemulation.HostApduService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.shadows.ShadowBluetoothGatt;

import ru.ixleria.virtualcardlib.UemReaderInterface;

public class ReaderStandIn {

    /* Private half of UemWorkspace.KEY_PUB_R_32 */
    static final byte[] KEY_PRIV_R_32 = Hex.decode("80b99dc15eb98a0cf429c48677cdc98ed38f7b5b8b9773eadf8d63ad8384da5b");
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_REFUSED = 5;
    static final byte[] VERSION_6 = {1, 0, 0, 0, 0, 0};

    public final String address;
    public final String name;
    public final byte[] serial4;
    public final byte[] infrastructureID4;
    /* Not 0: the reader names this key slot and asks for the secure UID */
    public byte keySlot;
    public int rssi;
    /* A faulty reader: the MAC of its UID answers is wrong */
    public boolean corruptMac = false;
    /* A silent reader: it takes commands and never answers */
    public boolean silent = false;
    /* Every command the app wrote, and the hex open or secure UIDs that the reader let in */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    public final List<String> admitted = Collections.synchronizedList(new ArrayList<>());

    private final byte[] _readerKey16 = Arrays.copyOf(sha256(KEY_PRIV_R_32), 16);
    private final Map<String, byte[]> _secureKeys = new HashMap<>(); // encrypted secure UID -> Ksecure
    private final SecureRandom _random = new SecureRandom();
    private final Handler _air = new Handler(Looper.getMainLooper());
    private byte[] _rndRS16 = new byte[16];
    private BluetoothGatt _gatt;
    private BluetoothGattCharacteristic _answer;

    public ReaderStandIn(String address, String name, String serialHex, String infrastructureIDHex, byte keySlot, int rssi) {
        this.address = address;
        this.name = name;
        this.serial4 = Hex.decode(serialHex);
        this.infrastructureID4 = Hex.decode(infrastructureIDHex);
        this.keySlot = keySlot;
        this.rssi = rssi;
    }

    // ---------------------------------------------------------------- BLE

    /* One advertisement: flags, the reader's service UUID and its name reach every LE scan. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] uuid = Hex.decode(UemReaderInterface.SERVICE_UUID.toString().substring(4, 8));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = concat(new byte[]{2, 0x01, 0x06, 3, 0x03, uuid[1], uuid[0], (byte) (nameBytes.length + 1), 0x09}, nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // Every registered scan gets the result whatever its filters and settings, unlike Android,
        // which delivers only results that match a scan's filters.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /* The app called connectGatt: the reader offers its service and accepts the connection. */
    private void accept(BluetoothGatt gatt) {
        _gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(UemReaderInterface.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UemReaderInterface.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        _answer = new BluetoothGattCharacteristic(UemReaderInterface.ANSWER_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        _answer.addDescriptor(new BluetoothGattDescriptor(UemReaderInterface.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(_answer);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(_answer);
        shadow.setGattCallback(new DeviceSide(shadow.getGattCallback()));
        _air.post(() -> shadow.notifyConnection(address));
    }

    /* What crosses the air: the app's callback gets every event, the reader sees every write. */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGattCallback _app;

        DeviceSide(BluetoothGattCallback app) { _app = app; }

        /**
         * Callbacks not overridden here, such as reads and remote RSSI, end in the empty defaults
         * and never reach the app, unlike on Android.
         */
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { _app.onConnectionStateChange(g, status, state); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { _app.onMtuChanged(g, mtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { _app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { _app.onDescriptorWrite(g, d, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] command = c.getValue().clone();
            _app.onCharacteristicWrite(g, c, status);
            commands.add(command);
            if (silent) return;
            byte[] answer = answer(command);
            // The answer reaches the app on the main looper, unlike Android, which calls a GATT
            // callback on a binder thread unless connectGatt was given a handler.
            _air.post(() -> _app.onCharacteristicChanged(g, _answer, answer));
        }
    }

    /* The reader's answer to one command: status byte, then data. */
    byte[] answer(byte[] command) {
        if (command.length == 0) { // initial exchange
            _rndRS16 = random(16);
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            return concat(new byte[]{STATUS_OK, 1}, Hex.decode(address.replace(":", "")), serial4, infrastructureID4,
                    new byte[]{keySlot}, _rndRS16, new byte[]{(byte) nameBytes.length}, nameBytes);
        }
        if (command.length <= 8 && command[0] == 0x29) return new byte[]{STATUS_OK}; // report taken
        if (command.length < 52 || !Arrays.equals(Arrays.copyOf(command, 4), Arrays.copyOf(_rndRS16, 4)))
            return new byte[]{STATUS_REFUSED}; // not this session
        byte[] mac = Arrays.copyOfRange(command, command.length - 16, command.length);
        byte[] signed = Arrays.copyOf(command, command.length - 16);
        return (keySlot == 0) ? openUidAnswer(command, mac, signed) : secureUidAnswer(command, mac, signed);
    }

    private byte[] openUidAnswer(byte[] command, byte[] mac, byte[] signed) {
        byte[] rndSR16;
        byte[] uid10;
        if (command.length == 84) { // first time: the app's key, its UID under the shared secret
            byte[] plain = decryptUnderSharedSecret(range(command, 4, 36), range(command, 36, 52), rndSR16 = range(command, 52, 68));
            if (plain == null) return new byte[]{STATUS_REFUSED};
            uid10 = Arrays.copyOf(plain, 10);
        } else { // later: the UID that this reader encrypted before
            uid10 = decryptUid(range(command, 4, 20));
            rndSR16 = range(command, 20, 36);
        }
        byte[] kUid16 = Arrays.copyOf(sha256(uid10), 16);
        if (!Arrays.equals(mac, cmac(kUid16, concat(_rndRS16, signed)))) return new byte[]{STATUS_REFUSED};
        admitted.add(Hex.toHexString(uid10).toUpperCase());
        byte[] encR16 = encryptUid(uid10);
        return concat(new byte[]{STATUS_OK}, encR16, faulty(cmac(kUid16, concat(rndSR16, encR16))));
    }

    private byte[] secureUidAnswer(byte[] command, byte[] mac, byte[] signed) {
        byte[] uidEnc16 = range(command, 4, 20);
        byte[] rndSR16 = range(command, 20, 36);
        byte[] k16 = _secureKeys.getOrDefault(Hex.toHexString(uidEnc16), new byte[16]); // not yet issued: zero key
        if (!Arrays.equals(mac, cmac(k16, concat(_rndRS16, signed)))) return new byte[]{STATUS_REFUSED};
        uidEnc16 = secureUid(uidEnc16);
        admitted.add(Hex.toHexString(uidEnc16).toUpperCase());
        byte[] kSecure16 = random(16);
        byte[] kSecureEnc16 = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", k16, new byte[16], kSecure16);
        _secureKeys.put(Hex.toHexString(uidEnc16), xor(kSecure16, rndSR16));
        byte[] answerMac = cmac(k16, concat(rndSR16, new byte[]{0, keySlot}, uidEnc16, kSecureEnc16));
        return concat(new byte[]{STATUS_OK, keySlot}, uidEnc16, kSecureEnc16, faulty(answerMac));
    }

    /* The UID block that the app encrypted for KEY_PUB_R_32: uid10, 4 random bytes, CRC; null when it fails. */
    private byte[] decryptUnderSharedSecret(byte[] keyPubS32, byte[] enc16, byte[] iv16) {
        byte[] shared = new byte[32];
        X25519.calculateAgreement(KEY_PRIV_R_32, 0, keyPubS32, 0, shared, 0);
        byte[] d16 = range(sha256(shared), 13, 29);
        byte[] plain = aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", d16, iv16, enc16);
        return Arrays.equals(crc16(Arrays.copyOf(plain, 14)), range(plain, 14, 16)) ? plain : null;
    }

    /* The UIDs that this reader hands out, under its own key */
    private byte[] encryptUid(byte[] uid10) {
        return aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", _readerKey16, null, Arrays.copyOf(uid10, 16));
    }

    private byte[] decryptUid(byte[] uidEnc16) {
        return Arrays.copyOf(aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", _readerKey16, null, uidEnc16), 10);
    }

    /* The card's secure UID: kept when this reader gave it out, else a new one */
    private byte[] secureUid(byte[] uidEnc16) {
        return _secureKeys.containsKey(Hex.toHexString(uidEnc16)) ? uidEnc16 : encryptUid(random(10));
    }

    private byte[] faulty(byte[] mac) {
        if (corruptMac) mac[0] ^= 1;
        return mac;
    }

    // ---------------------------------------------------------------- NFC

    /* The terminal reads the phone held to it: its APDUs in order, each answer kept; stops at the first refusal. */
    public List<byte[]> tap(HostApduService card) {
        // The service's onDeactivated is never called when this tap ends, unlike Android, which
        // calls it when the link is lost.
        List<byte[]> answers = new ArrayList<>();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] nonce16 = random(16);
        if (!ok(send(card, answers, Hex.decode("00A4040007F46063726F454D")))
                || !ok(send(card, answers, concat(Hex.decode("00120080"), new byte[]{(byte) (16 + nameBytes.length), 1}, VERSION_6,
                        serial4, infrastructureID4, new byte[]{(byte) nameBytes.length}, nameBytes))))
            return answers;
        byte[] a = send(card, answers, concat(Hex.decode("00CA000010"), nonce16));
        byte[] uid10;
        byte[] rndSR16;
        if (a.length == 82) { // the phone's key and its UID under the shared secret
            byte[] plain = decryptUnderSharedSecret(range(a, 0, 32), range(a, 32, 48), rndSR16 = range(a, 48, 64));
            if (plain == null) return answers;
            uid10 = Arrays.copyOf(plain, 10);
        } else if (a.length == 50) { // the UID that this terminal encrypted before
            uid10 = decryptUid(range(a, 0, 16));
            rndSR16 = range(a, 16, 32);
        } else {
            return answers;
        }
        byte[] kUid16 = Arrays.copyOf(sha256(uid10), 16);
        if (!Arrays.equals(range(a, a.length - 18, a.length - 2), cmac(kUid16, concat(nonce16, range(a, 0, a.length - 18)))))
            return answers;
        admitted.add(Hex.toHexString(uid10).toUpperCase());
        byte[] encR16 = encryptUid(uid10);
        byte[] write = Hex.decode("80D8000020");
        if (!ok(send(card, answers, concat(write, encR16, faulty(cmac(kUid16, concat(rndSR16, write, encR16)))))) || keySlot == 0)
            return answers;
        // secure exchange for the key slot, then the infrastructure connect under the new key
        byte[] slot = {keySlot};
        a = send(card, answers, concat(Hex.decode("00CA01"), slot, new byte[]{0x10}, nonce16));
        if (!ok(a)) return answers;
        byte[] uidEnc16 = range(a, 0, 16);
        rndSR16 = range(a, 16, 32);
        byte[] k16 = _secureKeys.getOrDefault(Hex.toHexString(uidEnc16), new byte[16]);
        if (!Arrays.equals(range(a, 32, 48), cmac(k16, concat(nonce16, uidEnc16, rndSR16)))) return answers;
        uidEnc16 = secureUid(uidEnc16);
        admitted.add(Hex.toHexString(uidEnc16).toUpperCase());
        byte[] kSecure16 = random(16);
        byte[] kUpdate16 = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", k16, new byte[16], kSecure16);
        byte[] head = concat(Hex.decode("80D801"), slot, new byte[]{0x30});
        if (!ok(send(card, answers, concat(head, uidEnc16, kUpdate16, faulty(cmac(k16, concat(rndSR16, head, uidEnc16, kUpdate16)))))))
            return answers;
        byte[] kNew16 = xor(kSecure16, rndSR16);
        _secureKeys.put(Hex.toHexString(uidEnc16), kNew16);
        byte[] connect = concat(Hex.decode("80E2000015"), slot, infrastructureID4);
        send(card, answers, concat(connect, cmac(kNew16, connect)));
        return answers;
    }

    private static byte[] send(HostApduService card, List<byte[]> answers, byte[] apdu) {
        // The APDUs go to the given service whatever AIDs it registers, and a null return is kept
        // as its answer; on Android the system routes by AID, and null means the answer follows
        // through sendResponseApdu.
        byte[] answer = card.processCommandApdu(apdu, null);
        answers.add(answer);
        return answer;
    }

    public static boolean ok(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    // ---------------------------------------------------------------- QR of the infrastructure's tool

    /* 42 bytes: infrastructure, key slot, a secure UID and its key for a card that has none yet, CRCs */
    public String secureIdQr() {
        byte[] uidEnc16 = encryptUid(random(10));
        byte[] kSecure16 = random(16);
        _secureKeys.put(Hex.toHexString(uidEnc16), kSecure16);
        byte[] kSecureMsg16 = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", new byte[16], new byte[16], kSecure16);
        return qr(concat(new byte[]{1}, infrastructureID4, new byte[]{keySlot}, uidEnc16, kSecureMsg16, crc16(kSecure16)));
    }

    /* 4 bytes: the step that asks the app for its tool code of the key slot */
    public String toolCodeQr() {
        return qr(new byte[]{1, keySlot});
    }

    private static String qr(byte[] data) {
        return Base64.getEncoder().encodeToString(concat(data, crc16(data)));
    }

    // ---------------------------------------------------------------- crypto

    /* AES-CMAC over 0x01 || first 16 bytes of SHA-256(data): the protocol's MAC */
    static byte[] cmac(byte[] key16, byte[] data) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key16));
        byte[] input = concat(new byte[]{1}, Arrays.copyOf(sha256(data), 16));
        cmac.update(input, 0, input.length);
        byte[] mac = new byte[16];
        cmac.doFinal(mac, 0);
        return mac;
    }

    static byte[] aes(int mode, String transformation, byte[] key16, byte[] iv16, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (iv16 == null) cipher.init(mode, new SecretKeySpec(key16, "AES"));
            else cipher.init(mode, new SecretKeySpec(key16, "AES"), new IvParameterSpec(iv16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* CRC-16/X-25, low byte first */
    static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        crc ^= 0xFFFF;
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        _random.nextBytes(bytes);
        return bytes;
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) result[i] = (byte) (a[i] ^ b[i]);
        return result;
    }

    static byte[] range(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    static byte[] concat(byte[]... parts) {
        byte[] result = new byte[0];
        for (byte[] part : parts) {
            int length = result.length;
            result = Arrays.copyOf(result, length + part.length);
            System.arraycopy(part, 0, result, length, part.length);
        }
        return result;
    }
}
