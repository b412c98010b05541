/*
 * Checked exception with a message only; two static strings hold QR error texts.
 */
package ru.ixleria.virtualcardlib;

/**
 * Класс исключений UEM
 */
public class UemException extends Exception {
    static public String ERROR_QR_WRONG_LENGTH = "Wrong QR length";
    static public String ERROR_QR_CHECK_FAILED = "QR check failed";

    public UemException(String msg) {
        super(msg);
    }
}
