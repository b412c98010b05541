/*
 * Stand-in for the phone (the Android host) under Robolectric: it plays the system's part and
 * nothing of the app's. The hardware is there and on, the user has granted the permissions,
 * UemBleService is created, started (each start delivered) and bound the way Android does it when
 * the app asks, and a running camera hands a QR code to the app's barcode detector.
 */
package ru.ixleria.virtualcard.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;

import ru.ixleria.virtualcard.SettingsActivity;
import ru.ixleria.virtualcard.SplashActivity;
import ru.ixleria.virtualcardlib.UemBleService;

public class Phone {

    private static Phone _previous; // the process of the previous run, ended when a new one starts

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<SplashActivity> _splashScreens = new ArrayList<>();
    private final ComponentName _bleComponent = new ComponentName(app, UemBleService.class);
    private ServiceController<UemBleService> _bleService;
    private boolean _bleServiceStarted = false;
    private final Set<SurfaceView> _surfaces = new HashSet<>(); // preview surfaces that exist

    public Phone() {
        if (_previous != null) _previous.end();
        _previous = this;
        SplashActivity._instance = null; // a new app process
        SettingsActivity._instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        createBleService();
    }

    /* The app process ends: the threads it left running end with it. */
    private void end() {
        try {
            Field timer = SplashActivity.class.getDeclaredField("_uiUpdateTimer");
            timer.setAccessible(true);
            for (SplashActivity splash : _splashScreens) {
                if (timer.get(splash) != null) ((Timer) timer.get(splash)).cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The old process gets onDestroy here, unlike Android, which kills a process without
        // calling it.
        if (_bleServiceStarted) _bleService.destroy();
    }

    /* The user taps the app's icon: the launcher activity comes up. */
    public ActivityController<SplashActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        _splashScreens.add(splash.get());
        idle();
        return splash;
    }

    /* The service exists for a bind before any start, as with BIND_AUTO_CREATE. */
    private void createBleService() {
        _bleService = Robolectric.buildService(UemBleService.class).create();
        _bleServiceStarted = false;
        shadowOf(app).setComponentNameAndServiceForBindService(_bleComponent, _bleService.get().onBind(null));
    }

    public UemBleService bleService() {
        return _bleService.get();
    }

    /* Starts or stops UemBleService when the app asked for it, then runs the main looper. */
    public void idle() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (_bleComponent.equals(intent.getComponent())) {
                // Every start passes flags 0 and start ID 1, unlike Android, where each new start
                // of a running service gets a higher start ID.
                _bleService.withIntent(intent).startCommand(0, 1);
                _bleServiceStarted = true;
                setRunning(true);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (_bleComponent.equals(intent.getComponent()) && _bleServiceStarted) {
                // Any stop destroys the service even while the app is bound to it, unlike Android,
                // which keeps a service bound with BIND_AUTO_CREATE until the last unbind.
                _bleService.destroy();
                setRunning(false);
                createBleService();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = _bleComponent;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(running ? Collections.singletonList(info) : new ArrayList<>());
    }

    /* Lets the app run for the given time: its own timers tick, the phone answers. */
    public void run(long millis, Runnable eachSecond) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long nextSecond = 0;
        while (System.currentTimeMillis() < end) {
            if (eachSecond != null && System.currentTimeMillis() >= nextSecond) {
                eachSecond.run();
                nextSecond = System.currentTimeMillis() + 1000;
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /* The camera sees a QR code: when the fragment's camera runs, its barcode detector hands it on to its processor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void showQr(Fragment fragment, String text) throws Exception {
        setSurfaces(fragment.getView(), true); // the screen has shown its preview by now
        Object cameraSource = fieldOfType(fragment, CameraSource.class);
        if (cameraSource == null || fieldOfType(cameraSource, Camera.class) == null) return; // not seen
        Barcode barcode = new Barcode();
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        Detector detector = (Detector) fieldOfType(fragment, Detector.class);
        Detector.Processor processor = (Detector.Processor) fieldOfType(detector, Detector.Processor.class);
        if (processor == null) return; // the detector was released
        // Detections reach the processor directly with default frame metadata, and no camera frame
        // passes through the detector, unlike on a device.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        idle();
    }

    /* The user goes Home and back: the screen stops and its surfaces go, then it comes back and they are made again. */
    public void leaveAndReturn(ActivityController<?> screen) {
        screen.pause().stop();
        setSurfaces(screen.get().getWindow().getDecorView(), false);
        screen.restart().resume();
        setSurfaces(screen.get().getWindow().getDecorView(), true);
        idle();
    }

    private void setSurfaces(View view, boolean exist) {
        if (view instanceof SurfaceView && (exist ? _surfaces.add((SurfaceView) view) : _surfaces.remove(view))) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                if (exist) callback.surfaceCreated(holder);
                else callback.surfaceDestroyed(holder);
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setSurfaces(((ViewGroup) view).getChildAt(i), exist);
    }

    private static Object fieldOfType(Object owner, Class<?> type) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return field.get(owner);
                }
        throw new NoSuchFieldException(type.getName());
    }

    /* Brings up the activity that the given one started, as the launcher of a phone does. */
    public <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new IllegalStateException("not started: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
