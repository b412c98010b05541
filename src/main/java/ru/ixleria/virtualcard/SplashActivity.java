/*
 * Shows a screen where the user picks a virtual card from a spinner and a nearby reader from a
 * list, then asks a bound BLE service to activate that card on that reader. onCreate makes sure at
 * least one card exists, may prompt for NFC and Bluetooth, and builds the views. onStart binds the
 * service when Bluetooth use is enabled and starts a one-second timer whose runnable, on the UI
 * thread, rebuilds the reader lists from the service's active readers and restyles the activate
 * button. onStop unbinds and cancels the timer. A click or long click on the activate button
 * passes the selected card UUID and reader address to the service.
 */
package ru.ixleria.virtualcard;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.ixleria.virtualcardlib.UemActiveReader;
import ru.ixleria.virtualcardlib.UemBleService;
import ru.ixleria.virtualcardlib.UemReader;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;
import ru.ixleria.virtualcardlib.UemWorkspace;

/**
 * Listens for spinner selection, for the service's active-reader update callback and for a long
 * click on the activate button.
 */
public class SplashActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener,
        UemBleService.ActiveReadersUpdatedCallBack,
        View.OnLongClickListener {
    /**
     * Set in onCreate; the service connection registers it as the reader callback, and the timer
     * thread uses it to reach runOnUiThread.
     */
    public static SplashActivity _instance; // TODO: weak
    /**
     * Static, so it is shared by every instance of this activity; onCreate initialises it before
     * anything reads cards or settings.
     */
    static UemWorkspace _uemWorkspace = new UemWorkspace();
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind, so it stays null while a bind
     * is still pending.
     */
    UemBleService _uemBLEservice;

    private ServiceConnection _uemBleServiceConnection;
    final public static int RequestPermissionCode = 1;
    public ArrayList<String> _cardNames = new ArrayList<String>();
    public ArrayAdapter<String> _cardNamesAdapter = null;
    public Spinner _spinnerCards = null;
    /**
     * _readerTitles and _readerAddresses are filled together by the timer runnable, so index i of
     * each refers to the same reader.
     */
    public ArrayList<String> _readerAddresses = new ArrayList<String>();
    public ArrayList<String> _readerTitles = new ArrayList<String>();
    /**
     * Keyed by title, so two readers that show the same title share one entry, and the last put
     * wins.
     */
    public Map<String, Integer> _readerTitleRssiMap = new HashMap<String, Integer>();
    Button _btnActivate = null;
    CheckBox _chkSendOpenId = null;

    /**
     * Built over the same title list and RSSI map objects that the timer runnable clears and
     * refills in place before calling notifyDataSetChanged.
     */
    public ReadersRecyclerViewAdapter _readerTitlesAdapter;
    Intent _uemBleServiceIntent = null;
    /**
     * True from the bindService call, not from connection, until unbind or disconnect.
     */
    boolean _uemBLEserviceBound = false;

    /**
     * Non-null only between onStart and onStop; the runnable checks it to skip ticks posted after
     * cancellation.
     */
    Timer _uiUpdateTimer = null;
    TimerTask _uiUpdateTimerTask = null;
    /**
     * Created once and kept across stop and start cycles; it reads fields rather than captured
     * locals, so it always sees the current service and views.
     */
    Runnable _updateTimerTaskRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _uemWorkspace.init(this);

        // Guarantees at least one card, so the spinner is never empty; saveName persists the
        // default name taken from resources.
        if( _uemWorkspace.getVirtualCards().getCount() == 0){
            // Create default card
            String defCardName = getString(R.string.default_card);
            UemVirtualCard card = _uemWorkspace.getVirtualCards().createVirtualCard();
            card.setName(defCardName);
            card.saveName();
        }

        _instance = this;

        // The NFC and Bluetooth prompts use SettingsActivity._instance as the dialog context, so
        // no prompt appears from here while it is null.
        if(_uemWorkspace.getSettings().loadUseNFC()) {
            if(SettingsActivity._instance != null) //TODO: not good. We should have use any context we nave
                requestEnableNFC(SettingsActivity._instance);
        }

        if(_uemWorkspace.getSettings().loadUseBluetooth()) {
            if(SettingsActivity._instance != null) //TODO: not good. We should have use any context we nave
                requestEnableBluetooth(SettingsActivity._instance);
        }

        // Set to full screen
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Assigning rather than OR-ing replaces every existing window flag with FLAG_FULLSCREEN
        // alone; this runs before super.onCreate and setContentView.
        attrs.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The list field is replaced before the adapter below is built, so the adapter wraps the
        // workspace's list. The reader titles start as the saved readers' titles until the first
        // timer tick.
        _cardNames = _uemWorkspace.getVirtualCards().getNamesList();
        _readerTitles = _uemWorkspace.getReaders().loadTitlesList();

        _spinnerCards = findViewById(R.id.spinner_card);
        _spinnerCards.setOnItemSelectedListener(this);
        _cardNamesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,  _cardNames);
        _cardNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerCards.setAdapter(_cardNamesAdapter);
        _btnActivate = findViewById(R.id.button_activate);
        // A long press goes through onLongClick to onActivate(true).
        _btnActivate.setOnLongClickListener(this);

        // Restores the last chosen card by looking up the saved UUID's index among the cards.
        String strUuid = _uemWorkspace.getSettings().loadCurrentCardUUID();
        int selCardIndex = _uemWorkspace.getVirtualCards().getIndexByUUID(strUuid);
        _spinnerCards.setSelection(selCardIndex);

        RecyclerView recyclerView = findViewById(R.id.readers_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        _readerTitlesAdapter = new ReadersRecyclerViewAdapter(this, _readerTitles, _readerTitleRssiMap);
        recyclerView.setAdapter(_readerTitlesAdapter);

        _chkSendOpenId = findViewById(R.id.check_send_openid_once);
    }

    /**
     * Returns false when BLE is unsupported, after an info dialog, or when the context is
     * finishing. Returns true when Bluetooth is already on, or after showing a prompt whose OK
     * button opens the system Bluetooth settings. Failures to show a dialog are swallowed.
     */
    public boolean requestEnableBluetooth(Context context)
    {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d("TEST", "BLE IS *NOT* SUPPORTED\n");
            if(((Activity)context).isFinishing()) {
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.ble_not_supported));
            builder.setTitle(getString(R.string.logo_title));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(true);
            try {
                AlertDialog dialog = builder.create();
                dialog.show();
            }catch(Exception ex)
            {

            }

            return false;
        } else {
            Log.d("TEST", "BLE SUPPORTED\n");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean isbluetoothON = bluetoothAdapter.isEnabled();
            if (isbluetoothON) return true;
            if(((Activity)context).isFinishing()) {
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.ble_activation));
            builder.setMessage(getString(R.string.ble_requrired));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intent);
                        }
                    });
            builder.setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            try {
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception ex) {
            }
            // True here means the prompt was shown, not that Bluetooth is now on.
            return  true;
        }
    }

    /**
     * Checks for host card emulation. Returns true when NFC is already enabled or a prompt to open
     * the NFC settings was shown, and false after telling the user that HCE is unavailable.
     */
    public boolean requestEnableNFC(Context context)
    {

        if(getPackageManager().hasSystemFeature( PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            Log.d("TEST", "NFC HCE IS AVAILABLE\n");
            NfcAdapter nAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nAdapter.isEnabled()) return true;
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setTitle(getString(R.string.nfc_activation));
            builder2.setMessage(getString(R.string.nfc_requrired));
            builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivity(intent);
                        }
                    }
            );
            builder2.setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog alert = builder2.create();
            alert.show();
        }else {
            Log.d("TEST", "NFC HCE IS *NOT* AVAILABLE\n");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.hce_not_supported));
            builder.setTitle(getString(R.string.logo_title));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
        return  true;
    }

    /**
     * Matches the class name against the running services. Since Android 8 this list contains only
     * the app's own services, which is enough for UemBleService.
     */
    private boolean isServiceRunning( final Class<?> serviceClass ) {
        final ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * A new connection object is created for each bind. On connect, the binder is cast to the
     * service's local binder type and _instance is registered for active-reader updates.
     */
    private ServiceConnection createUemBleServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                _uemBLEservice = null;
                _uemBLEserviceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                UemBleService.ServiceBinder sBinder = (UemBleService.ServiceBinder) binder;
                _uemBLEservice = sBinder.getService();
                _uemBLEservice.setActiveReadersUpdateNotificationCallback(_instance);
                _uemBLEserviceBound = true;
            }
        };
    }

    @Override
    public void onDestroy() {
        // onStop has usually unbound already, so the bound flag is false and this call changes
        // nothing.
        super.onDestroy();
        unbindUemBleService();
    }

    /**
     * Returns false when permissions are missing, which also starts an asynchronous permission
     * request. Otherwise it creates the intent lazily and starts the service, as a foreground
     * service on Android 8 and later, only if it is not already running. Starting it means it can
     * outlive the binding until stopUemBleService.
     */
    public boolean startUemBleService()
    {
        if(!checkBlePermissions())
            return  false;

        if(_uemBleServiceIntent == null)
            _uemBleServiceIntent = new Intent(this, UemBleService.class);
        if(!isServiceRunning(UemBleService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(_uemBleServiceIntent);
            else
                startService(_uemBleServiceIntent);
        }

        return true;
    }

    /**
     * Returns true on every path, so callers check _uemBLEservice for null to learn whether the
     * connection is up. If the start failed for permissions on the first call, the intent is still
     * null and no bind happens.
     */
    public boolean bindUemBleService(){
        startUemBleService();

        if(!_uemBLEserviceBound) {
            if(_uemBleServiceIntent != null) {
                if(_uemBLEservice == null) {
                    try {
                        // Releases any earlier connection object first. Any exception, such as
                        // when none is registered yet, is ignored.
                        unbindService(_uemBleServiceConnection);
                    } catch (Exception ex) {
                    }
                    _uemBleServiceConnection = createUemBleServiceConnection();
                    bindService(_uemBleServiceIntent, _uemBleServiceConnection, Context.BIND_AUTO_CREATE);
                    // Set at once so that later timer ticks do not bind again while this bind is
                    // still pending.
                    _uemBLEserviceBound = true;
                }// if _uemBLEservice == null
            }
        }

        return true;
    }

    /**
     * Returns false without unbinding when the service is not running. The callback is cleared
     * before unbinding so the service stops calling into this activity.
     */
    public boolean unbindUemBleService(){
        if(!isServiceRunning(UemBleService.class))
            return false;
        if(_uemBLEserviceBound) {
            if(_uemBleServiceConnection != null) {
                // A bind that is still pending is released too.
                if(_uemBLEservice != null) {
                    _uemBLEservice.setActiveReadersUpdateNotificationCallback(null);
                }
                unbindService(_uemBleServiceConnection);
                _uemBLEserviceBound = false;
                _uemBLEservice = null;
            }
        }
        return true;
    }

    /**
     * Only stops the service when the unbind step saw it running. Dropping the intent makes the
     * next start build a new one.
     */
    public boolean stopUemBleService(){
        if(!unbindUemBleService())
            return false;

        if(_uemBleServiceIntent != null){
            stopService(_uemBleServiceIntent);
            _uemBleServiceIntent = null;
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds on every start when the Bluetooth setting is on, because onStop released the
        // binding.
        if(_uemWorkspace.getSettings().loadUseBluetooth()) {
            bindUemBleService();
        }

        if(_updateTimerTaskRunnable == null){
            _updateTimerTaskRunnable = new Runnable() {
                @Override
                public void run() {
                    // Skips a tick that was queued on the UI thread before onStop cancelled the
                    // timer.
                    if(_uiUpdateTimer == null)
                        return;

                    //Auto-save settings
                    if(_chkSendOpenId.isChecked() != _uemWorkspace.getSettings().loadSendOpenId())
                        _uemWorkspace.getSettings().saveSendOpenId(_chkSendOpenId.isChecked());

                    //Auto-reset button style
                    _btnActivate.setText(R.string.activate);
                    // The text and colour are reset on each tick and then recomputed below.
                    // Enabled state is not reset here.
                    _btnActivate.setBackgroundColor(Color.parseColor("#888888"));

                    //Only if active readers
                    if(_readerTitles.size() > 0) {
                        _readerTitles.clear();
                        _readerTitleRssiMap.clear();
                        _readerAddresses.clear();
                        _readerTitlesAdapter.notifyDataSetChanged();
                    }

                    if(!_uemWorkspace.getSettings().loadUseBluetooth())
                        return;

                    if(!bindUemBleService())
                        return;

                    if(_uemBLEservice == null)
                        return;

                    // Prunes stale readers and reloads the saved readers so that titles follow
                    // edits made in the settings.
                    _uemBLEservice.removeInactiveReaders();
                    _uemWorkspace.getReaders().reloadList();

                    for(UemActiveReader active_reader : _uemBLEservice.getActiveReaders().getReaders()){
                        String address = active_reader.getAddress();
                        if(address == null) continue;
                        // Readers with a null address or an empty code sequence are skipped. A
                        // saved reader matching the sequence supplies its title; otherwise the
                        // title is formatted from the sequence alone.
                        String cs = UemReader.formatCodeSequence(active_reader.getBLEname(), active_reader.getSerial());
                        if(cs.isEmpty())continue;
                        ArrayList<UemReader> matches = _uemWorkspace.getReaders().findByMatchingCodeSequence(cs);
                        String title;
                        if(matches.isEmpty()) {
                            title = UemReader.formatTitle("", cs, "");
                        }else{
                            title = matches.get(0).loadTitle();
                        }
                        _readerTitles.add(title);
                        int rssiAvg = active_reader.getRSSIaverage();
                        _readerTitleRssiMap.put(title,rssiAvg);
                        // Added in the same iteration as the title, which keeps the two lists
                        // aligned for onActivate.
                        _readerAddresses.add(address);
                    }

                    _readerTitlesAdapter.notifyDataSetChanged();

                    // Example: idle with two readers gives an enabled teal "activate" button; idle
                    // with none leaves it grey; posting success reports gives teal "cancel"; any
                    // other state shows "processing" in grey.
                    if(_uemBLEservice.isIdle()){
                        if(!_readerTitles.isEmpty()){
                            _btnActivate.setEnabled(true);
                            _btnActivate.setBackgroundColor(Color.parseColor("#009688"));
                        }
                    }else if(_uemBLEservice.isPostingSuccessReports()){
                        _btnActivate.setBackgroundColor(Color.parseColor("#009688"));
                        _btnActivate.setText(R.string.cancel);
                        _btnActivate.setEnabled(true);
                    }else{
                        _btnActivate.setText(R.string.processing);
                    }

                }
            };
        }

        if (_uiUpdateTimer == null){
            _uiUpdateTimer = new Timer();
            _uiUpdateTimerTask = new TimerTask() {
                @Override
                public void run() {
                    //Timer runs in his own thread
                    //Need to run in UI thread
                    _instance.runOnUiThread( _updateTimerTaskRunnable);
                } //run
            }; //TimerTask
            // The first tick comes after one second and then every second. The TimerTask runs on
            // the timer's own thread, so it only posts the runnable.
            _uiUpdateTimer.scheduleAtFixedRate(_uiUpdateTimerTask, 1000L, 1000L);
        }//if timer not running
    } // OnStart

    @Override
    public void onStop() {
        // Unbinding in onStop releases the service while the activity is hidden, and the UI timer
        // stops. onStart binds again and starts a new timer.
        unbindUemBleService();
        if (_uiUpdateTimer != null) {
            _uiUpdateTimer.cancel();
            _uiUpdateTimer = null;
        }
        super.onStop();
    }

    @Override
    public void onBackPressed()  {
        super.onBackPressed();
    }

    /**
     * On Android 12 and later it also needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; below that, only
     * location. If any is missing, it requests the whole group with code 1001 and returns false,
     * and the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, 1001);
            }
        } else {
            if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 1001);
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays, so both loops below do nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check which request we're responding to
        if (requestCode == 1001) {
            // A refused permission is not asked for again from here, or the request would repeat
            // without end.
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED) return;
            for (int i=0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                // Each matching granted entry starts the service again. Example: on Android 12
                // with all four granted, fine and coarse location and scan match, giving three
                // start calls. The bind itself happens on the next timer tick through
                // bindUemBleService.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && permission.equals(Manifest.permission.BLUETOOTH_SCAN)) ||
                        permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        if(checkBlePermissions()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Uses a new intent rather than _uemBleServiceIntent, so that
                                // field stays as it was.
                                startForegroundService(new Intent(this, UemBleService.class));
                            } else {
                                startService(new Intent(this, UemBleService.class));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A selection without a view is ignored.
        if(view==null)
            return;
        TextView tv = (TextView) view;
        String curName = tv.getText().toString();
        // The card is found by its displayed name, so cards that share a name cannot be told apart
        // here.
        UemVirtualCard curVc = _uemWorkspace.getVirtualCards().findByName(curName);
        if(curVc!=null) {
            _uemWorkspace.getSettings().saveCurrentCardUUID(curVc.getUUID());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // With no selection, the default card UUID is stored instead.
        _uemWorkspace.getSettings().saveCurrentCardUUID(UemSettings.DEFAULT_CARD_UUID);
    }

    /**
     * Opens the settings screen.
     */
    public void onBtnSettings(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing unless Bluetooth use is on and the service is connected. If the service was
     * posting success reports, the press only stops them, which matches the button showing
     * "cancel".
     */
    private void onActivate(boolean longClick)
    {
        if(!_uemWorkspace.getSettings().loadUseBluetooth()) return;
        if(!bindUemBleService()) return;
        // The bound flag is set before the service connects, so the service may still be null
        if(!_uemBLEserviceBound || _uemBLEservice == null) return;
        if (_uemBLEservice.stopPostingSuccessReports()) return;
        if( _uemWorkspace.getVirtualCards().getCount() == 0) return;
        // The spinner position is used as the card index, so this relies on the names list being
        // in the same order as the card collection.
        UemVirtualCard vc = _uemWorkspace.getVirtualCards().getByIndex(_spinnerCards.getSelectedItemPosition());
        _uemBLEservice.setCurrentCardUUID(vc.getUUID());
        int selRdrPos = _readerTitlesAdapter.getSelectedPos();
        if(selRdrPos == -1){
            if(_readerTitlesAdapter.getItemCount() > 0)
                selRdrPos = 0;
            else
                return;
        }
        // selRdrPos indexes _readerAddresses, which relies on it staying aligned with the
        // adapter's titles. With no selection, the first listed reader is used. Until the first
        // timer tick the list shows the saved readers' titles, which have no addresses.
        if(selRdrPos >= _readerAddresses.size()) return;
        _uemBLEservice.setCurrentReaderAddress(_readerAddresses.get(selRdrPos));

        // The long-click flag is passed through unchanged.
        _uemBLEservice.startManualActivate(longClick);
    }

    public void onBtnActivate(View view)
    {
        onActivate(false);
    }

    @Override
    public boolean onLongClick(View view){
        onActivate(true);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onUemBleServiceActiveReadersUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _readerTitlesAdapter.notifyDataSetChanged();
            }
        });
    }
}
