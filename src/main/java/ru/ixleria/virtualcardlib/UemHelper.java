package ru.ixleria.virtualcardlib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Вспомогательные функции
 */
public class UemHelper {

    /**
     * Конвертация байтового массива в Hex-строку
     * @param bytes байтовый массив для конвертации
     * @return Hex-строка
     */
    public static String byteArrayToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF"
            // rather than indexing out of range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Конвертация Hex-строки в байтовый массив
     * @param str Hex-строка
     * @return байтовый массив
     * @throws IllegalArgumentException
     */
    static byte[] hexStringToByteArray(String str) throws IllegalArgumentException {
        // An odd length would leave the last character without a partner, so the string is
        // rejected before anything is allocated.
        if(str.length() % 2 != 0) { throw new IllegalArgumentException("Строка должна содержать четное количество символов. Hex string must have even number of characters"); }
        byte[] data = new byte[str.length() / 2];

        for(int i = 0; i < str.length(); i+=2) {
            // Character.digit returns -1 for a non-hex character; this is not checked, so such
            // input gives a wrong byte instead of an exception.
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Объединение нескольких байтовых массивов
     * @param first первый массив
     * @param rest все остальные массивы, которые нужно приклеить к первому
     * @return объединенный массив
     */
    static byte[] concatArrays(byte[] first, byte[]... rest) {
        // Total length is summed first so the result is allocated only once; Arrays.copyOf then
        // fills the start with the first array.
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Генерация случайных байт
     * @param length количество байт
     * @return байтовый массив
     */
    static byte[] getRandomBytes(int length) {
        // SecureRandom is used because these bytes may serve as key material.
        Random r = new SecureRandom(); // криптостойкий генератор случайных чисел
        byte[] key = new byte[length];
        r.nextBytes(key);// заполнение массива случайными байтами
        return key;
    }

    /**
     * Генерация псевдослучайной Hex-строки
     * @param length требуемая длина строки
     * @return Hex-строка
     */
    private static String getRandomHexString(int length) {
        // Plain Random is enough here because the string is not used for keys.
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        while (sb.length() < length) {
            // toHexString drops leading zeros, so each chunk is 1 to 8 characters long; the loop
            // continues until the requested length is reached, then the extra is cut off.
            sb.append(Integer.toHexString(r.nextInt()));
        }
        return sb.toString().substring(0, length);
    }

    /**
     * Расчет контрольной суммы CRC-16 (отраженный полином 0x8408)
     * @param bufncrc массив данных для расчета
     * @return массив с контрольной суммой 16 бит
     */
    static byte[] crc16(byte[] bufncrc) {
        return crc16(bufncrc,0,bufncrc.length);
    }

    private static byte[] crc16(byte[] bufncrc, int offs, int len) {
        // Reflected CRC with start value 0xFFFF, polynomial 0x8408, processing the low bit first,
        // and a final inversion.
        int crc = 0xFFFF;
        for (int i = offs; i < offs + len; i++)
        {
            crc ^= (0xFF & bufncrc[i]);
            for (int j = 0; j < 8; j++)
            {
                if ((crc & 0x01) != 0)
                {
                    crc = (crc >> 1) ^ 0x8408;
                }
                else
                    crc >>= 1;
            }
        }
        crc = crc ^ 0xFFFF;
        byte[] result=new byte[2];
        // Output is little-endian: the low byte of the CRC comes first.
        result[0]=(byte)(crc & 0xFF);
        result[1]=(byte)((crc>>8) & 0xFF);
        return result;
    }

    /**
     * Функция исключающего ИЛИ между битами двух байтовых массивов
     * @param a первый байтовый массив
     * @param b второй байтовый массив
     * @return результирующий байтовый массив
     */
    static byte[] xorArrays(byte[] a, byte[] b) {
        // The result has the length of the shorter input; bytes beyond it in the longer array are
        // dropped.
        int length = Math.min(a.length, b.length);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) ((a[i] & 0xFF) ^ (b[i] & 0xFF));
        }
        return result;
    }

    /**
     * Вычисление дайджеста MD5 для строки
     * @param str строка для расчета
     * @return 16 байт дайджеста
     */
    private static byte[] md5(String str) {
        try {
            // Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Update input string in message digest
            digest.update(str.getBytes());

            return digest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns null when the algorithm is missing, so callers have to handle a null digest.
        return null;
    }

    /**
     * Вычисление дайджеста SHA-256 для строки
     * @param str строка для расчета
     * @return 32 байта дайджеста
     */
    static byte[] sha256(String str) {
        return sha256(str.getBytes());
    }

    /**
     * Вычисление двойного дайджеста SHA-256 для строки:
     * дайджест SHA-256 от дайджеста SHA-256 строки
     * @param str строка для расчета
     * @return 32 байта дайджеста
     */
    private static byte[] sha256double(String str) {
        return sha256double(str.getBytes());
    }

    private static byte[] sha256double(byte[] strBytes) {
        try {
            // Create MessageDigest object for SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Update input string in message digest
            digest.update(strBytes);

            byte[] intermediate = digest.digest();
            // The first digest is fed back in, giving SHA-256(SHA-256(x)); reset clears the state
            // before the second pass.
            digest.reset();
            digest.update(intermediate);
            return digest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Вычисление дайджеста SHA-256 для последовательности байт
     * @param bytes байтовая последовательность для расчета
     * @return массив из 32 байт
     */
    static byte[] sha256(byte[] bytes) {
        try {
            // Create MessageDigest object for SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Update input string in message digest
            digest.update(bytes);

            return digest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }



    static class Crypto {
        /**
         * Шифрование блока данных алгоритмом AES-128.
         * @param data массив данных для шифрования
         * @param key массив ключирования в 16 байт
         * @return массив зашифрованных байтов
         */
        private static byte[] encryptAES(byte[] data, byte[] key) {
            // Encrypts one block in ECB mode, so data must be exactly 16 bytes.
            return UemReaderInterface.Helper.AES.aes128Encrypt16(data, key);
        }

        static byte[] encryptAES(byte[] data, byte[] key, byte[] vector) {
            return UemReaderInterface.Helper.AES.aes128EncryptCbc(data, data.length, key, vector, null);
        }


        /**
         * Дешифрация массива данных, зашифрованных методом AES CBC, на нулевых ключе и векторе
         * @param data массив данных для расшифровки
         * @return the decrypted data
         */
        private static byte[] decryptAES(byte[] data) {
            // Key and IV are both 16 zero bytes.
            return decryptAES(data, new byte[16], new byte[16]);
        }

        private static byte[] decryptAES(byte[] data, byte[] key) {
            byte[] zeros = new byte[16];
            return decryptAES(data, key, zeros);
        }

        static byte[] decryptAES(byte[] data, byte[] key, byte[] vector) {
            return UemReaderInterface.Helper.AES.aes128DecryptCbc(data, data.length, key, vector, null);
        }

        private static byte[] applyPadding(byte[] data, byte k) {
            byte paddingLength = k;
            int len = data.length;
            // Works out how many bytes are needed to reach the next multiple of k; a length that
            // is already a multiple gets a whole extra block of padding. Example with k=32: length
            // 10 gets 22 padding bytes, length 32 gets 32.
            byte Mod = (byte)(len % k);
            if (Mod != 0)
            {
                paddingLength = (byte)(k - Mod);
            }
            byte[] dest = new byte[len + paddingLength];
            System.arraycopy(data, 0, dest, 0, len);
            int dstidx = len;
            // ISO/IEC 9797-1 method 2 padding: one 0x80 byte followed by zero bytes.
            dest[dstidx++] = (byte)(0x80);
            paddingLength -= 1;
            while (paddingLength-- > 0)
            {
                dest[dstidx++] = 0x00;
            }
            return Arrays.copyOfRange(dest, 0, dstidx);
        }

        /**
         * Shifts a k-byte big-endian value left by one bit, moving from the last byte to the
         * first; the bit carried out of data[0] is discarded.
         */
        private static byte[] cmacLeftShift(byte[] data, byte k) {
            byte[] result = new byte[k];
            byte overflow = 0, mask;
            do
            {
                k--;
                result[k] = (byte)(data[k] << 1);
                result[k] = (byte)(result[k] | overflow);
                mask = (byte)(data[k] & 0x80);
                if (mask != 0)
                    overflow = 0x01;
                else
                    overflow = 0;
            } while (k > 0);

            return result;
        }

        private static byte[] encryptBlock(byte[] key, byte[] data) {
            return encryptAES(data, key);
        }

        private static byte[] encryptBlock(byte[] key, byte[] data, byte[] iv) {
            return encryptAES(data, key, iv);
        }

        private static byte[] encryptCBC(byte[] iv, byte[] data, byte[] key) {
            int i, j;
            int k = data.length;
            // Only full 16-byte blocks are processed, so data length must be a multiple of 16;
            // otherwise arraycopy throws.
            byte[] mask = iv, buf = new byte[k + 16];
            for (i = 0; i < k; i+=16)
            {
                System.arraycopy(data, i, buf, i, 16);
                for (j = 0; j < 16; j++)
                {
                    buf[i + j] ^= mask[j];
                }
                byte[] buf2 = encryptBlock(key, Arrays.copyOfRange(buf, i, i + 16));
                System.arraycopy(buf2, 0, buf, i, 16);
                mask = buf2;
            }
            // Every ciphertext block is returned; diversifyCMAC keeps only the last one, which is
            // the MAC.
            return Arrays.copyOf(buf, i);
        }

        private static byte[] cmacGenerateK1K2(byte[] key) {
            byte k = 16;
            byte[] nullMask = new byte[k];
            Arrays.fill(nullMask, (byte) 0);
            int msb;
            // CMAC subkeys as defined in NIST SP 800-38B. L is the encryption of a zero block; K1
            // is L shifted left by one bit, XORed with 0x87 when the top bit of L was 1. K2 is
            // derived from K1 in the same way.
            byte[] k0 = encryptBlock(key, nullMask);
            byte[] k1 = cmacLeftShift(k0, k);
            msb = k0[0] & 0x80; // контроль переполнения
            if (msb == 128)
                k1[15] ^= 0x87;
            byte[] k2 = cmacLeftShift(k1, k);
            msb = k1[0] & 0x80; // контроль переполнения
            if (msb == 128)
                k2[15] ^= 0x87;
            return concatArrays(k1, k2);
        }

        private static byte[] diversifyCMAC(byte[] data, int dataSize, byte[] key) {

            // The message is always treated as two AES blocks (32 bytes), and only the second
            // block is masked with a subkey.
            int k = 16, paddedSize = 0x20, i;
            byte[] buf = new byte[paddedSize], pad = new byte[k],
                    zeros = new byte[k];
            Arrays.fill(pad, (byte) 0);
            Arrays.fill(zeros, (byte) 0);
            if (dataSize > paddedSize)
            {
                return null;
            }
            Arrays.fill(buf, (byte) 0);
            byte[] k1k2 = cmacGenerateK1K2(key);
            if (k1k2 == null)
                return k1k2;
            byte[] k1 = Arrays.copyOfRange(k1k2, 0, 16),
                    k2 = Arrays.copyOfRange(k1k2, 16, 32);
            System.arraycopy(data, 0, buf, 0, dataSize);
            // A full 32-byte message uses K1; a shorter one is padded with 0x80 and zeros up to 32
            // bytes and uses K2, as CMAC requires.
            if (dataSize == 32) //=paddedSize
            {
                // Полный размер данных, необходимо скрамблить старшую половину блока ключом K1
                for(i = 0; i < 16; i++)
                {
                    buf[16 + i] ^= k1[i];
                }
            }
            else // неполный блок: дополняем и скрамблим ключом K2
            {
                buf = applyPadding(Arrays.copyOf(buf, dataSize), (byte)paddedSize);
                if (buf == null)
                    return buf;
                paddedSize = buf.length;
                for(i = 0; i < 16; i++)
                {
                    buf[16 + i] ^= k2[i];
                }
            }
            Arrays.fill(pad, (byte) 0);
            byte[] result = encryptCBC(pad, buf, key);
            if (result == null)
                return result;
            // Bytes 16 to 31 are the last CBC block, which is the CMAC value used as the
            // diversified key.
            return Arrays.copyOfRange(result, 16, 32);
        }

        /**
         * Диверсификация ключа методом AES CMAC
         * @param data данные диверсификации (не более 31 байта)
         * @param key исходный ключ
         * @return 16 байт диверсифицированного ключа или null
         */
        static byte[] diversifyDirectKey(byte[] data, byte [] key) {
            int padlength = 32;
            byte[] padded = new byte[padlength];
            // The length check comes next, so the narrowing cast cannot overflow here; at most 31
            // bytes leave room for the 0x01 prefix within 32 bytes.
            byte datalen = (byte) data.length;
            if (data.length > 31)
            {
                return null;
            }
            System.arraycopy(data, 0, padded, 1, datalen);
            // The constant byte 0x01 comes before the diversification data, so a 31-byte input
            // fills the full 32 bytes and takes the K1 path.
            padded[0] = 0x01;
            return diversifyCMAC(padded, 1+datalen, key);
        }
    }
}
