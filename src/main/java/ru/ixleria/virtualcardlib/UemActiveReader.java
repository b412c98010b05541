package ru.ixleria.virtualcardlib;

/**
 * Класс, описывающий обнаруженный BLE-считыватель.
 */
public class UemActiveReader {
    /**
     * The address is the key findByAddress matches on, so a reader without one makes that lookup
     * throw.
     */
    private String _address; // MAC-адрес устройства
    private int _rssi; // текущий уровень сигнала
    /**
     * Holds whatever the caller stores; this class does not average anything itself.
     */
    private int _rssiAverage; // Средний уровень сигнала (за несколько повторений обнаружения)
    /**
     * Set by the caller; this class neither reads the clock nor expires entries.
     */
    private long _lifeTime; // Время последнего определения устройства
    private String _bleName; // BT:Имя
    private String _infrastructureID; // Идентификатор контроллера считывателя
    private String _serial; // Серийный номер считывателя

    /**
     * All fields start unset: strings are null and numbers are zero until the setters are called.
     */
    public UemActiveReader() {

    }

    /**
     * Адрес BLE-устройства
     * @return Адрес BLE-устройства
     */
    public String getAddress() {
        return _address;
    }

    /**
     * Устанавливает адрес BLE-устройства
     * @param address Адрес BLE-устройства
     */
    public void setAddress(String address) {
        _address = address;
    }

    /**
     * Текущий уровень сигнала
     * @return Текущий уровень сигнала
     */
    public int getRSSI() {
        return _rssi;
    }

    /**
     * Устанавливает текущий уровень сигнала
     * @param RSSI Текущий уровень сигнала
     */
    public void setRSSI(int RSSI) {
        this._rssi = RSSI;
    }

    /**
     * Средний уровень сигнала (за несколько повторений обнаружения)
     * @return Средний уровень сигнала
     */
    public int getRSSIaverage() {
        return _rssiAverage;
    }

    /**
     * Устанавливает средний уровень сигнала
     * @param rssiAverage Средний уровень сигнала (за несколько повторений обнаружения)
     */
    public void setRSSIaverage(int rssiAverage) {
        _rssiAverage = rssiAverage;
    }

    /**
     * Время последней активности устройства.
     * @return Время последней активности устройства
     */
    public long getLifeTime() {
        return _lifeTime;
    }

    /**
     * Время последнего определения устройства
     * @param lifeTime Время последнего определения устройства
     */
    public void setLifeTime(long lifeTime) {
        _lifeTime = lifeTime;
    }

    /**
     * Имя считывателя для отображения на экране
     * @return Имя считывателя для отображения на экране
     */
    public String getBLEname() {
        return _bleName;
    }

    /**
     * Устанавливает имя считывателя для отображения на экране
     * @param bleName Имя считывателя для отображения на экране
     */
    public void setBLEname(String bleName) {
        _bleName = bleName;
    }

    /**
     * Возвращает идентификатор контроллера считывателя
     * @return Идентификатор контроллера считывателя
     */
    public String getInfrastructureID() {
        return _infrastructureID;
    }

    /**
     * Устанавливает идентификатор контроллера считывателя
     * @param infrastructureID Идентификатор контроллера считывателя
     */
    public void setInfrastructureID(String infrastructureID) {
        _infrastructureID = infrastructureID;
    }

    /**
     * Возвращает серийный номер считывателя
     * @return Серийный номер считывателя
     */
    public String getSerial() {
        return _serial;
    }

    /**
     * Устанавливает серийный номер считывателя
     * @param serial Серийный номер считывателя
     */
    public void setSerial(String serial) {
        _serial = serial;
    }
}
