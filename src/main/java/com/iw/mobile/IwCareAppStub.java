/*
 * Runs the Android activity that drives the app's lifecycle. onCreate registers native
 * implementations. onResume does one-time setup, creates the single AppMain and schedules run on
 * the Application's serial thread. onPause remembers the shown screen, onStop waits for
 * AppMain.stop to finish, and onDestroy schedules AppMain.destroy. Static fields keep the
 * activity, the AppMain and the first-run flag across activity re-creation within one process, and
 * LOCK guards the saved screen that lifecycle callbacks and run both use.
 */
package com.iw.mobile;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.KeyEvent;

import codescan.CodeScanner;
import filechooser.FileChooser;
import notification.NotificationHandler;
import app.push.CallbackProvider;
import push.PushReceiver;
import pushregistry.PushRegistry;
import scanner.Scanner;
import toast.Toast;
import webserver.WebServer;

import com.codename1.ext.codescan.NativeCodeScannerStub;
import com.codename1.ext.filechooser.FileChooserNativeStub;
import com.codename1.impl.android.CodenameOneActivity;
import com.codename1.impl.android.h_2;
import com.codename1.webserver.NativeWebServerStub;
import com.pmovil.toast.NativeToastStub;

import ui.Application;
import ui.Dialogs;
import ui.Screen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.littlemonkey.qrscanner.NativeScannerStub;

import services.ImplLoader;
import text.TextCodec;

/**
 * The main Activity of the application.
 */
public class IwCareAppStub extends com.codename1.impl.android.CodenameOneActivity {
    private static IwCareAppStub stubInstance;
    /**
     * Created once per process in onResume and kept when the activity is re-created.
     */
    private static AppMain appInstance;
    /**
     * Guards currentForm, which onPause and onResume write on the main thread while run holds the
     * same lock during a restore.
     */
    private static final Object LOCK = new Object();
    private Screen currentForm;
    
    /**
     * Static, so AppMain.init runs only on the first run call in a process, not once for each new
     * activity.
     */
    private static boolean firstTime = true;
    
    /** 
     * A reference to the app instance.
     * @return The main instance of the application
     */
    public static AppMain getAppInstance() {
        return appInstance;
    }

    /**
     * Get an instance of this main activity.
     * @return the activity instance
     */
    public static IwCareAppStub getInstance() {
        return stubInstance;
    }

    /**
     * Return true if the activity is running in the foreground.
     * @return true if running in the foreground
     */
    public static boolean isRunning() {
        return stubInstance != null && stubInstance.running;
    }
    
    /**
    * Encoded build key of the app.
    */
    public static final String BUILD_KEY = "ZGNiMWFkNzokOW04bCM7cyQkPixzJiQ1KCt/eCwoLxAZQ0Ec";

    /**
    * The package name of the app.
    */
    public static final String PACKAGE_NAME = "com.iw.mobile";

    /**
    * Encoded name of the user who built the app.
    */
    public static final String BUILT_BY_USER = "a213bWRhaHprSmJibmF4cWg8cHt4OHVq";

    /**
    * The usage license key.
    */
    public static final String LICENSE_KEY = "null";
    
    private boolean running;
    
    /**
     * Create the main activity
     */
    public IwCareAppStub() {
        // Each new activity overwrites the shared reference, so getInstance() and isRunning()
        // see the most recently constructed one until it is destroyed.
        stubInstance = this;
    }

    protected Object getApp() {
        return appInstance;
    }

    public String decodeValue(String value) {
        return TextCodec.decode(value);
    }

    public String getBase64EncodedPublicKey(){
        return decodeValue("null");
    }
    
    /**
     * Extra SKUs treated as consumable; it is empty here, so isConsumable returns whatever the
     * superclass decides.
     */
    String[] consumable = new String[0];

    public boolean isConsumable(String sku){
        boolean consumable = super.isConsumable(sku);
        List<String> arr = new ArrayList<String>();
        Collections.addAll(arr, this.consumable);

        return consumable || arr.contains(sku);
    }
    
    /**
     * onKeyDown event callback.
     */
    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds each native interface to its Android implementation.
     */
    public void onCreate(Bundle b) {
    	// Android calls onCreate before onResume, so these bindings exist before AppMain is
    	// created.
    	super.onCreate(b);
    	ImplLoader.register(CodeScanner.class, NativeCodeScannerStub.class);
		ImplLoader.register(FileChooser.class, FileChooserNativeStub.class);
		ImplLoader.register(WebServer.class, NativeWebServerStub.class);
        ImplLoader.register(Toast.class, NativeToastStub.class);
		ImplLoader.register(Scanner.class, NativeScannerStub.class);
        Application.getInstance().setProperty("IncludeGPlayServices", "true");        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy runs later on the Application's serial thread; onDestroy does not wait for it.
        Application.getInstance().callSerially(new Runnable() { 
            public void run() {
                IwCareAppStub.getAppInstance().destroy();
            } 
        });
        h_2.F8(this);
        running = false;
        // Clears the shared reference only if no newer activity has replaced it, so destroying an
        // old instance leaves the new one reachable.
        if (stubInstance == this) {
            stubInstance = null;
        }
    }   
    
    @Override
    protected void onPause() {
        super.onPause();
        synchronized(LOCK) {
            // Saved so the next onResume can hand this screen to run for a refresh instead of a
            // restart.
            currentForm = Application.getInstance().getCurrentForm();
        }
        running = false;
    }
    @Override
    protected void onResume() {
        running = true;
        super.onResume();
        // A resume that returns from a permission prompt only clears the flag; no setup, restart
        // or screen restore happens.
        if (isWaitingForPermissionResult()){
            setWaitingForPermissionResult(false);
        } else {        
            // Properties are set only before the Application is first initialised; later resumes
            // go straight to h_2.E8.
            if(!Application.isInitialized()) {
                h_2.E8(this);
                Application.getInstance().setProperty("build_key", decodeValue("ZGNiMWFkNzokOW04bCM7cyQkPixzJiQ1KCt/eCwoLxAZQ0Ec"));
                Application.getInstance().setProperty("package_name", "com.iw.mobile");
                Application.getInstance().setProperty("built_by_user", decodeValue("a213bWRhaHprSmJibmF4cWg8cHt4OHVq"));
                Application.getInstance().setProperty("android.NotificationChannel.id", "cn1-channel");
                Application.getInstance().setProperty("android.NotificationChannel.name", "Notifications");
                Application.getInstance().setProperty("android.NotificationChannel.description", "Remote notifications");
                Application.getInstance().setProperty("android.NotificationChannel.importance", "2");
                Application.getInstance().setProperty("android.NotificationChannel.enableLights", "true");
                Application.getInstance().setProperty("android.NotificationChannel.lightColor", "-65536");
                Application.getInstance().setProperty("android.NotificationChannel.enableVibration", "false");
                
                Application.getInstance().setProperty("android.NotificationChannel.vibrationPattern", null);

                // Any exception while looking up the default notification sound is ignored,
                // leaving soundUri unset without aborting startup.
                try {
                    Application.getInstance().setProperty("android.NotificationChannel.soundUri", android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION).toString());
                } catch (Exception ex) {}

            } else {
                h_2.E8(this);
            }    
            // AppMain creation and the push and callback wiring happen once per process; an
            // IOException from the callback registration is printed and startup continues.
            if(appInstance == null) {            
                appInstance = new AppMain();
		if(appInstance instanceof PushReceiver) {
		    PushRegistry.registerListener((PushReceiver)appInstance);
		}
                if(appInstance instanceof CallbackProvider) {
                    try {
                        h_2.j8((CallbackProvider)appInstance);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if(appInstance instanceof PushReceiver) {
                h_2.G7((PushReceiver)appInstance, this);            
            }                
            if(appInstance instanceof NotificationHandler) {
                android.content.Intent intent = getIntent();
                // The extra is removed after it is read, so a later resume with the same intent
                // does not handle the same notification twice.
                if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey("LocalNotificationID")) {
                    String noteId = intent.getExtras().getString("LocalNotificationID");
                    intent.removeExtra("LocalNotificationID");
                    ((NotificationHandler)appInstance).handleNotification(noteId);
                }

            }               
            Application.getInstance().callSerially(new Runnable() {
                // These initialisers run on this thread when the Runnable is built, before
                // currentForm is cleared below. For example, pausing on screen F gives savedForm F
                // and formMissing false, while a first launch gives null and true.
                boolean formMissing = currentForm == null;
                Screen savedForm = currentForm;
                @Override
                public void run() {                
                    Screen cc = Application.getInstance().getCurrentForm();
                    
                    IwCareAppStub.this.run(cc == null ? savedForm : cc, formMissing);
                }
            });        
            synchronized(LOCK) {
                // Cleared after the capture, so a later resume with no pause in between does not
                // restore a stale screen.
                currentForm = null;
            }
        }        
    }
    @Override
    protected void onStop() {
        h_2.N8(this);
        super.onStop();
        // While another activity's result is pending, the app is not stopped, so its state
        // survives until the result arrives.
        if (isWaitingForResult()) return;
        synchronized(LOCK) {
            currentForm = null;
        }
        // The one-element array lets the Runnable set a flag the waiting thread can read; onStop
        // blocks until AppMain.stop has run.
        final boolean[] done = new boolean[1];
        Application.getInstance().callSerially(new Runnable() {
             public void run() {
                 IwCareAppStub.getAppInstance().stop();
                 synchronized(done) {
                     try {
                        done[0] = true;
                        done.notify();
                     } catch(Exception ex){}
                 }
             }
        });
        
        // The flag is re-checked around each timed wait, so a notify sent before wait starts
        // delays this thread by at most 500 ms rather than hanging it.
        while(!done[0]) {
            synchronized(done) {
                try {
                    done.wait(500);
                } catch (Exception ex) {}
            }
        }
        running = false;
    }

    /**
     * The first call initialises AppMain with this activity and then starts it. A later call with
     * a saved screen dismisses it if it is a dialog or refreshes it otherwise, delivers any
     * pending activity result and returns without starting. A later call with no saved screen
     * falls through to start.
     */
    public void run(Screen currentForm, boolean formMissing){
        if (firstTime) {
            firstTime = false;
            appInstance.init(this);
        } else {
            synchronized(LOCK) {
                if (!formMissing) {
                    if (currentForm instanceof Dialogs) {
                        ((Dialogs) currentForm).dismiss();
                    } else {
                        currentForm.refresh();
                    }
                    fireIntentResult();
                    setWaitingForResult(false);
                    return;
                }
            }
        }
        appInstance.start();
    }
}
