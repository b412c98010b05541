/*
 * Runs as a foreground Android service that scans BLE advertisements from readers, keeps a list of
 * nearby readers with smoothed RSSI, and drives a request/reply exchange with one reader at a time
 * to present a virtual card's UID. Control flows from onBluetoothReaderFound into either an
 * initial exchange or tryAutoactivate, then through onBluetoothResponse, which switches on
 * _currentAction to pick the next request; each send method sets the state whose reply it expects.
 * Session data lives in shared fields: reader address, serial, infrastructure ID, RSSI, the reader
 * random _RndRS16, the phone random _RndSR16, _sessionTag4 and _address1. The _activatedReaders
 * list and its RSSI map stop a reader from triggering again until it expires or its signal drops.
 * Clients bind through ServiceBinder and can start manual activation or stop the success-report
 * loop.
 */
package ru.ixleria.virtualcardlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.frank_durr.ecdh_curve25519.ECDHCurve25519;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static ru.ixleria.virtualcardlib.UemHelper.byteArrayToHexString;
import static ru.ixleria.virtualcardlib.UemHelper.concatArrays;
import static ru.ixleria.virtualcardlib.UemHelper.crc16;
import static ru.ixleria.virtualcardlib.UemHelper.getRandomBytes;
import static ru.ixleria.virtualcardlib.UemHelper.hexStringToByteArray;
import static ru.ixleria.virtualcardlib.UemHelper.sha256;
import static ru.ixleria.virtualcardlib.UemHelper.xorArrays;
import static ru.ixleria.virtualcardlib.UemHelper.Crypto.decryptAES;
import static ru.ixleria.virtualcardlib.UemHelper.Crypto.diversifyDirectKey;
import static ru.ixleria.virtualcardlib.UemHelper.Crypto.encryptAES;
import static ru.ixleria.virtualcardlib.UemVirtualCards.DEFAULT_VC_RSSI;
import static ru.ixleria.virtualcardlib.UemWorkspace.KEY_PUB_R_32;

/**
 * All session state is held in instance fields that are read and written from the reader
 * callbacks, the Bluetooth broadcast receiver and the report timer thread alike.
 */
public class UemBleService extends Service {

    /**
     * Дополнительное время жизни считывателя в списке, пока сервис не находится в режиме ожидания.
     */
    public static final int READER_INACTIVE_EXTRA_TIMEOUT_MS = 5000;

    /**
     * Base age in milliseconds since a reader's last advertisement after which
     * removeInactiveReaders drops it; the caller may add READER_INACTIVE_EXTRA_TIMEOUT_MS on top.
     */
    private static final int READER_INACTIVE_TIMEOUT_MS = 10000; // 10 seconds
    /**
     * Built with Class.toString, so the tag carries the "class " prefix followed by the fully
     * qualified name.
     */
    static final String TAG = UemBleService.class.toString();

    private SharedPreferences _sharedPrefs;
    /**
     * Kept in a field because SharedPreferences holds its change listeners weakly; a listener
     * referenced only locally could be garbage collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener _prefsListener;

    /**
     * Created once in onStartCommand and set back to null in onDestroy; a non-null value is also
     * what tells onStartCommand that setup already ran.
     */
    private UemReaderInterface _uemReaderInterface = null;
    private UemReaderInterface.BluetoothCallbacks _uemReaderCallbacks = null;
    /**
     * The same binder instance is returned to every client in onBind.
     */
    private IBinder _binder = new ServiceBinder();
    private UemWorkspace _uemWorkspace = new UemWorkspace();

    /**
     * Step of the exchange the next reply belongs to; onBluetoothResponse and
     * onBluetoothReaderConnected both dispatch on it, and every send method sets it before the
     * reply can arrive.
     */
    private BLE_SERVICE_STATES _currentAction = BLE_SERVICE_STATES.Idle;

    /**
     * Set by startManualActivate; it bypasses the autoactivation settings in tryAutoactivate,
     * suppresses the deactivation RSSI entry, and is passed inverted to Bluetooth.connect.
     */
    private Boolean _manualActivate = false;
    /**
     * Only matters together with the manual flag: when both are set, a success acknowledgement
     * schedules another success report instead of disconnecting.
     */
    private Boolean _continuousActivate = false;

    /**
     * Readers seen in advertisements, each with its last RSSI, smoothed average and last-seen time
     * in milliseconds.
     */
    private UemActiveReaders _activeReaders = new UemActiveReaders();
    /**
     * Addresses of readers already used in an exchange; discovery returns early for these so a
     * reader does not trigger again on every advertisement.
     */
    private ArrayList<String> _activatedReaders = new ArrayList<>();
    /**
     * For automatically activated readers, the smoothed RSSI at or below which the address is
     * cleared from _activatedReaders, allowing the reader to trigger again.
     */
    private Map<String, Integer> _activatedReadersDeactivateRssiMap = new HashMap<>();

    /**
     * Loaded or generated in onStartCommand and passed to getUID10, so every UID derived for a
     * card depends on it.
     */
    private String _currentInstallationUUID = "";
    private UemVirtualCard _currentCard = null;
    private String _currentReaderAddress = "";
    private String _currentReaderBleName = "";
    /**
     * Compared against the card, pair and link RSSI minimums; normally holds the reader's smoothed
     * average rather than the raw sample.
     */
    private int _currentReaderRSSI = DEFAULT_VC_RSSI;
    /**
     * Hex text of response bytes 11..14 of the initial exchange reply, also copied into the
     * matching active reader entry.
     */
    private String _currentReaderInfrastructureID4 = "";
    /**
     * Hex text of response bytes 7..10; sendInitialExchange clears it, so a non-empty value means
     * the latest initial exchange has completed and its reply was parsed.
     */
    private String _currentReaderSerial = "";
    /**
     * RSSI recorded when tryAutoactivate starts an activation; addCurrentReaderToActivatedReaders
     * derives the deactivation threshold from it.
     */
    private int _currentReaderActivatedRSSI = 0;
    /**
     * Protocol version from the initial reply, capped at 1.
     */
    private byte _currentProtocolVersion1 = 0;
    /**
     * First four bytes of _RndRS16; prefixed to every activate request and every result report in
     * the session.
     */
    private byte[] _sessionTag4 = new byte[4];
    /**
     * Fresh 16 random bytes for each activate request; reply MACs are checked against it and the
     * new secure key is XORed with it.
     */
    private byte[] _RndSR16 = new byte[16];
    /**
     * Reader random from bytes 16..31 of the initial reply; hashed into the MAC of each activate
     * request.
     */
    private byte[] _RndRS16 = new byte[16];
    /**
     * Set from byte 15 of the initial reply or byte 0 of a secure reply; zero selects the open UID
     * request in tryAutoactivate, any other value selects the secure request and indexes the
     * per-address stored values.
     */
    private byte _address1 = 0;

    /**
     * Drives the repeated success report in continuous manual mode; a new Timer replaces the old
     * one on each success acknowledgement, so at most one repeat is pending.
     */
    private Timer _reportSuccessTimer = null;
    private TimerTask _reportSuccessTimerTask = null;

    /**
     * Idle means no exchange; each Exchange or InitialExchange state awaits a reader reply to a
     * request, and each ReportError or ReportSuccess state awaits the acknowledgement of a result
     * report.
     */
    private enum BLE_SERVICE_STATES {
        Idle,
        TestReader_Beep,
        ActivateReader_InitialExchange_ProtocolExchange,
        ActivateReader_ActivateOpenUID_ExchangeOpenUID,
        ActivateReader_ActivateOpenUID_ReportError,
        ActivateReader_ActivateOpenUID_ReportSuccess,
        ActivateReader_ActivateSecureUID_ExchangeSecureUID,
        ActivateReader_ActivateSecureUID_ReportError,
        ActivateReader_ActivateSecureUID_ReportSuccess,
    }

    /**
     * Invoked after an initial exchange reply has stored a reader's name and serial, so a client
     * can refresh its reader list.
     */
    public interface ActiveReadersUpdatedCallBack{
        void onUemBleServiceActiveReadersUpdated();
    }

    /**
     * May be null; it is checked before every call.
     */
    private ActiveReadersUpdatedCallBack callbackActiveReadersUpdatedNotification;

    public void setActiveReadersUpdateNotificationCallback(ActiveReadersUpdatedCallBack callback)
    {
        callbackActiveReadersUpdatedNotification=callback;
    }

    /**
     * Returns the field itself, not a copy; this class locks the collection when adding or
     * removing readers, so iteration elsewhere can race with those changes.
     */
    public UemActiveReaders getActiveReaders()
    {
        return _activeReaders;
    }

    /**
     * Acts only in one of the two ReportSuccess states, where stopAll returns the service to Idle,
     * clears both flags and disconnects; in any other state nothing changes and false is returned.
     */
    public boolean stopPostingSuccessReports(){
        if (isPostingSuccessReports()) {
            stopAll();
            return true;
        }
        return false;

    }

    /**
     * Starts only from Idle and returns false otherwise. The flags are set first because
     * connectInitialExchange passes the manual flag to connect and tryAutoactivate later reads
     * both; when a connection is already open the initial request goes out at once, otherwise
     * onBluetoothReaderConnected sends it after connecting. True is returned once started from
     * Idle, whether or not the connect call is accepted.
     */
    public boolean startManualActivate(boolean bContinuous)
    {
        if (getCurrentAction() == BLE_SERVICE_STATES.Idle) {

            setManualActivate(true);
            setContinuousActivate(bContinuous);

            if (interfaceIsConnected())
                this.sendInitialExchange();
            else
                this.connectInitialExchange();
            return true;
        }
        return false;
    }

    /**
     * True in either ReportSuccess state, which is where the continuous report loop runs.
     */
    public boolean isPostingSuccessReports()
    {
        return ((getCurrentAction() == BLE_SERVICE_STATES.ActivateReader_ActivateOpenUID_ReportSuccess) || (getCurrentAction() == BLE_SERVICE_STATES.ActivateReader_ActivateSecureUID_ReportSuccess));
    }
    public boolean isIdle() {return (getCurrentAction() == BLE_SERVICE_STATES.Idle); };

    public String getCurrentReaderAddress(){
        return _currentReaderAddress;
    }

    public  void setCurrentReaderAddress(String s)
    {
        _currentReaderAddress = s;

    }
    private UemVirtualCard getCurrentCard()
    {
        return _currentCard;
    }

    /**
     * Sets the card for later exchanges; tryAutoactivate clears the current card and chooses
     * again, so this selection is replaced whenever that method runs.
     */
    public void setCurrentCardUUID(String cardUUID)
    {
        UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
        setCurrentCard(card);
    }
    private void setCurrentCard(UemVirtualCard card)
    {
        this._currentCard = card;
    }

    private boolean getManualActivate(){
        return _manualActivate;
    }

    private void setManualActivate(boolean value)
    {
        _manualActivate = value;
    }

    private boolean getContinuousActivate(){
        return _continuousActivate;
    }

    private void setContinuousActivate(boolean value)
    {
        _continuousActivate = value;
    }
    /**
     * Asks the reader interface whether a BLE connection is currently open.
     */
    private boolean interfaceIsConnected(){
        return _uemReaderInterface.isConnected();
    }

    public BLE_SERVICE_STATES getCurrentAction(){
        return _currentAction;
    }

    private void setCurrentAction(BLE_SERVICE_STATES state){
        _currentAction = state;
    }

    /**
     * Отключение bluetooth
     */
    public void stopAll(){
        // State and flags are cleared before disconnecting, so a reply or disconnect callback
        // arriving afterwards finds Idle, which onBluetoothResponse has no case for and ignores.
        setCurrentAction(BLE_SERVICE_STATES.Idle);
        setManualActivate(false);
        setContinuousActivate(false);
        this._uemReaderInterface.disconnect();
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same ServiceBinder, whose getService hands back this instance.
        return _binder;
    }

    /**
     * Summary: Adds the BLE reader to the active reader collection or
     *          updates the reporting lifetime.
     * If the BLE reader is not already present in the collection,
     * a UemActiveReader object will be created and added to the collection.
     *
     * @param address The address of the BLE reader.
     * @param BLEname The name of the BLE reader.
     * @param RSSI    The RSSI signal value of the BLE reader.
     * @return True if the reader was added as a new one.
     */
    public synchronized boolean addUpdateActiveReader(String address, String BLEname, int RSSI) {

        // Обработка параметров
        if (BLEname == null)
            BLEname = "";

        // Вернем сведения по считывателю
        boolean isNew;
        // An existing entry means this advertisement only updates it; no entry means the reader is
        // new.
        UemActiveReader updatedActiveReader = this.getActiveReaders().findByAddress(address);

        if (updatedActiveReader != null)
            isNew = false;
        else
            isNew = true;

        int updatedRSSIaverage;
        if (!isNew) {
            // New sample weighs 70 percent, the old average 30 percent, truncated toward zero:
            // sample -61 and average -80 give -42.7 + -24.0 = -66.7, stored as -66.
            updatedRSSIaverage = (int) (RSSI * 0.7 + updatedActiveReader.getRSSIaverage() * 0.3);
        } else {
            updatedActiveReader = new UemActiveReader();
            updatedActiveReader.setAddress(address);
            // The list is locked while adding because other threads may iterate it.
            synchronized (_activeReaders) { this.getActiveReaders().getReaders().add(updatedActiveReader); }
            // The first sample seeds the average directly.
            updatedRSSIaverage = RSSI;
        }


        // Обработка.
        updatedActiveReader.setRSSI(RSSI);
        updatedActiveReader.setRSSIaverage(updatedRSSIaverage);
        Date date = new Date();
        // Lifetime is the wall-clock time of this advertisement in milliseconds, which the pruning
        // methods subtract from the current time.
        updatedActiveReader.setLifeTime(date.getTime());

        // After the first sighting only a non-empty name overwrites the stored one, so
        // advertisements without a name keep the name already learned.
        if (isNew || (!BLEname.isEmpty())) {
            updatedActiveReader.setBLEname(BLEname);
        }

        return isNew;
    }

    /**
     * Summary: Removes dead BLE readers from the active reader collection.
     *
     * A BLE reader is considered dead if it has not been advertising
     * for the timeout period {@value #READER_INACTIVE_TIMEOUT_MS}.
     *
     * @return void
     */
    synchronized public void removeInactiveReaders() {
        // While any exchange or report is in progress every reader gets 5000 ms more, so the limit
        // becomes 15000 ms instead of 10000 ms.
        int extra = 0;
        if (!this.isIdle()) {
            extra = READER_INACTIVE_EXTRA_TIMEOUT_MS;
        }
        removeInactiveReaders(extra);
    }

    /**
     * Summary: Removes dead BLE readers from the active reader collection.
     *
     * A BLE reader is considered dead if it has not been advertising
     * for the timeout period {@value #READER_INACTIVE_TIMEOUT_MS} plus extraTimeoutMS.
     *
     * @return void
     */
    synchronized public void removeInactiveReaders(int extraTimeoutMS) {

        // Делаем временный список для измнений
        ArrayList<UemActiveReader> activeReadersTemp = new ArrayList<>();
        // Expired readers are collected and removed after the loop, because removing from the list
        // inside a for-each over it would throw ConcurrentModificationException.
        for (UemActiveReader activeReader : this.getActiveReaders().getReaders()) {
            // Example: last advertisement at time T, extra 0; at T+10000 the reader stays, at
            // T+10001 it is collected for removal.
            if ((new Date().getTime() - activeReader.getLifeTime()) > (READER_INACTIVE_TIMEOUT_MS + extraTimeoutMS)) {
                activeReadersTemp.add(activeReader);

                // Нужно удалить из списка _activatedReaders который не используется.
                while (_activatedReaders.contains(activeReader.getAddress())) {

                    _activatedReaders.remove(activeReader.getAddress());

                    if (_activatedReadersDeactivateRssiMap.containsKey(activeReader.getAddress())) {
                        _activatedReadersDeactivateRssiMap.remove(activeReader.getAddress());
                    }
                }

                // Переходим к следующему считывателю.
                continue;
            }

            // Если уровень сигнала упал ниже значения при котором произошла деактивация.
            // МБ нужно оставить храниться значение RSSI в структуре UemActiveReader
            if (_activatedReadersDeactivateRssiMap.containsKey(activeReader.getAddress())) {
                // Example: activated at -60 gives a threshold of -63; once the smoothed average
                // falls to -63 or lower, the address leaves _activatedReaders and the reader may
                // trigger again.
                if ((_activatedReadersDeactivateRssiMap.get(activeReader.getAddress()) >= activeReader.getRSSIaverage())) {
                    _activatedReaders.remove(activeReader.getAddress());
                    _activatedReadersDeactivateRssiMap.remove(activeReader.getAddress());
                }
            }

        }

        // Удаление из activeReaders
        for (UemActiveReader activeReader : activeReadersTemp) {

            if ((this.getCurrentAction() != BLE_SERVICE_STATES.ActivateReader_ActivateOpenUID_ReportSuccess) &&
                    (this.getCurrentAction() != BLE_SERVICE_STATES.ActivateReader_ActivateSecureUID_ReportSuccess)) {

                if (activeReader.getAddress().equals(getCurrentReaderAddress())) {
                }

            }

            // Removal is done under the collection lock, matching the add in
            // addUpdateActiveReader.
            synchronized (_activeReaders) { this.getActiveReaders().getReaders().remove(activeReader); }
        }
    }

    /**
     * Добавление считывателя в список считывателей которые уже были использованы для
     * идентификации. Если необходимо, то произойдет функция с понижением уровня RSSI.
     */
    private void addCurrentReaderToActivatedReaders() {

        // The address is added once; a manually used reader gets no RSSI threshold, so it stays
        // blocked until it expires from the active list.
        if(!_activatedReaders.contains(getCurrentReaderAddress()))
        {
            _activatedReaders.add(this.getCurrentReaderAddress());

            if (! this.getManualActivate()) {
                // Threshold is the activation RSSI minus 3, floored at -99: -70 gives -73, while
                // -98 gives max(-99, -101) = -99.
                _activatedReadersDeactivateRssiMap.put(this.getCurrentReaderAddress(), Math.max(-99, _currentReaderActivatedRSSI - 3));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "Service started by user. " );

        // Повторный запуск оставляет в силе всё, что настроил первый
        if (_uemReaderInterface != null) return START_STICKY;

        // Инициализация рабочего пространства.
        _uemWorkspace.init(this);

        // c помощью этого будем обновлять сообщения об изменении списка считывателей
        _sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        _prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // Keys are fetched on each change, and only the list whose key changed is
                // reloaded, so preference writes from other code show up in the workspace lists.
                String VC_key = UemVirtualCards.getListPropertyKey();
                String R_key = UemReaders.getListPropertyKey();
                String I_key = UemInfrastructures.getListPropertyKey();
                String RP_key = UemReaderPairs.getListPropertyKey();
                String IL_key = UemInfrastructureLinks.getListPropertyKey();

                // Перезагружаем список, соответствующий изменённому ключу
                if (key.equals(VC_key)) _uemWorkspace.getVirtualCards().reloadList();
                else if (key.equals(R_key)) _uemWorkspace.getReaders().reloadList();
                else if (key.equals(I_key)) _uemWorkspace.getInfrastructures().reloadList();
                else if (key.equals(RP_key)) _uemWorkspace.getReaderPairs().reloadList();
                else if (key.equals(IL_key)) _uemWorkspace.getInfrastructureLinks().reloadList();
            }
        };
        // Registered after _uemWorkspace.init, so reloads act on lists that already exist.
        _sharedPrefs.registerOnSharedPreferenceChangeListener(_prefsListener);

        // Установка ловушки выключения приема.
        IntentFilter filterBleStateChange = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Unregistered in onDestroy; it restarts or stops discovery as the adapter changes state.
        registerReceiver(_broadcastReceiverBluetoothStateChange, filterBleStateChange);

        // Если нет установленного UUID устанавливаем
        _currentInstallationUUID = _uemWorkspace.getSettings().loadInstallationUUID();
        // Generated only when none is stored and then saved, so later starts reuse it and the UIDs
        // derived from it stay the same.
        if (_currentInstallationUUID == null || _currentInstallationUUID.isEmpty())
        {
            _currentInstallationUUID = UUID.randomUUID().toString();
            _uemWorkspace.getSettings().saveInstallationUUID(_currentInstallationUUID);
        }

        // Summary: Initializes the UemReader Interface and delegates handling
        // for BLE Events to this Service.

        _uemReaderInterface = new UemReaderInterface(this);

        // All BLE events of the reader interface are routed to these handlers, which move the
        // service between states.
        _uemReaderCallbacks = new UemReaderInterface.BluetoothCallbacks() {

            /**
             * Summary: Function called when a Uem reader is found.  This will
             *          determine whether any connections will be automatically
             *          established.
             * @param bluetoothAddress The address of the reader.
             * @param bluetoothName   The name of the reader.
             * @param RSSI     The Received Signal Strength Indication (RSSI) dBm.
             */
            @Override
            public void onBluetoothReaderFound(String bluetoothAddress, String bluetoothName, int RSSI) {
                // A null name is normalised to empty so later isEmpty and string concatenation
                // calls need no null checks.
                if (bluetoothName == null)
                    bluetoothName = "";
                Log.d(TAG, "onBluetoothReaderFound " + bluetoothAddress + " " + bluetoothName + " " + RSSI);

                // Run operations to remove expired intermediates.
                removeInactiveReaders(0);


                // Only negative RSSI values go further; a sample of 0 or above returns before the
                // reader is recorded.
                if(RSSI >= 0)
                    return;

                // This check runs after pruning and before this reader is added, so when all
                // earlier readers have expired any pending exchange state and the manual flag are
                // dropped.
                if (getActiveReaders().getCount() == 0) {
                    setCurrentAction(BLE_SERVICE_STATES.Idle);
                    setManualActivate(false);
                }

                // Обновление значения текущего сигнала _currentReaderRSSI
                if (bluetoothAddress.equals(getCurrentReaderAddress())) {
                    // The average read here predates this sample, since addUpdateActiveReader is
                    // called only afterwards.
                    _currentReaderRSSI = RSSI;
                    UemActiveReader bestActiveReader = getActiveReaders().findByAddress(bluetoothAddress);
                    if (bestActiveReader != null)
                        _currentReaderRSSI = bestActiveReader.getRSSIaverage();
                }

                // A new reader starts an initial exchange, but only from Idle and only if it has
                // not been used already.
                if (addUpdateActiveReader(bluetoothAddress, bluetoothName, RSSI)) {
                    // Проверим, что сейчас в спящем режиме
                    if (getCurrentAction() != BLE_SERVICE_STATES.Idle) return;

                    // Проверим, не было ли уже срабатывания на него
                    if (_activatedReaders.contains(bluetoothAddress)) return;

                    _currentReaderRSSI = RSSI;
                    UemActiveReader bestActiveReader = getActiveReaders().findByAddress(bluetoothAddress);
                    if (bestActiveReader != null)
                        _currentReaderRSSI = bestActiveReader.getRSSIaverage();
                    setCurrentReaderAddress(bluetoothAddress);
                    _currentReaderBleName = bluetoothName;

                    // The interface can be null after onDestroy, so callbacks arriving late stop
                    // here.
                    if (_uemReaderInterface == null) return;

                    // When a connection is open the request is sent at once; otherwise
                    // onBluetoothReaderConnected sends it after connectInitialExchange succeeds.
                    if (_uemReaderInterface.isConnected() == false)
                        connectInitialExchange();
                    else
                        sendInitialExchange();

                } else

                {
                    // Обновим RSSI
                    // Проверим, что сейчас в спящем режиме
                    if (getCurrentAction() != BLE_SERVICE_STATES.Idle) return;

                    // Проверим, не было ли уже срабатывания на него. Если было - уходим.
                    if (_activatedReaders.contains(bluetoothAddress)) return;

                    // Продолжаем, только если серийный номер считывателя известен
                    if (_currentReaderSerial.isEmpty()) return;

                    // A known reader skips the initial exchange and goes straight to
                    // tryAutoactivate, reusing the serial kept from the most recent initial
                    // exchange.
                    _currentReaderRSSI = RSSI;
                    // The average here already includes this sample, since addUpdateActiveReader
                    // ran above.
                    UemActiveReader bestActiveReader = getActiveReaders().findByAddress(bluetoothAddress);
                    if (bestActiveReader != null)
                        _currentReaderRSSI = bestActiveReader.getRSSIaverage();

                    setCurrentReaderAddress(bluetoothAddress);
                    _currentReaderBleName = bluetoothName;
                    // Falls back to the name stored on the active reader when this advertisement
                    // carried none.
                    if (_currentReaderBleName.isEmpty() && bestActiveReader != null)
                        _currentReaderBleName = bestActiveReader.getBLEname();

                    // The infrastructure ID was stored on the active reader entry by the initial
                    // exchange reply.
                    _currentReaderInfrastructureID4 = bestActiveReader.getInfrastructureID();

                    // The result is not used; tryAutoactivate itself disconnects and returns to
                    // Idle when nothing is activated.
                    tryAutoactivate(_currentReaderSerial, _currentReaderBleName);
                }
            }

            @Override
            public void onBluetoothReaderConnected() {
                Log.d(TAG, "onBluetoothReaderConnected");
                // A finished connection resumes the request the state was waiting on; Idle and the
                // report states send nothing.
                switch (getCurrentAction()) {
                    case TestReader_Beep:
                        startTest();
                        break;
                    case ActivateReader_InitialExchange_ProtocolExchange:
                        sendInitialExchange();
                        break;
                    case ActivateReader_ActivateOpenUID_ExchangeOpenUID:
                        sendActivateOpenUID();
                        break;
                    case ActivateReader_ActivateSecureUID_ExchangeSecureUID:
                        sendActivateSecureUID();
                        break;
                }
            }

            @Override
            public void onBluetoothReaderConnectionFailed() {
                Log.d(TAG, "onBluetoothReaderConnectionFailed");
                // A failed connection drops the exchange and the manual flag, and disconnect(true)
                // releases the attempt.
                setCurrentAction(BLE_SERVICE_STATES.Idle);
                setManualActivate(false);
                if (_uemReaderInterface == null) return;
                _uemReaderInterface.Bluetooth.disconnect(true);
            }

            @Override
            public void onBluetoothReaderDisconnected() {
                Log.d(TAG, "onBluetoothReaderDisconnected");
                // Only state and the manual flag are reset; the continuous flag keeps its value
                // until the next manual start or stopAll.
                setCurrentAction(BLE_SERVICE_STATES.Idle);
                setManualActivate(false);
            }


            /**
             * Summary: Handles the reader response according to the current action.
             */
            @Override
            public void onBluetoothResponse(byte[] response) {

                Log.d(TAG, "onBluetoothResponse");
                // Idle has no case, so a reply arriving after the exchange was abandoned is
                // ignored.
                switch (getCurrentAction()) {
                    case TestReader_Beep:
                        // Any reply to the test request ends the test.
                        _uemReaderInterface.Bluetooth.disconnect(true);
                        setCurrentAction(BLE_SERVICE_STATES.Idle);
                        break;
                    case ActivateReader_InitialExchange_ProtocolExchange:
                        Log.d(TAG, "ActivateReader_InitialExchange_ProtocolExchange");
                        // Reply layout: byte 0 protocol versions, bytes 1..6 MAC, 7..10 serial,
                        // 11..14 infrastructure ID, 15 address, 16..31 reader random, 32 name
                        // length, then the name; 33 bytes is the minimum without a name.
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length >= 33)) {

                            // Формирование ключей шифрования
                            byte ProtocolVersions = response[0];
                            byte[] MAClocal = Arrays.copyOfRange(response, 1, 7);
                            byte[] SerialNumber = Arrays.copyOfRange(response, 7, 11);
                            byte[] InfrastructureID = Arrays.copyOfRange(response, 11, 15);
                            _address1 = response[15];
                            _RndRS16 = Arrays.copyOfRange(response, 16, 32);
                            // Masking with 0xFF reads the length as 0..255 instead of a negative
                            // signed byte.
                            int Namelen = response[32] & 0xFF;

                            // Example: a name length of 5 needs at least 38 bytes; a shorter reply
                            // is treated as a failed exchange.
                            if (response.length < (33 + Namelen)) {
                                _uemReaderInterface.Bluetooth.disconnect(true);
                                addCurrentReaderToActivatedReaders();
                                setCurrentAction(BLE_SERVICE_STATES.Idle);
                                break;
                            }

                            byte[] Name = Arrays.copyOfRange(response, 33, 33 + Namelen);

                            // Caps the version at 1: a reply byte of 3 becomes 1, while 0 or a
                            // negative signed value is kept as is.
                            _currentProtocolVersion1 = (byte) Math.min(1, ProtocolVersions); // Пока действительно первая версия

                            // Запись данных в сохраненную информацию о считывателе
                            _currentReaderInfrastructureID4 = byteArrayToHexString(InfrastructureID);
                            // Records the infrastructure in the workspace so infrastructure links
                            // can later find it.
                            _uemWorkspace.getInfrastructures().addInfrastructure(_currentReaderInfrastructureID4);
                            UemActiveReader bestActiveReader = getActiveReaders().findByAddress(getCurrentReaderAddress());
                            if (bestActiveReader != null)
                                bestActiveReader.setInfrastructureID(_currentReaderInfrastructureID4);

                            _currentReaderSerial = byteArrayToHexString(SerialNumber);
                            if (bestActiveReader != null)
                                bestActiveReader.setSerial(_currentReaderSerial);

                            // The session tag is taken from the reader random, so it changes with
                            // each initial exchange.
                            _sessionTag4 = Arrays.copyOfRange(_RndRS16, 0, 4);

                            // new String(byte[]) decodes with the platform default charset, which
                            // is UTF-8 on Android.
                            _currentReaderBleName = new String(Name);

                            // Отсечка нулевых имен
                            if (Name.length == 0 || Name[0] == 0)
                                _currentReaderBleName = "";

                            if (bestActiveReader != null)
                                bestActiveReader.setBLEname(_currentReaderBleName);

                            // Persists the reader under its name and serial, which
                            // formatCodeSequence later combines for matching.
                            _uemWorkspace.getReaders().addReader(_currentReaderBleName, _currentReaderSerial);
                            if(callbackActiveReadersUpdatedNotification!=null)
                                callbackActiveReadersUpdatedNotification.onUemBleServiceActiveReadersUpdated();

                            // В соответствии с правилами автоактивации делаем повторную попытку
                            tryAutoactivate(_currentReaderSerial, _currentReaderBleName);
                        }
                        else {
                            // Wrong error code or short reply: the reader is marked used before
                            // returning to Idle so it does not immediately retrigger.
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            addCurrentReaderToActivatedReaders();
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                            break;
                        }
                        break;
                    case ActivateReader_ActivateOpenUID_ExchangeOpenUID:
                        Log.d(TAG, "ActivateReader_ActivateOpenUID_ExchangeOpenUID");
                        // An open UID reply is exactly 32 bytes: 16 bytes of encrypted value
                        // followed by a 16-byte MAC.
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length == 32)) {

                            byte[] encR16 = Arrays.copyOfRange(response, 0, 16);
                            byte[] mac16 = Arrays.copyOfRange(response, 16, 32);

                            // Заготовка для расчета MAC
                            byte[] uid10 = getCurrentCard().getUID10(_currentInstallationUUID);
                            // The card key is the first 16 bytes of SHA-256 over the card UID
                            // derived with the installation UUID.
                            byte[] uidKEY16 = Arrays.copyOfRange(sha256(uid10), 0, 16);

                            // Expected MAC: the first 16 bytes of SHA-256 over the phone random
                            // followed by encR16, diversified with the card key, so it binds the
                            // reply to this session's _RndSR16.
                            byte[] encR16key16 = Arrays.copyOfRange(sha256(concatArrays(_RndSR16, new byte[]{}, encR16)), 0, 16);
                            byte[] encR16mac = diversifyDirectKey(encR16key16, uidKEY16);

                            if (!Arrays.equals(mac16, encR16mac)) {
                                // On mismatch an error report ending in 0xEE is sent and the
                                // connection stays open until its acknowledgement arrives in
                                // ReportError.
                                byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 0x01, 0x05}, _sessionTag4, new byte[]{(byte) 0xEE});
                                _uemReaderInterface.Reader.directIOReader(send);
                                setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateOpenUID_ReportError);
                                break;
                            }

                            // Все хорошо закончена процедура чтения номера карты
                            // Можно закрывать соединение.
                            UemVirtualCard currentCard = getCurrentCard();
                            String newEncR16 = byteArrayToHexString(encR16);
                            // Saving encR16 makes the next sendActivateOpenUID take the
                            // stored-value branch instead of the key agreement branch.
                            currentCard.setOpenUID10encR16(newEncR16);
                            currentCard.saveOpenUID10EncR16();

                            // Success report has the same prefix and tag as the error report but
                            // ends in 0.
                            byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 0x01, 0x05}, _sessionTag4, new byte[]{0});
                            _uemReaderInterface.Reader.directIOReader(send);
                            setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateOpenUID_ReportSuccess);
                        }
                        else {
                            // Any error code or a length other than 32 ends the exchange.
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            addCurrentReaderToActivatedReaders();
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        }
                        break;
                    case ActivateReader_ActivateSecureUID_ExchangeSecureUID:
                        Log.d(TAG, "ActivateReader_ActivateSecureUID_ExchangeSecureUID");
                        // A secure reply is exactly 49 bytes: address byte, 16-byte encrypted UID,
                        // 16-byte encrypted key, 16-byte MAC.
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length == 49)) {
                            _address1 = response[0];
                            byte[] uidENC16 = Arrays.copyOfRange(response, 1, 17);
                            byte[] ksecENC16 = Arrays.copyOfRange(response, 17, 33);
                            byte[] mac16 = Arrays.copyOfRange(response, 33, 49);

                            // Values are stored per address byte; when nothing is stored for this
                            // address, K16 keeps the fill from the line above.
                            String strK16secure = getCurrentCard().loadKsecure16(_address1);
                            byte[] K16 = new byte[16];
                            Arrays.fill(K16, (byte) 0);
                            if (strK16secure.isEmpty() == false)
                                K16 = hexStringToByteArray(strK16secure);

                            // Заготовка для расчета MAC
                            byte[] sec16mac = diversifyDirectKey(Arrays.copyOfRange(sha256(concatArrays(_RndSR16, new byte[]{0, _address1}, uidENC16, ksecENC16)), 0, 16), K16);
                            if (!Arrays.equals(mac16, sec16mac)) {
                                byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 2, 5}, _sessionTag4, new byte[]{(byte) 0xEE});
                                _uemReaderInterface.Reader.directIOReader(send);
                                setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateSecureUID_ReportError);
                            } else {
                                // decryptAES gets the encrypted key, K16 and a fresh 16-byte
                                // array; if it throws, the message is logged and the flow
                                // continues with the array created just above.
                                byte[] Ksecure16 = new byte[16];
                                try {
                                    Ksecure16 = decryptAES(ksecENC16, K16, new byte[16]);
                                } catch (Throwable e) {
                                    Log.i(TAG, e.getMessage());
                                }

                                // The key stored for the next secure request is the decrypted
                                // value XORed with this session's phone random, so each successful
                                // exchange replaces the stored key.
                                byte[] key16 = xorArrays(Ksecure16, _RndSR16);

                                // Both the encrypted UID and the new key are saved under the same
                                // address byte that sendActivateSecureUID loads them from.
                                getCurrentCard().setSecureUID10enc16(_address1, byteArrayToHexString(uidENC16));
                                getCurrentCard().saveSecureUID10Enc16(_address1);

                                getCurrentCard().setKsecure16(_address1, byteArrayToHexString(key16));
                                getCurrentCard().saveKsecure16(_address1);

                                byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 2, 5}, _sessionTag4, new byte[]{0});
                                _uemReaderInterface.Reader.directIOReader(send);

                                setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateSecureUID_ReportSuccess);
                            }
                        }
                        else {
                            Log.d(TAG, _uemReaderInterface.getLastError() + " " + String.valueOf(_uemReaderInterface.getLastErrorCode()));

                            // Error codes 1 to 11 are reported back to the reader, and the state
                            // moves to InitialExchange, so the reply to this report is parsed as
                            // an initial exchange reply: 33 bytes or more continue, anything else
                            // disconnects.
                            if ((_uemReaderInterface.getLastErrorCode() > 0) && (_uemReaderInterface.getLastErrorCode() < 12)) {
                                byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 0x00, 0x01, 0x01}, new byte[]{_uemReaderInterface.getLastErrorCode()});
                                _uemReaderInterface.Reader.directIOReader(send);
                                setCurrentAction(BLE_SERVICE_STATES.ActivateReader_InitialExchange_ProtocolExchange);
                            } else {
                                Log.d(TAG, "Error Code: " + String.valueOf(_uemReaderInterface.getLastErrorCode()));
                                // Any other error code ends the exchange and marks the reader
                                // used.
                                _uemReaderInterface.Bluetooth.disconnect(true);
                                addCurrentReaderToActivatedReaders();
                                setCurrentAction(BLE_SERVICE_STATES.Idle);
                            }
                        }
                        break;
                    case ActivateReader_ActivateOpenUID_ReportError:
                        Log.d(TAG, "ActivateReader_ActivateOpenUID_ReportError");
                        // Both branches end the exchange the same way; the acknowledgement only
                        // decides the order of marking and disconnecting.
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length == 0)) {
                            addCurrentReaderToActivatedReaders();
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        } else
                        {
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            addCurrentReaderToActivatedReaders();
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        }
                        break;
                    case ActivateReader_ActivateOpenUID_ReportSuccess:
                        Log.d(TAG, "ActivateReader_ActivateOpenUID_ReportSuccess");
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length == 0)) {
                            // The reader is marked used as soon as success is acknowledged, so
                            // discovery does not start another exchange with it.
                            addCurrentReaderToActivatedReaders();

                            // Следующий опрос
                            if (!stillInRange() || !getManualActivate() || !getContinuousActivate()) {
                                _uemReaderInterface.Bluetooth.disconnect(true);
                                setCurrentAction(BLE_SERVICE_STATES.Idle);
                            }
                            else {
                                // The old timer is cancelled and released so at most one repeat
                                // and one timer thread exist at a time.
                                if(_reportSuccessTimer!=null) {
                                    _reportSuccessTimer.cancel();
                                    _reportSuccessTimer.purge();
                                    _reportSuccessTimerTask.cancel();
                                    _reportSuccessTimerTask = null;
                                    _reportSuccessTimer=null;
                                }
                                _reportSuccessTimer = new Timer();
                                // Runs on the Timer's own thread 200 ms later and resends the
                                // success report; its acknowledgement returns here because the
                                // state stays ReportSuccess, forming a loop until a check above
                                // fails or stopAll runs.
                                _reportSuccessTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "290105<SessionTag4>00");
                                        byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 0x01, 0x05}, _sessionTag4, new byte[]{0});
                                        _uemReaderInterface.Reader.directIOReader(send);
                                    }
                                };

                                _reportSuccessTimer.schedule(_reportSuccessTimerTask, 200);
                            }
                        }
                        else {
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            addCurrentReaderToActivatedReaders();
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        }
                        break;
                    case ActivateReader_ActivateSecureUID_ReportError:
                        Log.d(TAG, "ActivateReader_ActivateSecureUID_ReportError");
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length == 0)) {
                            addCurrentReaderToActivatedReaders();
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        }
                        else {
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            addCurrentReaderToActivatedReaders();
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        }
                        break;
                    case ActivateReader_ActivateSecureUID_ReportSuccess:
                        Log.d(TAG, "ActivateReader_ActivateSecureUID_ReportSuccess");
                        if ((_uemReaderInterface.getLastErrorCode() == 0) && (response.length == 0)) {
                            // Same repeat rules as the open UID success case, using the secure
                            // report prefix.
                            addCurrentReaderToActivatedReaders();

                            Log.d(TAG, "stillInRange: " + String.valueOf(stillInRange()));
                            // Следующий опрос
                            Log.d(TAG, "Repeat 290205: " + String.valueOf(stillInRange()) + " " + String.valueOf(getManualActivate()) + " " + String.valueOf(getContinuousActivate()));
                            if (!stillInRange() || !getManualActivate() || !getContinuousActivate()) {
                                _uemReaderInterface.Bluetooth.disconnect(true);
                                setCurrentAction(BLE_SERVICE_STATES.Idle);
                            }
                            else {
                                // Replaces any pending repeat so only one secure report is ever
                                // scheduled.
                                if(_reportSuccessTimer!=null) {
                                    _reportSuccessTimer.cancel();
                                    _reportSuccessTimer.purge();
                                    _reportSuccessTimerTask.cancel();
                                    _reportSuccessTimerTask = null;
                                    _reportSuccessTimer=null;
                                }
                                _reportSuccessTimer = new Timer();
                                // Resends the secure success report on the timer thread after 200
                                // ms; the state is still ReportSuccess, so the next
                                // acknowledgement reschedules it.
                                _reportSuccessTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "290205<SessionTag4>00");
                                        byte[] send = concatArrays(new byte[]{}, new byte[]{0x29, 0x02, 0x05}, _sessionTag4, new byte[]{0});
                                        _uemReaderInterface.Reader.directIOReader(send);
                                    }
                                };

                                _reportSuccessTimer.schedule(_reportSuccessTimerTask, 200);
                            }
                        }
                        else {
                            Log.d(TAG, "Not error uemReaderInterface");
                            // A failed acknowledgement ends the loop and marks the reader used.
                            _uemReaderInterface.Bluetooth.disconnect(true);
                            addCurrentReaderToActivatedReaders();
                            setCurrentAction(BLE_SERVICE_STATES.Idle);
                        }
                        break;
                }
            }

            @Override
            public void onBluetoothTimeout() {
                Log.d(TAG, "onBluetoothTimeout");
                // A timeout drops the exchange but, unlike a failed connection, keeps the manual
                // flag.
                _uemReaderInterface.Bluetooth.disconnect(true);
                setCurrentAction(BLE_SERVICE_STATES.Idle);
            }
        };
        // Callbacks are installed before discovery starts so the first advertisement already has a
        // handler.
        _uemReaderInterface.Bluetooth.setCallbacks(_uemReaderCallbacks);
        _uemReaderInterface.Bluetooth.startDiscovery(true);

        // From Android 8.0 a notification needs a channel; IMPORTANCE_NONE with PRIORITY_MIN keeps
        // it as unobtrusive as the platform allows for a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ru.ixleria.virtualcardlib";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "IxleRia Virtual Card Background Service",
                    NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            // Foreground status keeps scanning running while the app is in the background.
            startForeground(2, notification);
        }
        else {
            Notification notification = new Notification();
            startForeground(1, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the null check
        // at the top keeps repeated starts from initialising twice.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed by user.");
        // State is reset first so a reply delivered during teardown is ignored, then the interface
        // is released and the fields nulled so late callbacks return early.
        setCurrentAction(BLE_SERVICE_STATES.Idle);
        if(_uemReaderInterface!=null) {
            _uemReaderInterface.uninitialize();
        }
        _uemReaderCallbacks = null;
        _uemReaderInterface = null;
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, which happens if the service is destroyed before onStartCommand ran.
            unregisterReceiver(_broadcastReceiverBluetoothStateChange);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Сформировать кодовую последовательность из имени и серийного номера и запустить автоматическую активацию
     *
     * @param serialNumberHex значение сирийного номера считывателя
     * @param bleName имя bluetooth считывателя
     * @return возвращает true, если активация запущена или автоактивация запрещена настройками.
     */
    private boolean tryAutoactivate(String serialNumberHex, String bleName) {
        // The code sequence combines name and serial in the form the stored readers are matched
        // against.
        String readerCodeSequence = UemReader.formatCodeSequence(bleName, serialNumberHex);
        Log.d(TAG, "tryAutoactivate " + readerCodeSequence);

        if (_uemReaderInterface == null) return false;

        // In automatic mode with autoactivation disabled the connection is closed and true is
        // returned even though nothing was activated.
        if (!getManualActivate() && !(_uemWorkspace.getSettings().loadAutoactivation())) { // automatically detected halt / Autoactivation prohibited by settings
            if (_uemReaderInterface.isConnected()) {
                _uemReaderInterface.Bluetooth.disconnect(true);
            }
            setCurrentAction(BLE_SERVICE_STATES.Idle);

            return true;
        }

        // determine the card which we will try to activate
        // determining is based on matching the reader code sequence
        // if several readers are matched we try to find a pair satisfying the autoactivation and RSSI requirements

        // search by the code sequence (via pair) when the autoselect option is present
        // searching is conducted according to the stored data of cards and readers
        // result: the first card found
        setCurrentCard(null);
        // failedDueToRssi records that some candidate was rejected only for weak signal;
        // uncertainCardUUID concatenates every rejected card UUID and is later searched with
        // contains.
        boolean failedDueToRssi = false;
        String uncertainCardUUID = "";
        if (!getManualActivate() && _uemWorkspace.getSettings().loadAutoselection()) {

            // First pass goes through reader pairs: a card is taken only if the card allows
            // autoactivation, the pair allows it, and the current RSSI reaches both the card and
            // the pair minimum.
            ArrayList<UemReader> readers = _uemWorkspace.getReaders().findByMatchingCodeSequence(readerCodeSequence);
            for (UemReader reader : readers) {
                for (UemReaderPair pair : _uemWorkspace.getReaderPairs().findAllWithReader(reader)) {
                    String cardUUID = pair.loadVCuuid();
                    UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
                    if (!card.loadAutoActivate()) { // automatically detected halt / Autoactivation on card prohibited by settings
                        uncertainCardUUID += cardUUID;
                        continue;
                    }
                    if (!pair.loadAutoActivate()) { // automatically detected halt / Autoactivation on reader prohibited by settings
                        uncertainCardUUID += cardUUID;
                        continue;
                    }
                    // Example: current RSSI -70 with card minimum -75 passes, but a pair minimum
                    // of -65 then rejects the card and sets failedDueToRssi.
                    if (_currentReaderRSSI < card.loadRSSI()) {
                        uncertainCardUUID += cardUUID;
                        failedDueToRssi = true;
                        continue;
                    }
                    if (_currentReaderRSSI < pair.loadRSSI()) {
                        uncertainCardUUID += cardUUID;
                        failedDueToRssi = true;
                        continue;
                    }
                    setCurrentCard(card);

                    break;
                }
                // Stops the outer loop as soon as a pair produced a card, so the first match wins.
                if (getCurrentCard() != null)
                    break;
            }

            // search via the infrastructure of the reader when the autoselect option is present
            // searching is conducted according to the stored infrastructure links
            // result: the first card found

            if ((getCurrentCard() == null) && (_currentReaderInfrastructureID4 != null)) {

                UemInfrastructure infrastructure = _uemWorkspace.getInfrastructures().findByID(_currentReaderInfrastructureID4);
                if (infrastructure != null) {
                    for (UemInfrastructureLink link : _uemWorkspace.getInfrastructureLinks().findAllWithInfrastructure(infrastructure)) {
                        String cardUUID = link.loadVCuuid();
                        UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
                        if (!card.loadAutoActivate()) { // automatically detected halt / Autoactivation on card prohibited by settings
                            uncertainCardUUID += cardUUID;
                            continue;
                        }
                        if (!link.loadAutoactivate()) { // automatically detected halt / Autoactivation on link prohibited by settings
                            uncertainCardUUID += cardUUID;
                            continue;
                        }
                        if (_currentReaderRSSI < card.loadRSSI()) {
                            uncertainCardUUID += cardUUID;
                            failedDueToRssi = true;
                            continue;
                        }
                        if (_currentReaderRSSI < link.loadRSSI()) {
                            uncertainCardUUID += cardUUID;
                            failedDueToRssi = true;
                            continue;
                        }
                        setCurrentCard(card);
                        break;
                    }
                }
            }

        }

        // A card rejected only for signal strength blocks the fallback below, so a weak reader
        // never activates the preselected card instead.
        if (getCurrentCard() == null && failedDueToRssi) {
            _uemReaderInterface.Bluetooth.disconnect(true);
            setCurrentAction(BLE_SERVICE_STATES.Idle);
            return false;
        }

        // Fallback to the card chosen in settings: manual mode takes it as is, while automatic
        // mode still requires its autoactivation flag, enough RSSI, and that it was not rejected
        // in either pass.
        if (getCurrentCard() == null) {
            // Алгоритм автовыбора карты по считывателю выдал неудачу, пробуем выбранную текущую карту
            String preselectedCardUUID = _uemWorkspace.getSettings().loadCurrentCardUUID();
            // Определяем включена ли автоактивация
            UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(preselectedCardUUID);
            if (getManualActivate()) {
                setCurrentCard(card);
            } else if (card != null) {
                boolean f_autoactivate = card.loadAutoActivate();
                int RSSI_minimum = card.loadRSSI();
                if (f_autoactivate && _currentReaderRSSI >= RSSI_minimum && !uncertainCardUUID.contains(preselectedCardUUID)) {
                    setCurrentCard(card);
                }

            }
        }

        // The RSSI is recorded for the deactivation threshold before any request is sent.
        if (getCurrentCard() != null && !getCurrentCard().getUUID().isEmpty()) {
            _currentReaderActivatedRSSI = _currentReaderRSSI;
            // communication must be established with the reader
            if (_address1 == 0) {
                if (_uemReaderInterface.isConnected()) {
                    sendActivateOpenUID();
                } else {
                    connectInitialExchange();
                }

            } else {
                if (_uemReaderInterface.isConnected()) {
                    sendActivateSecureUID();
                } else {
                    connectInitialExchange();
                }
            }
            return true;
        } else {
            // No card found: the connection is closed and the service returns to Idle.
            _uemReaderInterface.Bluetooth.disconnect(true);
            setCurrentAction(BLE_SERVICE_STATES.Idle);
            return false;
        }

    }

    /**
     * Проверить, продолжается ли работа с данной картой и считывателем, определяемыми предыдущей активацией.
     */

    private boolean stillInRange() {
        // Manual mode always counts as in range; otherwise autoactivation must be enabled, and the
        // current card must still be reachable through a pair, a link or the preselected card with
        // enough RSSI.
        if((_uemWorkspace.getSettings().loadAutoactivation()) ||(getManualActivate())) {
            if (getManualActivate())
                return true;
            String readerCodeSequence = UemReader.formatCodeSequence(_currentReaderBleName, _currentReaderSerial);
            if (_uemWorkspace.getSettings().loadAutoselection()) {

                ArrayList<UemReader> readers = _uemWorkspace.getReaders().findByMatchingCodeSequence(readerCodeSequence);
                for (UemReader reader : readers) {
                    // findFirstWithReader receives the current RSSI, and only a pair that allows
                    // autoactivation and belongs to the current card is considered.
                    UemReaderPair pair = _uemWorkspace.getReaderPairs().findFirstWithReader(reader, _currentReaderRSSI);
                    if ((pair != null) && ((pair.loadAutoActivate()))) {
                        String cardUUID = pair.loadVCuuid();
                        if (!cardUUID.equals(getCurrentCard().getUUID()))
                            continue;
                        UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
                        int RSSI_minimum = card.loadRSSI();
                        if (_currentReaderRSSI >= RSSI_minimum)
                            return true;
                    }
                }
                // from infrastructure links
                UemInfrastructure infrastructure = _uemWorkspace.getInfrastructures()
                        .findByID(_currentReaderInfrastructureID4);
                UemInfrastructureLink link = _uemWorkspace.getInfrastructureLinks()
                        .findFirstWithInfrastructure(infrastructure,
                                _currentReaderRSSI);
                if ((link != null) && ((link.loadAutoactivate()))) {
                    String cardUUID = link.loadVCuuid();
                    if (cardUUID.equals(getCurrentCard().getUUID())) {
                        UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
                        int RSSI_minimum = card.loadRSSI();
                        if (_currentReaderRSSI >= RSSI_minimum)
                            return true;
                    }
                }
            }

            // from the preselected current card
            String cardUUID = _uemWorkspace.getSettings().loadCurrentCardUUID();
            // Last chance: the preselected card must be the current one and the RSSI must reach
            // its minimum.
            if (!cardUUID.equals(getCurrentCard().getUUID()))
                return false;

            UemVirtualCard card = _uemWorkspace.getVirtualCards().findByUUID(cardUUID);
            int RSSI_minimum = card.loadRSSI();
            if (_currentReaderRSSI >= RSSI_minimum)
                return true;
        }
        return false;
    }

    /**
     * Функция проверки считывателя.
     */
    private boolean startTest() {
        // The request is sent and TestReader_Beep set; the first reply to it disconnects and
        // returns to Idle.
        byte[] send = concatArrays(
                new byte[]{},
                new byte[]{
                }
        );

        _uemReaderInterface.Reader.directIOReader(send);

        setCurrentAction(BLE_SERVICE_STATES.TestReader_Beep);

        return true;
    }

    /**
     * Установка соединения с bluetooth считывателем по адресу
     */
    private void connectInitialExchange() {

        Log.d(TAG, "connectInitialExchange");
        if (_uemReaderInterface == null) return;

        // The state moves only when connect accepts the request; onBluetoothReaderConnected then
        // sends the initial exchange, and a refused connect leaves the state untouched.
        if (_uemReaderInterface.Bluetooth.connect(this.getCurrentReaderAddress(), (!_manualActivate))) {
            setCurrentAction(BLE_SERVICE_STATES.ActivateReader_InitialExchange_ProtocolExchange);
        }
    }

    /**
    Посылаем на bluetooth считыватель запрос начального обмена
     */
    private boolean sendInitialExchange() {
        Log.d(TAG, "sendInitialExchange");
        if (_uemReaderInterface == null) return false;
        // The reply to this request is handled in the InitialExchange case of onBluetoothResponse.
        byte[] send = concatArrays(
                new byte[]{},
                new byte[]{
                }
        );

        _uemReaderInterface.Reader.directIOReader(send);

        setCurrentAction(BLE_SERVICE_STATES.ActivateReader_InitialExchange_ProtocolExchange);
        // Clearing the serial makes discovery's update branch wait until this reply has been
        // parsed before autoactivating.
        _currentReaderSerial = "";
        return true;
    }

    /**
     * Запрос активации открытого UID
     */
    private boolean sendActivateOpenUID(){
        Log.d(TAG, "sendActivateOpenUID");
        // The card key derived here also keys the request MAC, so the reader must derive the same
        // UID to verify it.
        byte[] uid10 = this.getCurrentCard().getUID10(_currentInstallationUUID);
        byte[] uidKEY16 = Arrays.copyOfRange(sha256(uid10), 0, 16);
        // A fresh phone random per request; the reply MAC check and the stored encrypted value are
        // tied to it.
        _RndSR16 = getRandomBytes(16);
        byte[] send;

        String strNumber_enc = this.getCurrentCard().loadOpenUID10EncR16();
        // With no stored encrypted value the UID is sent via key agreement; once a reply has
        // stored encR16, the stored value is sent instead.
        if(strNumber_enc.isEmpty())
        {
            Log.d(TAG, "");
            // An ephemeral Curve25519 key pair is generated per request, and its shared secret
            // with KEY_PUB_R_32 is hashed with SHA-256; bytes 13..28 of that hash form the 16-byte
            // key D.
            byte[] private_KEY_R_32 = ECDHCurve25519.generate_secret_key(new SecureRandom());
            byte[] PUB_SR = ECDHCurve25519.generate_public_key(private_KEY_R_32);
            byte[] D = Arrays.copyOfRange(sha256(ECDHCurve25519.generate_shared_secret(private_KEY_R_32, KEY_PUB_R_32)), 13, 29);

            byte[] rnd4 = getRandomBytes(4);
            // A CRC16 over the UID and four random bytes is appended before encrypting with D and
            // _RndSR16.
            byte[] uid_crc = crc16(concatArrays(uid10, new byte[]{}, rnd4));
            byte[] enc16 = encryptAES(concatArrays(uid10, rnd4, uid_crc), D, _RndSR16);
            // Layout: session tag, ephemeral public key, encrypted block, phone random, then the
            // MAC over SHA-256 of the reader random followed by all of that.
            send = concatArrays(new byte[]{}, _sessionTag4, PUB_SR, enc16, _RndSR16);
            byte[] mac16 = diversifyDirectKey(Arrays.copyOfRange(sha256(concatArrays(_RndRS16, new byte[]{}, send)), 0, 16), uidKEY16);
            send = concatArrays(send, new byte[]{}, mac16);
        }
        else
         {
            Log.d(TAG, "");
            byte[] enc16 = hexStringToByteArray(strNumber_enc);
            // Layout: session tag, stored encrypted value, phone random, then a MAC built the same
            // way as in the first branch.
            send = concatArrays(new byte[]{}, _sessionTag4, enc16, _RndSR16);
            byte[] mac16 = diversifyDirectKey(Arrays.copyOfRange(sha256(concatArrays(_RndRS16, new byte[]{}, send)), 0, 16), uidKEY16);
            send = concatArrays(send, new byte[]{}, mac16);
         }

        _uemReaderInterface.Reader.directIOReader(send);
        setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateOpenUID_ExchangeOpenUID);
        return true;
    }

    /**
     *  Подключение к считывателю для обмена защищённым UID.
     */
    private void connectActivateSecureUID() {
        Log.d(TAG, "connectActivateSecureUID");
        // Uses the interface's own connect method; the state is set only when connect accepts, so
        // onBluetoothReaderConnected then sends the secure request.
        if (_uemReaderInterface.connect(this.getCurrentReaderAddress())) {
            setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateSecureUID_ExchangeSecureUID);
        }
    }

    /**
     * Запрос активации защищённого UID
     */
    private boolean sendActivateSecureUID() {
        Log.d(TAG, "sendActivateSecureUID");
        byte[] send;

        String strUID16 = this.getCurrentCard().loadSecureUID10Enc16(_address1);
        String strK16secure = this.getCurrentCard().loadKsecure16(_address1);
        byte[] uidENC16 = new byte[16];
        Arrays.fill(uidENC16, (byte) 0);
        byte[] K16 = new byte[16];
        Arrays.fill(K16, (byte) 0);

        // Stored values replace the defaults only when both the encrypted UID and the key exist
        // for this address.
        if(!strUID16.isEmpty() && !strK16secure.isEmpty()) {
            uidENC16 = hexStringToByteArray(strUID16);
            K16 = hexStringToByteArray(strK16secure);
        }

        _RndSR16 = getRandomBytes(16);
        // Layout: session tag, encrypted UID, fresh phone random, then a 16-byte MAC from SHA-256
        // over the reader random and those bytes, diversified with K16.
        send = concatArrays(new byte[]{}, _sessionTag4, uidENC16, _RndSR16);
        byte[] mac16 = diversifyDirectKey(Arrays.copyOfRange(sha256(concatArrays(_RndRS16, new byte[]{}, send)), 0, 16), K16);
        send = concatArrays(send, new byte[]{}, mac16);

        _uemReaderInterface.Reader.directIOReader(send);
        setCurrentAction(BLE_SERVICE_STATES.ActivateReader_ActivateSecureUID_ExchangeSecureUID);
        return true;
    }

    /**
     * Summary: Manages Bluetooth state changes.
     *          Restarts discovery when Bluetooth turns on and stops it when Bluetooth is turning off.
     */
    private final BroadcastReceiver _broadcastReceiverBluetoothStateChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only adapter state changes are handled; discovery is stopped while the adapter turns
            // off and started fresh once it is on again.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth is OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth is turning OFF");
                        _uemReaderInterface.Bluetooth.stopDiscovery();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth is ON");
                        // Discovery is stopped before restarting so only one discovery runs after
                        // the adapter comes back.
                        _uemReaderInterface.Bluetooth.stopDiscovery();
                        _uemReaderInterface.Bluetooth.startDiscovery(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth is turning ON");
                        break;
                }
            }
        }

    };
    /**
     * Bound clients call getService to get this running instance and use its public methods
     * directly.
     */
    public class ServiceBinder extends Binder {
        public UemBleService getService() {
            return UemBleService.this;
        }
    }
}
