/*
 * Validates and handles QR payloads for a virtual card, converting between Base64 text and the
 * per-slot values a UemVirtualCard stores. check() accepts a payload by its length and trailing
 * CRC-16. The length tests then tell the two kinds apart. A 4-byte request is answered by
 * formatToolCode with the stored secure UID for its slot. A 42-byte payload is handled by
 * updateSecureUID, which decrypts and stores a new Ksecure. Both instance methods find the card
 * through the shared workspace.
 */
package ru.ixleria.virtualcardlib;

import android.util.Base64;
import android.util.Log;

import java.util.Arrays;

public class UemQR {

    private final UemWorkspace _uemWorkspace;

    public UemQR(UemWorkspace uemWorkspace){
        _uemWorkspace = uemWorkspace;
    }

    /**
     * Returns null rather than throwing on invalid Base64, so check(String) treats bad text as a
     * failed check.
     */
    public static byte[] decode(String sourceBase64){
        try {
            return Base64.decode(sourceBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean check(String cardInfoBase64){
        return check(decode(cardInfoBase64));
    }

    public static boolean check(byte[] cardInfo){
        // Check for null
        if (cardInfo == null)
            return false;

        // Check for minimal length
        if (cardInfo.length < 4)
            return false;

        // The CRC covers all but the last two bytes, which hold the expected value. For a 4-byte
        // payload, bytes 0-1 are checked against bytes 2-3; for a 42-byte one, bytes 0-39 against
        // bytes 40-41.
        byte[] crc16_calculated = UemHelper.crc16(Arrays.copyOfRange(cardInfo, 0, cardInfo.length - 2));

        // Rule 1. Length must be 4 or 42 bytes
        if (cardInfo.length != 4 && cardInfo.length != 42)
            return false;

        // Rule 2. CRC must be correct
        return Arrays.equals(crc16_calculated, Arrays.copyOfRange(cardInfo, cardInfo.length - 2, cardInfo.length));
    }

    /**
     * Tests length only, so run check() first; a null array throws NullPointerException.
     */
    public static boolean isSetSecureUIDStep1(byte[] cardInfo){
        // Rule 1. Length must be 4 bytes
        return cardInfo.length == 4;
    }

    public static boolean isUpdateSecureUID(byte[] cardInfo){
        if (cardInfo.length == 42) // Length must be 42 bytes
            return true;

        return false;
    }

    public String formatToolCode(String vcUUID, byte[] cardInfo) throws UemException {
        if (cardInfo.length != 4)
            throw new UemException(UemException.ERROR_QR_WRONG_LENGTH);

        // Byte 1 selects the key slot; bytes 0, 2 and 3 are not read here.
        byte key_slot = cardInfo[1];

        String result = "";

        UemVirtualCard uemVirtualCard = _uemWorkspace.getVirtualCards().findByUUID(vcUUID);
        String secureUID10enc16 = uemVirtualCard.loadSecureUID10Enc16(key_slot);
        String Ksecure16 = uemVirtualCard.loadKsecure16(key_slot);

        // If either stored value is empty for this slot, the method returns the empty string.
        if (!secureUID10enc16.isEmpty() && !Ksecure16.isEmpty()){
            byte[] secureUID10enc = UemHelper.hexStringToByteArray(secureUID10enc16);

            byte[] local_crc16_calculated = UemHelper.crc16(UemHelper.concatArrays(new byte[] {1}, secureUID10enc));

            // Reply layout is a leading 1, the secure UID bytes, then the CRC-16 of those two
            // parts; a 16-byte secure UID gives 19 bytes before Base64.
            byte[] answer = UemHelper.concatArrays(new byte[] {1}, secureUID10enc, local_crc16_calculated);

            result = Base64.encodeToString(answer, Base64.DEFAULT);
        }

        return result;
    }

    public void updateSecureUID(String vcUUID, byte[] cardInfo) throws UemException {
        if (cardInfo.length != 42) // Rule 1. Length must be 42 bytes
            throw new UemException(UemException.ERROR_QR_WRONG_LENGTH);

        // Layout read here: bytes 1-4 infrastructure_id, byte 5 key slot, 6-21 SecureUID10enc16,
        // 22-37 the encrypted Ksecuremsg, and 38-39 the CRC of the decrypted message. Byte 0 and
        // bytes 40-41 are not read.
        String infrastructure_id = UemHelper.byteArrayToHexString(Arrays.copyOfRange(cardInfo, 1, 5));
        byte key_slot = cardInfo[5];
        String SecureUID10enc16 = UemHelper.byteArrayToHexString(Arrays.copyOfRange(cardInfo, 6, 22));
        byte[] Ksecuremsg = Arrays.copyOfRange(cardInfo, 22, 38);
        byte[] crc16 = Arrays.copyOfRange(cardInfo, 38, 40);

        UemVirtualCard uemVirtualCard = _uemWorkspace.getVirtualCards().findByUUID(vcUUID);

        String Ksecure_hex = uemVirtualCard.loadKsecure16(key_slot);
        byte[] Ksecure = new byte[16];

        if (Ksecure_hex.isEmpty()){
            Arrays.fill(Ksecure, (byte) 0x00);
        } else {
            Ksecure = UemHelper.hexStringToByteArray(Ksecure_hex);
        }

        byte[] Initialization_vector = new byte[16];
        Arrays.fill(Initialization_vector, (byte) 0x00);

        byte[] Ksecuremsg_decoded = new byte[0];

        try {
            Ksecuremsg_decoded =  UemHelper.Crypto.decryptAES(Ksecuremsg, Ksecure, Initialization_vector);
        } catch (Throwable e) {
            Log.i("ContentValues", String.valueOf(e));
            throw new UemException(UemException.ERROR_QR_CHECK_FAILED);
        }

        // Both decryption and this CRC comparison come before any save, so a rejected payload
        // leaves the card's stored values unchanged.
        byte[] local_crc16_calculated = UemHelper.crc16(Ksecuremsg_decoded);

        if (!Arrays.equals(local_crc16_calculated, crc16))
            throw new UemException (UemException.ERROR_QR_CHECK_FAILED);

        uemVirtualCard.setSecureUID10enc16(key_slot, SecureUID10enc16);
        uemVirtualCard.saveSecureUID10Enc16(key_slot);

        uemVirtualCard.setKsecure16(key_slot, UemHelper.byteArrayToHexString(Ksecuremsg_decoded));
        uemVirtualCard.saveKsecure16(key_slot);

        _uemWorkspace.getInfrastructures().addInfrastructure(infrastructure_id);
    }
}
