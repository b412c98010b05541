/*
 * Answers NFC reader commands as an emulated card, matching each hex-encoded APDU by its prefix
 * and exact length. A select command clears the session fields and returns the protocol version. A
 * reader-info command records the reader and infrastructure, registers both and picks the current
 * card. The two get commands return stored or freshly encrypted blocks with a MAC and a new
 * 16-byte _rndSR, and the two put commands check a MAC over that _rndSR before storing data and
 * clearing it. Session data lives in instance fields between calls, and a preference listener
 * reloads workspace lists whenever the app changes them.
 */
package ru.ixleria.virtualcardlib;

import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import de.frank_durr.ecdh_curve25519.ECDHCurve25519;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import static android.content.ContentValues.TAG;

public class UemNfcService extends HostApduService {

    /**
     * The highest protocol version this side reports; it is the first byte of the select reply.
     */
    private static final byte MAX_PROTOCOL_VERSION = 0x01;

    // status words
    private static final byte[] SELECT_OK_SW = UemHelper.hexStringToByteArray("9000");
    private static final byte[] UNKNOWN_CMD_SW = UemHelper.hexStringToByteArray("6A81");
    private static final byte[] PERMISSION_CMD_SW = UemHelper.hexStringToByteArray("6982");
    private static final byte[] CRYPTO_CMD_SW = UemHelper.hexStringToByteArray("6581");
    private static final byte[] FILE_NOT_EXIST_CMD_SW = UemHelper.hexStringToByteArray("6A82");

    // vars
    private SharedPreferences.OnSharedPreferenceChangeListener _prefsListener;

    /**
     * Every session field from here to _rndSR is reset by the select command, so data from one
     * reader contact does not carry into the next.
     */
    private byte _currentProtocolVersion = 0x00;
    private String _currentReaderVersion = "";
    private String _currentReaderSerial = "";
    private String _currentReaderName = "";
    private String _currentInfrastructureID = "";
    /**
     * A 16-byte random value issued by each get command reply; the put commands need it to be
     * non-null and clear it after any MAC check, whether it passes or fails.
     */
    private byte[] _rndSR = null;
    private UemVirtualCard _currentCard = null;
    /**
     * Generated once and persisted; while it is empty, every command is answered with
     * FILE_NOT_EXIST_CMD_SW.
     */
    private String _currentInstallationUUID = "";

    private final UemWorkspace _uemWorkspace = new UemWorkspace();

    /**
     * Reloads the current card from the saved UUID, which sets it to null if no card matches, and
     * creates and saves a random installation UUID the first time none is stored.
     */
    private void LoadPrefs() {
        String uuid = _uemWorkspace.getSettings().loadCurrentCardUUID();
        setCurrentCard(_uemWorkspace.getVirtualCards().findByUUID(uuid));
        _currentInstallationUUID = _uemWorkspace.getSettings().loadInstallationUUID();
        if ((_currentInstallationUUID == null) || (_currentInstallationUUID.isEmpty())) {
            _currentInstallationUUID = UUID.randomUUID().toString();
            _uemWorkspace.getSettings().saveInstallationUUID(_currentInstallationUUID);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The workspace must be initialised before LoadPrefs reads settings and card lists from
        // it.
        _uemWorkspace.init(this);
        LoadPrefs();
        // Sends each changed key to the reload of the one list it belongs to, comparing against
        // the same static key builders the stores use; keys that match none of them are ignored.
        _prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(UemSettings.getPropertyKey(UemSettings.SUBKEY_CURRENT_CARD_UUID))
                        || key.equals(UemSettings.getPropertyKey(UemSettings.SUBKEY_INSTALLATION_UUID))) {
                    LoadPrefs();
                } else if (key.equals(UemVirtualCards.getListPropertyKey())) {
                    _uemWorkspace.getVirtualCards().reloadList();
                } else if (key.equals(UemReaders.getListPropertyKey())) {
                    _uemWorkspace.getReaders().reloadList();
                } else if (key.equals(UemInfrastructures.getListPropertyKey())) {
                    _uemWorkspace.getInfrastructures().reloadList();
                } else if (key.equals(UemReaderPairs.getListPropertyKey())) {
                    _uemWorkspace.getReaderPairs().reloadList();
                } else if (key.equals(UemInfrastructureLinks.getListPropertyKey())) {
                    _uemWorkspace.getInfrastructureLinks().reloadList();
                }
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(_prefsListener);
    }

    @Override
    public void onDeactivated(int reason) {

    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] arOpenUID10;   // текущий uid10 экземпляра
        byte[] arKuidCrypto; // ключ шифрования данных для протокола
        String strCommandApdu; // Входящий запрос из hex
        byte[] arCurrentReaderRawName; // полученное имя ридера
        int arReaderNameLength; // полученная длина имени ридера
        byte[] arKsl1Crypto, arUid10testData16Crypto, testMACop16, keyPubR32test, keyPubS32test;
        byte[] readerNonce, keyPubS32, openUID10encS16, openUID10encR16;
        byte[] uid10EncRandom4, uid10crc16, keySlot1;

        Log.d(TAG, "processCommandApdu");

        if ((!_uemWorkspace.getSettings().loadUseNFC()) || (_currentInstallationUUID.isEmpty())) {
            Log.d(TAG, "processCommandApdu: return FILE_NOT_EXIST_CMD_SW");
            return FILE_NOT_EXIST_CMD_SW;
        }

        strCommandApdu = UemHelper.byteArrayToHexString(commandApdu);
        Log.d(TAG, "processCommandApdu: strCommandApdu = " + strCommandApdu);

        // **
        // Опрос наличия файла
        // **

        if (strCommandApdu.equalsIgnoreCase("00A4040007F46063726F454D")) { //  00A4040007F46063726F454D - опрос файла (карты)
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "00A4040007F46063726F454D");

            _rndSR = null;
            _currentProtocolVersion = 0x00;
            _currentReaderVersion = "";
            _currentReaderSerial = "";
            _currentReaderName = "";
            _currentInfrastructureID = "";

            if (_uemWorkspace.getSettings().loadSendOpenId()) {
                // Чтение uid10
                arOpenUID10 = (getCurrentCard() == null) ? null : getCurrentCard().getUID10(_currentInstallationUUID);
                if (arOpenUID10 == null) {
                    // если файл не доступен карта недоступна возвращаем отказ в авторизации
                    Log.d(TAG, "processCommandApdu: return PERMISSION_CMD_SW openUID10 == null");
                    return PERMISSION_CMD_SW;
                }

                Log.d(TAG, "processCommandApdu: return Helper.ConcatArrays(new byte[]{MAX_PROTOCOL_VERSION}, Arrays.copyOf(openUID10, 6), SELECT_OK_SW)");
                // The reply is the version byte, the first 6 bytes of UID10 and the status word, 9
                // bytes in all; Arrays.copyOf pads with zeros if UID10 is shorter than 6 bytes.
                return UemHelper.concatArrays(new byte[]{MAX_PROTOCOL_VERSION}, Arrays.copyOf(arOpenUID10, 6), SELECT_OK_SW);
            }

            Log.d(TAG, "processCommandApdu: return Helper.ConcatArrays(new byte[]{MAX_PROTOCOL_VERSION}, SELECT_OK_SW)");
            return UemHelper.concatArrays(new byte[]{MAX_PROTOCOL_VERSION}, SELECT_OK_SW);
        }


        // **
        // Передача пакета версии протокола, серийника ридера, имени ридера, идентификатора инфраструктуры
        // **

        if ((strCommandApdu.length() >= 42) && (strCommandApdu.substring(0, 8).equalsIgnoreCase("00120080"))) {
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "00120080 strCommandApdu.length() >= 10+30+2");

            UemHelper.hexStringToByteArray(strCommandApdu.substring(8, 10));
            // Math.min(1, b) is taken on the signed byte, so for example 0x05 becomes 1 and 0x00
            // stays 0.
            _currentProtocolVersion = (byte) Math.min(1, UemHelper.hexStringToByteArray(strCommandApdu.substring(10, 12))[0]);
            _currentReaderVersion = strCommandApdu.substring(12, 24);
            UemHelper.hexStringToByteArray(_currentReaderVersion);
            _currentReaderSerial = strCommandApdu.substring(24, 32);
            UemHelper.hexStringToByteArray(_currentReaderSerial); // 8
            _currentInfrastructureID = strCommandApdu.substring(32, 40);
            UemHelper.hexStringToByteArray(_currentInfrastructureID); // 4

            // The infrastructure is registered before the name is checked, so a command rejected
            // below still leaves its ID stored.
            _uemWorkspace.getInfrastructures().addInfrastructure(_currentInfrastructureID);

            // The mask keeps the length in 0..255; for example "05" means 5 name bytes, which
            // needs at least 42 + 10 = 52 characters.
            arReaderNameLength = UemHelper.hexStringToByteArray(strCommandApdu.substring(40, 42))[0] & 0xFF;
            if ((42 + arReaderNameLength * 2) > strCommandApdu.length()) {
                Log.d(TAG, "processCommandApdu: return UNKNOWN_CMD_SW 42 + readerNameLength * 2 > strCommandApdu.length()");
                return UNKNOWN_CMD_SW;
            }

            arCurrentReaderRawName = UemHelper.hexStringToByteArray(strCommandApdu.substring(42, 42 + arReaderNameLength * 2)); // используемая длина
            if (arReaderNameLength != arCurrentReaderRawName.length) {
                Log.d(TAG, "processCommandApdu: return UNKNOWN_CMD_SW readerNameLength != arCurrentReaderRawName.length");
                return UNKNOWN_CMD_SW;
            }

            // Decodes the name with the platform default charset.
            _currentReaderName = new String(arCurrentReaderRawName);

            _uemWorkspace.getReaders().addReader(_currentReaderName, _currentReaderSerial);

            // Returns SELECT_OK_SW only if some card could be chosen for this reader.
            if (this.setCurrentCard()) {
                Log.d(TAG, "processCommandApdu: return SELECT_OK_SW");
                return SELECT_OK_SW;
            }
            Log.d(TAG, "processCommandApdu: return FILE_NOT_EXIST_CMD_SW");
            return FILE_NOT_EXIST_CMD_SW;
        }

        // **
        // Передача keyPubR32
        // **

        if ((strCommandApdu.length() == 10 + 32) && (strCommandApdu.substring(0, 10).equalsIgnoreCase("00CA000010"))) { //  00CA000010 + 16 байт - поток обмена с ридером
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "00CA000010 strCommandApdu.length() == 10+32");

            readerNonce = UemHelper.hexStringToByteArray(strCommandApdu.substring(10, 42)); // 16
            // Чтение uid10
            arOpenUID10 = (getCurrentCard() == null) ? null : getCurrentCard().getUID10(_currentInstallationUUID);
            if (arOpenUID10 == null) {
                // uid10 недоступен, возвращаем отказ в авторизации
                Log.d(TAG, "processCommandApdu: return PERMISSION_CMD_SW openUID10 == null");
                return PERMISSION_CMD_SW;
            }

            // The MAC key for this exchange is the first 16 bytes of SHA-256(UID10).
            arKuidCrypto = Arrays.copyOf(UemHelper.sha256(arOpenUID10), 16);

            // A new _rndSR replaces any earlier one, so a pending write that used the old value
            // can no longer pass its MAC check.
            _rndSR = UemHelper.getRandomBytes(16);

            String openUID10encR16Hex = getCurrentCard().loadOpenUID10EncR16();
            // If the card holds a stored 16-byte block (32 hex characters), the reply is that
            // block, _rndSR, and a MAC over nonce || block || _rndSR, plus the status word: 16 +
            // 16 + 16 + 2 = 50 bytes.
            if (openUID10encR16Hex.length() == 32) {
                openUID10encR16 = UemHelper.hexStringToByteArray(openUID10encR16Hex);
                // ************************

                testMACop16 = UemHelper.Crypto.diversifyDirectKey(Arrays.copyOf(UemHelper.sha256(UemHelper.concatArrays(readerNonce, openUID10encR16, _rndSR)), 16), arKuidCrypto);

                Log.d(TAG, "processCommandApdu: return Helper.ConcatArrays(openUID10EncR16, mRndSR16, mac16, SELECT_OK_SW) = " + (UemHelper.byteArrayToHexString(UemHelper.concatArrays(openUID10encR16, _rndSR, testMACop16, SELECT_OK_SW))));
                return UemHelper.concatArrays(openUID10encR16, _rndSR, testMACop16, SELECT_OK_SW);
            }
            // ************************

            keyPubR32test = UemWorkspace.KEY_PUB_R_32;

            arKsl1Crypto = ECDHCurve25519.generate_secret_key(new SecureRandom());
            // получить публичный ключ
            keyPubS32 = ECDHCurve25519.generate_public_key(arKsl1Crypto);
            // получить общий секрет
            keyPubS32test = ECDHCurve25519.generate_shared_secret(arKsl1Crypto, keyPubR32test);
            keyPubR32test = Arrays.copyOfRange(UemHelper.sha256(keyPubS32test), 13, 29);

            // The plaintext is UID10, 4 random bytes and a 2-byte crc16 of the first two parts; it
            // is encrypted under the derived key, with _rndSR passed as the third argument.
            uid10EncRandom4 = UemHelper.getRandomBytes(4);
            uid10crc16 = UemHelper.crc16(UemHelper.concatArrays(arOpenUID10, uid10EncRandom4)); // 2

            arUid10testData16Crypto = UemHelper.concatArrays(arOpenUID10, uid10EncRandom4, uid10crc16); // 6+4+2

            openUID10encS16 = UemHelper.Crypto.encryptAES(arUid10testData16Crypto, keyPubR32test, _rndSR);

            testMACop16 = UemHelper.Crypto.diversifyDirectKey(Arrays.copyOf(UemHelper.sha256(UemHelper.concatArrays(readerNonce, keyPubS32, openUID10encS16, _rndSR)), 16), arKuidCrypto);
            Log.d(TAG, "processCommandApdu: return Helper.ConcatArrays(keyPubS32, openUID10EncS16, mRndSR16, mac16, SELECT_OK_SW)");
            // The reply is the 32-byte public key, the encrypted block, _rndSR, a 16-byte MAC over
            // nonce || public key || block || _rndSR keyed by the UID10 hash, and the status word.
            return UemHelper.concatArrays(keyPubS32, openUID10encS16, _rndSR, testMACop16, SELECT_OK_SW);
        }

        // **
        // Передача длины и SER данных
        // **

        if ((strCommandApdu.length() == 10 + 32) && (strCommandApdu.substring(0, 6).equalsIgnoreCase("00CA01"))) { //  00CA01 + INDEX + 10 + 16 байт - поток обмена с ридером
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "00CA01 strCommandApdu.length() == 10+32");

            keySlot1 = UemHelper.hexStringToByteArray(strCommandApdu.substring(6, 8)); // 1
            readerNonce = UemHelper.hexStringToByteArray(strCommandApdu.substring(10, 42));
            if (getCurrentCard() == null) {
                // карта не выбрана, возвращаем отказ в авторизации
                Log.d(TAG, "processCommandApdu: return PERMISSION_CMD_SW getCurrentCard() == null");
                return PERMISSION_CMD_SW;
            }

            String arSecureUID10enc16Hex = getCurrentCard().loadSecureUID10Enc16(keySlot1[0]);
            String arKsecure16Hex = getCurrentCard().loadKsecure16(keySlot1[0]);

            byte[] arSecureUID10enc16 = new byte[16];
            byte[] arKsecure16 = new byte[16];

            // If either the stored block or the slot key is not 32 hex characters, both become 16
            // zero bytes, so the reply keeps the same 50-byte shape.
            if ((arSecureUID10enc16Hex.length() == 32) && (arKsecure16Hex.length() == 32)) {
                arSecureUID10enc16 = UemHelper.hexStringToByteArray(arSecureUID10enc16Hex);
                arKsecure16 = UemHelper.hexStringToByteArray(arKsecure16Hex);
            } else {
                Arrays.fill(arSecureUID10enc16, (byte)0x00);
                Arrays.fill(arKsecure16, (byte)0x00);
            }

            _rndSR = UemHelper.getRandomBytes(16);
            // Unlike the open block, this MAC is keyed by the slot's Ksecure rather than by the
            // UID10 hash.
            testMACop16 = UemHelper.Crypto.diversifyDirectKey(Arrays.copyOf(UemHelper.sha256(UemHelper.concatArrays(readerNonce, arSecureUID10enc16, _rndSR)), 16), arKsecure16);

            Log.d(TAG, "processCommandApdu: return Helper.ConcatArrays(secureUID10Enc16, mRndSR16, mac16, SELECT_OK_SW)");
            return UemHelper.concatArrays(arSecureUID10enc16, _rndSR, testMACop16, SELECT_OK_SW);
        }

        // **
        // Передача OPEN_UID блока
        // **

        if ((strCommandApdu.length() == 10 + 64) && (strCommandApdu.substring(0, 10).equalsIgnoreCase("80D8000020"))) { //  80D8000020 + 32 байта - поток обмена с ридером
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "80D8000020 strCommandApdu.length() == 10+64");

            // This write is accepted only after a get command has issued _rndSR in the same
            // session.
            if (_rndSR == null) {
                Log.d(TAG, "processCommandApdu: return CRYPTO_CMD_SW mRndSR16 == null");
                return CRYPTO_CMD_SW;
            }

            String openUID10EncR16Hex = strCommandApdu.substring(10, 42);
            openUID10encR16 = UemHelper.hexStringToByteArray(openUID10EncR16Hex); // 32

            testMACop16 = UemHelper.hexStringToByteArray(strCommandApdu.substring(42, 74)); // 32
            arOpenUID10 = (getCurrentCard() == null) ? null : getCurrentCard().getUID10(_currentInstallationUUID);
            if (arOpenUID10 == null) {
                // если файл не доступен, карта недоступна возвращаем отказ в авторизации
                Log.d(TAG, "processCommandApdu: return PERMISSION_CMD_SW openUID10 == null");
                return PERMISSION_CMD_SW;
            }
            arKuidCrypto = Arrays.copyOf(UemHelper.sha256(arOpenUID10), 16);

            // The expected MAC covers _rndSR || header bytes || block and is keyed by the UID10
            // hash; on a mismatch _rndSR is cleared, so the reader must send a new get command
            // before retrying.
            byte[] testMAC16 = UemHelper.Crypto.diversifyDirectKey(Arrays.copyOf(UemHelper.sha256(UemHelper.concatArrays(_rndSR, UemHelper.hexStringToByteArray("80D8000020"), openUID10encR16)), 16), arKuidCrypto);

            if (!Arrays.equals(testMAC16, testMACop16)) {
                _rndSR = null;

                Log.d(TAG, "processCommandApdu: return CRYPTO_CMD_SW !Arrays.equals(testMAC16, mac16)");
                return CRYPTO_CMD_SW;
            }

            // Once stored, this block is what the next 00CA000010 command returns, through the
            // stored-block branch.
            getCurrentCard().setOpenUID10encR16(openUID10EncR16Hex);
            getCurrentCard().saveOpenUID10EncR16();
            _rndSR = null;

            Log.d(TAG, "processCommandApdu: return SELECT_OK_SW");
            return SELECT_OK_SW;
        }

        // **
        // Передача SECURE_UID блока
        // **

        if ((strCommandApdu.length() == 10 + 96) && (strCommandApdu.substring(0, 6).equalsIgnoreCase("80D801"))) { //  80D801INDEX30 + SER32 + DTA32 + MAC32 - поток обмена с ридером
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "80D801 strCommandApdu.length() == 10+96");

            if (_rndSR == null) {
                Log.d(TAG, "processCommandApdu: return CRYPTO_CMD_SW mRndSR16 == null");
                return CRYPTO_CMD_SW;
            }

            String keySlotString = strCommandApdu.substring(6, 8);
            keySlot1 = UemHelper.hexStringToByteArray(keySlotString); // 1
            String secureUID10enc16HexString = strCommandApdu.substring(10, 42);
            byte[] secureUID10enc16 = UemHelper.hexStringToByteArray(secureUID10enc16HexString); // 16
            byte[] ksupdate16 = UemHelper.hexStringToByteArray(strCommandApdu.substring(42, 74)); // 16
            testMACop16 = UemHelper.hexStringToByteArray(strCommandApdu.substring(74, 106)); // 32

            String arSecureUID10enc16Hex = getCurrentCard().loadSecureUID10Enc16(keySlot1[0]);
            String arKsecure16Hex = getCurrentCard().loadKsecure16(keySlot1[0]);

            byte[] arKsecure16 = new byte[16];

            if ((arSecureUID10enc16Hex.length() == 32) && (arKsecure16Hex.length() == 32)) {
                arKsecure16 = UemHelper.hexStringToByteArray(arKsecure16Hex);
            } else {
                Arrays.fill(arKsecure16, (byte)0x00);
            }

            // The MAC input rebuilds the header with a literal 30 after the slot, so the byte the
            // reader sent at 8–10 does not affect the check.
            byte[] testDATA = UemHelper.hexStringToByteArray("80D801" + keySlotString + "30");
            byte[] testMAC16 = UemHelper.Crypto.diversifyDirectKey(Arrays.copyOf(UemHelper.sha256(UemHelper.concatArrays(_rndSR, testDATA, secureUID10enc16, ksupdate16)), 16), arKsecure16);

            if (!Arrays.equals(testMAC16, testMACop16)) {
                _rndSR = null;

                Log.d(TAG, "processCommandApdu: return CRYPTO_CMD_SW !Arrays.equals(testMAC16, mac16)");
                return CRYPTO_CMD_SW;
            }

            byte[] newKsup16;
            try {
                // The new slot key is AES-decrypt(update, old Ksecure, 16 zero bytes) XOR _rndSR,
                // taken byte by byte; a decrypt failure uses 16 zero bytes before the XOR.
                newKsup16 = UemHelper.Crypto.decryptAES(ksupdate16, arKsecure16, new byte[16]);
            } catch (Throwable throwable) {
                newKsup16 = new byte[16];
                Log.i(TAG, throwable.getMessage());
            }
            byte[] newKsecret16 = UemHelper.xorArrays(newKsup16, _rndSR);

            // The block and key are set and saved under the slot's two-character hex string, for
            // example "01", while the loads above take the decoded byte.
            getCurrentCard().setSecureUID10enc16(keySlotString, secureUID10enc16HexString);
            getCurrentCard().saveSecureUID10Enc16(keySlotString);

            getCurrentCard().setKsecure16(keySlotString, UemHelper.byteArrayToHexString(newKsecret16));
            getCurrentCard().saveKsecure16(keySlotString);

            _rndSR = null;

            Log.d(TAG, "processCommandApdu: return SELECT_OK_SW");
            return SELECT_OK_SW;
        }

        // **
        // Подключение инфраструктуры
        // **

        if ((strCommandApdu.length() == 10 + 2 + 8 + 32) && (strCommandApdu.substring(0, 10).equalsIgnoreCase("80E2000015"))) { //  80E2000015 + INDEX2 + INFRA8 + MAC32 = 52
            Log.d(TAG, "processCommandApdu: strCommandApdu = " + "80E2000015 strCommandApdu.length() == 10+2+8+32");
            keySlot1 = UemHelper.hexStringToByteArray(strCommandApdu.substring(10, 12)); // 1
            String infrastructureIDstring = strCommandApdu.substring(12, 20);
            byte[] dataID4 = UemHelper.hexStringToByteArray(infrastructureIDstring); // 4
            testMACop16 = UemHelper.hexStringToByteArray(strCommandApdu.substring(20, 52)); // 32

            if ((getCurrentCard() == null) || (getCurrentCard().getUID10(_currentInstallationUUID) == null)) {
                // uid10 недоступен, возвращаем отказ в авторизации
                Log.d(TAG, "processCommandApdu: return PERMISSION_CMD_SW");
                return PERMISSION_CMD_SW;
            }

            String arKsecure16Hex = getCurrentCard().loadKsecure16(keySlot1[0]);

            byte[] arKsecure16 = new byte[16];

            if (arKsecure16Hex.length() != 32) {
                Arrays.fill(arKsecure16, (byte)0x00);
            } else {
                arKsecure16 = UemHelper.hexStringToByteArray(arKsecure16Hex);
            }

            // The MAC covers header || slot || ID and is keyed by the slot's Ksecure, or by zeros
            // if that key is not stored as 32 hex characters.
            byte[] testMAC16 = UemHelper.Crypto.diversifyDirectKey(Arrays.copyOf(UemHelper.sha256(UemHelper.concatArrays(UemHelper.hexStringToByteArray("80E2000015"), keySlot1, dataID4)), 16), arKsecure16);

            if (!Arrays.equals(testMAC16, testMACop16)) { // несовпадение MAC
                Log.d(TAG, "processCommandApdu: return CRYPTO_CMD_SW");
                return CRYPTO_CMD_SW;
            }

            // An ID that is already known makes addInfrastructure return false, but the reply is
            // still SELECT_OK_SW.
            _uemWorkspace.getInfrastructures().addInfrastructure(infrastructureIDstring);

            Log.d(TAG, "processCommandApdu: return SELECT_OK_SW");
            return SELECT_OK_SW;
        }

        Log.d(TAG, "processCommandApdu: return UNKNOWN_CMD_SW");
        return UNKNOWN_CMD_SW;
    }


    /**
     * Picks a card in this order: with autoselection on, the first reader matching this name and
     * serial that has a pair with an existing card, then the first link for the current
     * infrastructure; after that, the saved current-card UUID; and finally the card already held.
     * Returns false only if all of these fail.
     */
    private boolean setCurrentCard() {
        UemInfrastructureLink link;
        String linkUUID;
        String cardUUID;
        UemVirtualCard card;

        // Readers are matched by a code sequence built from the name and serial received in the
        // reader-info command.
        String curReaderCodeSequence = UemReader.formatCodeSequence(_currentReaderName, _currentReaderSerial);
        Log.d(TAG, "setCurrentCard " + curReaderCodeSequence);

        if (_uemWorkspace.getSettings().loadAutoselection()) {
            for (UemReader reader : _uemWorkspace.getReaders().findByMatchingCodeSequence(curReaderCodeSequence)) {
                UemReaderPair pair = _uemWorkspace.getReaderPairs().findFirstWithReader(reader, 0);
                if (pair != null) {
                    cardUUID = pair.loadVCuuid();
                    card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
                    if (!((cardUUID == null) || (cardUUID.isEmpty())) && card != null) {
                        this.setCurrentCard(card);
                        Log.d(TAG, "setCurrentCard return true (cardUUID != null && !cardUUID.isEmpty)");
                        return true;
                    }
                }
            }

            UemInfrastructure inf = _uemWorkspace.getInfrastructures().findByID(_currentInfrastructureID);
            link = _uemWorkspace.getInfrastructureLinks().findFirstWithInfrastructure(inf, 0);
            if (link != null) {
                linkUUID = link.loadVCuuid();
                card = _uemWorkspace.getVirtualCards().findByUUID(linkUUID);
                if (!((linkUUID == null) || (linkUUID.isEmpty())) && card != null) {
                    this.setCurrentCard(card);
                    Log.d(TAG, "setCurrentCard return true (linkUUID != null: cardUUID != null && !cardUUID.isEmpty)");
                    return true;
                }
            }
        }

        String loadUUID = _uemWorkspace.getSettings().loadCurrentCardUUID();
        card = _uemWorkspace.getVirtualCards().findByUUID(loadUUID);
        if (!((loadUUID == null) || (loadUUID.isEmpty())) && (card != null)) {
            setCurrentCard(card);
            Log.d(TAG, "setCurrentCard return true (loadCurrentCardUUID: cardUUID != null && !cardUUID.isEmpty)");
            return true;
        } else if ((getCurrentCard() != null) && (!getCurrentCard().getUUID().isEmpty())) {
            Log.d(TAG, "setCurrentCard return true (_currentCardUUID != null && !_currentCardUUID.isEmpty)");
            return true;
        }

        Log.d(TAG, "setCurrentCard return false");
        return false;
    }

    private UemVirtualCard getCurrentCard() {
        return _currentCard;
    }

    /**
     * Only assigns the field and persists nothing, so a card chosen by autoselection is not
     * written back as the saved current card.
     */
    private void setCurrentCard(UemVirtualCard card) {
        _currentCard = card;
    }
}
