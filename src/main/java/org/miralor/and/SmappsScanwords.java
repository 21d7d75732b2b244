/*
 * Bootstraps the app process and holds its shared services. onCreate pins the font scale, reads
 * the first-launch flag, and registers a foreground listener that logs in, requests config and
 * restarts a one-second timer. It then migrates preferences, prepares directories and a device
 * report, wipes data when the stored database marker differs, and sets up the event dispatcher,
 * network manager, image loader and advertising-id lookup. Static fields carry the context,
 * directories, executors, time counters and dispatcher, so the static getters give useful values
 * only after onCreate has run. Update dialogs compare the installed versionCode with server
 * builds, and debug helpers zip the debug directory into a share intent.
 */
package org.miralor.and;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrolor.dispatcher.events.EventDispatcher;
import com.telrolor.dispatcher.events.SimpleEvent;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.miralor.and.datamanager.DataBaseManager;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.Foreground;
import org.miralor.and.etc.TopActivityManager;
import org.miralor.and.etc.Utils;
import org.miralor.and.inappbilling.InAppManager;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.DailyBonusObject;
import org.miralor.and.network.MainNetworkManager;

public class SmappsScanwords extends Application {

	/**
	 * Selects the analytics category in sendGAEvent: USER_ACTION logs "user_category" and
	 * APP_ACTION logs "app_category".
	 */
	public enum ActionType {
		APP_ACTION, USER_ACTION
	}
	
    public static final String DEVELOPER_EMAIL = "support@scanwords.example";
    /**
     * Target version for migratePreferences, stored in the default shared preferences under
     * PREFERENCES_VERSION_PREF; any stored value that differs, including an absent one read as 0,
     * triggers a migration.
     */
    private static final int PREFERENCES_VERSION = 4;
    private static final String PREFERENCES_VERSION_PREF = "preferencesVersion";
	/**
	 * Event name the timer task dispatches on every tick, about once a second while the timer
	 * runs, whether or not the app is in the foreground.
	 */
	public static final String APPLICATION_TIMER_EVENT = "APPLICATION_TIMER_EVENT";	
	
	public static final Logger LOG = Logger.getLogger("org.sknanwords.android");
    public static final String NET_ID = "android";

    /**
     * These directories are assigned in onCreate and stay null before it; makeDirs, clearData,
     * sendDebug and saveLogFile read them.
     */
    public static File CROSSWORDS_DIR;
    public static File TEMP_DIR;
    public static File QUARANTINE_DIR;
    public static File DEBUG_DIR;
    public static File CACHE_DIR;

    
    /**
     * Seconds counted by the timer task while the app is in the foreground, split by network
     * availability; updates lock on SmappsScanwords.class, the same monitor the static
     * synchronized getTime uses.
     */
    private static int mTimeOnline, mTimeOffline;
    
    private static Context mContext;
    
    private static DataBaseManager dbHelper;
     
   
    private static FirebaseAnalytics mFirebaseAnalytics;
    
    /**
     * vendorId is filled by startDataApp, and advertisingId by onPostExecute in
     * retrieveAdvertisingId, which stores null when the lookup failed.
     */
    private static String vendorId = "";
    private static String advertisingId = "";
    
    /**
     * The single-thread scheduler runs the delayed checkVersions retry; the pool of three threads
     * is shared through getExecutorService.
     */
    private static ScheduledExecutorService scheduleExecutorService = Executors.newSingleThreadScheduledExecutor();
    private static ExecutorService executorService = Executors.newFixedThreadPool(3);
    
    /**
     * Set in onCreate; sendGAEvent returns without logging while it is still null.
     */
    public static SmappsScanwords instance = null;
    /**
     * Each resumeTimer replaces both the Timer and its task; pauseTimer cancels the current Timer.
     */
    private Timer timerExecutor;
    private TimerTask mTimerTask;
    /**
     * Created lazily in getTrackerSendHelper; volatile so a tracker built on one thread is seen
     * whole by others.
     */
    private volatile TrackerSendHelper mTracker;
    
    private static EventDispatcher mEventsDispatcher;
    
    /**
     * Kept so a dialog can be reused, and so the lock dialog can dismiss a showing inform dialog;
     * once a lock dialog exists, showVersionInformAlert does nothing.
     */
    private AlertDialog mVersionInformDialog = null;
    private AlertDialog mVersionLockDialog = null;  
    
	/**
	 * Wraps a Tracker so that setting the screen name and sending happen under one lock; without
	 * it, two threads could interleave those calls and report a hit under the other thread's
	 * screen.
	 */
	public static class TrackerSendHelper
	{
		private final Tracker mTracker;
		
		TrackerSendHelper(final Tracker t)
		{
			mTracker = t;
			mTracker.enableAdvertisingIdCollection(true);
		}
		
		public synchronized void  send(final Map<String, String> map)
		{
			mTracker.send(map);
		}					
		public synchronized void send(final String screen, final Map<String, String> map)
		{
			mTracker.setScreenName(screen);
			mTracker.send(map);
		}		
	}
	
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate and anything it calls.
        MultiDex.install(this);
    }
	

    @Override    
    public void onCreate() {
        super.onCreate();
        
        
        // Forces a font scale of 1.0 and applies it to the app resources, so the system font-size
        // setting does not enlarge text.
        Configuration config = getResources().getConfiguration();
        config.fontScale = 1.0f;

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(config, metrics);        
        
        instance = this;
        mContext = this;
        
        //check for first app start - do not show version alert
        SharedPreferences generalPreferences = SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME");
        final boolean firstAppStart = generalPreferences.getBoolean("first_app_start", true);            
        
        // Both managers are initialised before Foreground.get() is called below, since the
        // listener is registered on the instance that init creates.
        TopActivityManager.init(this);
        
        Foreground.init(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics =  FirebaseAnalytics.getInstance(this);
         
        Foreground.get().addListener(new Foreground.Listener() {
            // firstStart tells the first handled foreground of this process from later ones;
            // firstRequestSync limits the daily bonus reset to the first successful config of the
            // process.
            boolean firstStart = true;
            boolean firstRequestSync = true;

            @Override
            public void onBecameForeground(Activity topActivity) {
                // Without a main menu instance nothing happens, so firstStart stays true and the
                // timer is not resumed until a later foreground finds one.
                if (MainMenuActivity.instance != null) {
                    Log.v("SkanwordsFunc", "onBecameForeground");

                    boolean localNotification = false;
                    boolean pushNotification = false;
                    Bundle bundle = MainMenuActivity.instance.getOpenIntentExtras();
                    // Picks the login type in order: local notification, then push, then first
                    // start, then a plain return to the foreground; a bundle with both
                    // notification flags true counts as local.
                    if (bundle != null)
                        localNotification = bundle.getBoolean("local_notification", false);
                    if (bundle != null)
                        pushNotification = bundle.getBoolean("push_notification", false);
                    Log.v("SkanwordsNotif", "onBecameForeground" + bundle);
                            
                    if (localNotification) {
                        UserUpdatesManager.getInstance().loggedIn(UserUpdatesManager.LoginType.LOGGIN_LOCAL_NOTIFICATION, bundle.getString("i", null));
                    } else if (pushNotification) {
                        UserUpdatesManager.getInstance().loggedIn(UserUpdatesManager.LoginType.LOGGIN_PUSH_NOTIFICATION, bundle.getString("i", null));
                    } else if (firstStart) {
                        UserUpdatesManager.getInstance().loggedIn(UserUpdatesManager.LoginType.LOGGIN_APP_START, null);
                        // Only the two non-notification paths log an analytics event: "app_enter"
                        // on the first start and "app_recover" afterwards.
                        SmappsScanwords.sendGAEvent(ActionType.APP_ACTION, "app_enter");
                    } else {
                        UserUpdatesManager.getInstance().loggedIn(UserUpdatesManager.LoginType.LOGGIN_APP_FOREGROUND, null);
                        SmappsScanwords.sendGAEvent(ActionType.APP_ACTION, "app_recover");
                    }

                    // On success it asks for a sync and, once per process, resets the daily bonus
                    // scratched position to 0 if a bonus exists; on failure it runs checkVersions,
                    // which may show an update dialog from version data already held.
                    MainNetworkManager.RequestCompletionBlock requestCompletionBlock = new MainNetworkManager.RequestCompletionBlock() {
                        @Override
                        public void complete(boolean success) {
                            if (success) {
                                MainNetworkManager.getInstance().requestSync(null);
                                if(firstRequestSync == true) {
                                    firstRequestSync = false;
                                    DailyBonusObject dailyBonusObject = MainDataManager.getInstance(SmappsScanwords.getContext()).getDailyBonus();
                                    if(dailyBonusObject != null){
                                        dailyBonusObject.setScratchedPosition(0);
                                    }
                                }
                            } else {
                                checkVersions();
                            }
                        }
                    };
                    // The config request runs whenever a user auth exists, or on a later
                    // foreground without auth, or on any launch after the first; the very first
                    // launch with no auth asks for it once its first login has brought one.
                    if ((firstStart && MainNetworkManager.getInstance().getUserAuth() != null) ||
                            (!firstStart && MainNetworkManager.getInstance().getUserAuth() == null) ||
                            (MainNetworkManager.getInstance().getUserAuth() != null) ||
                            !firstAppStart) {
                        MainNetworkManager.getInstance().requestConfigExecWithCompleteBlock(requestCompletionBlock);
                    } else {
                        // The very first launch has no auth yet: the login queued above brings
                        // it, and the config follows it on the same request queue.
                        MainNetworkManager.getInstance().requestConfigExecWithCompleteBlock(requestCompletionBlock);
                    }
                    // Cleared only after a handled foreground, so later returns use the foreground
                    // login type; resumeTimer restarts the one-second counter.
                    firstStart = false;
                    SmappsScanwords.this.resumeTimer();

                }

            }

            @Override
            public void onBecameBackground(Activity topActivity) {
                Log.v("SkanwordsFunc", "onBecameBackground");
                // Pausing stops both the timer events and the online and offline counting while
                // the app is in the background.
                SmappsScanwords.this.pauseTimer();
                SmappsScanwords.sendGAEvent(ActionType.APP_ACTION, "app_minimize");
            }
        });

                
        SharedPreferences.Editor firstStartEditor = SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME");
        // commit writes synchronously, so the flag is already false if the process dies right
        // after start.
        firstStartEditor.putBoolean("first_app_start", false).commit();
        
        /* Migrate preferences as necessary */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Absent means 0, so a fresh install migrates from case 0; a stored 2, for example, runs
        // cases 2 and 3 and then stores 4.
        final int prefVersion = prefs.getInt(PREFERENCES_VERSION_PREF, 0);
        if (prefVersion != PREFERENCES_VERSION)
            migratePreferences(prefs, prefVersion);

        // The crossword, temp and quarantine directories sit under this base inside the app data
        // directory.
        File f = new File(this.getDataDir(), "Android/data/" + getPackageName() + "/files");

        CROSSWORDS_DIR = new File(f, "crosswords");
        TEMP_DIR = new File(f, "temp");
        QUARANTINE_DIR = new File(f, "quarantine");

        CACHE_DIR = getCacheDir();
        // The debug directory lives in the cache directory; sendDebug zips it together with
        // device.txt and log.txt.
        DEBUG_DIR = new File(CACHE_DIR, "debug");

        /* Make sure we have all our directories */
        makeDirs();

        // device.txt is rewritten on every start with the SDK level, release, model, device,
        // display and manufacturer.
        if (!DEBUG_DIR.isDirectory() && !DEBUG_DIR.mkdirs()) {
            LOG.warning("Failed to create directory tree: " + DEBUG_DIR);
        } else {
            File device = new File(DEBUG_DIR, "device.txt");
            try {
                // PrintWriter(File) throws FileNotFoundException, an IOException subclass, which
                // the catch below handles; the finally block closes the writer once it is open.
                PrintWriter pw = new PrintWriter(device);
                try {
                    pw.println("VERSION INT: " + Build.VERSION.SDK_INT);
                    pw.println("VERSION RELEASE: " + Build.VERSION.RELEASE);
                    pw.println("MODEL: " + Build.MODEL);
                    pw.println("DEVICE: " + Build.DEVICE);
                    pw.println("DISPLAY: " + Build.DISPLAY);
                    pw.println("MANUFACTURER: " + Build.MANUFACTURER);
                } finally {
                    pw.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Wipe stored data when the database version changes
        SharedPreferences generalPreferencesSP = SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME");
        String db_version = generalPreferencesSP.getString("db_version", "");
        // The default "" never matches, so the first launch also runs clearData; afterwards the
        // data is wiped only when the stored marker differs from "1.0.4".
        if(db_version.equals("1.0.4") == false) {
            clearData();
            SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME").putString("db_version", "1.0.4").commit();
        }

        // Created before any timer can run, because the timer task dispatches through this field;
        // getEventsDispatcher returns null before this point.
        mEventsDispatcher = new com.telrolor.dispatcher.events.EventDispatcher();
        MainNetworkManager.getInstance().onCreate(getApplicationContext());
        // Disk cache files are named by MD5 and capped at 50 MB; LIFO loads the most recently
        // requested images first, and loader threads run two steps below normal priority.
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
        .memoryCacheSize(2 * 1024 * 1024)
        .memoryCacheSizePercentage(13)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(50 * 1024 * 1024) // 50 Mb
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .build();
        // init must come before any ImageLoader.getInstance() use elsewhere in the app.
        ImageLoader.getInstance().init(imageLoaderConfig);
        
        retrieveAdvertisingId();
    }
    
    /**
     * Assigning a new DataBaseManager replaces any helper that getDatabaseHelper created lazily,
     * so later calls return this one; InAppManager.getInstance() is called for its side effect of
     * creating the singleton.
     */
    public void startDataApp() {
    	dbHelper = new DataBaseManager(this);
    	vendorId = Utils.getAndroidUniqueDeviceId();
    	InAppManager.getInstance();
    }
    
    private void retrieveAdvertisingId() {
        // getAdvertisingIdInfo blocks, so it runs in doInBackground; onPostExecute stores the
        // result on the main thread.
        AsyncTask<Void, Void, String> advertisingIdGAFetcher = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
              AdvertisingIdClient.Info idInfo = null;
              try {
              	idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
              } catch (GooglePlayServicesNotAvailableException e) {
              	e.printStackTrace();
              } catch (GooglePlayServicesRepairableException e) {
              	e.printStackTrace();
              } catch (IOException e) {
              	e.printStackTrace();
              }
              // If the lookup threw, idInfo is still null, getId throws a NullPointerException
              // that is caught here, and the task returns null.
              String advertId = null;
              try{
                  advertId = idInfo.getId();
              }catch (NullPointerException e){
                  e.printStackTrace();
              }
              return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {
            	advertisingId = advertId;
            }
        };
        advertisingIdGAFetcher.execute();
    }
    
    public String getAdvertisingId() {
        // Returns the value from Utils, not the advertisingId field set by retrieveAdvertisingId.
        return Utils.getAdvertiserId();
    }
    
    protected void resumeTimer() {
        // Cancelling first keeps repeated foregrounds from stacking several Timers, each with its
        // own thread.
        pauseTimer();
        
    	// Runs on the Timer thread every 1000 ms from the first tick; the event is dispatched on
    	// every tick, but a second is counted only while in the foreground.
    	mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mEventsDispatcher.dispatchEvent(new SimpleEvent(APPLICATION_TIMER_EVENT));			
				if (Foreground.get().isForeground()) {
					synchronized (SmappsScanwords.class) {
						if (MainNetworkManager.getInstance().hasNetworkConnection()) {
							++mTimeOnline;
						} else {
							++mTimeOffline;
						}
					}
				}
			}
		};
            
    	timerExecutor = new Timer();
    	// At a fixed rate, late runs are followed by catch-up runs, so the counters stay close to
    	// wall-clock seconds.
    	timerExecutor.scheduleAtFixedRate(mTimerTask, 0, 1000);
    }
    
    protected void pauseTimer() {
        if (timerExecutor != null) {
        	// A cancelled Timer cannot take new tasks, which is why resumeTimer builds a new one.
        	timerExecutor.cancel();
        }
    }

    /**
     * Returns true when a dialog is requested; the lock build is checked first. With lock build 40
     * and inform build 45, versionCode 40 shows the lock dialog, 43 the inform dialog, and 46
     * neither and returns false.
     */
    public boolean checkVersions() {
        PackageInfo pinfo = null;
        try {
            pinfo = getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.v("SkanwordsFunc", " Checkversions"+ ( pinfo != null ) + "  " +(MainDataManager.getInstance().getVersions() != null) + "  "+ (TopActivityManager.get().getTopActivity() != null));
        if (pinfo != null && MainDataManager.getInstance().getVersions() != null) {
            Log.v("SkanwordsFunc", " Checkversions can check build ");
            // With no top activity, it schedules another attempt in 2 seconds on the single-thread
            // scheduler and returns false; this repeats until an activity is on top.
            if (TopActivityManager.get().getTopActivity() != null) {
                if (pinfo.versionCode <= MainDataManager.getInstance().getVersions().getLock().getBuild()) {
                    showVersionLockAlert();
                    return true;
                } else if (pinfo.versionCode <= MainDataManager.getInstance().getVersions().getInform().getBuild()) {
                    showVersionInformAlert();
                    return true;
                }
            } else {
                // No activity to show the alert on yet, retry later
                getScheduleExecutorService().schedule(new Runnable() {
                    public void run() {
                        SmappsScanwords.this.checkVersions();
                    }
                }, 2, TimeUnit.SECONDS);
            }
        }
        return false;
    }
    
    private void showVersionLockAlert() {
        Log.v("SkanwordsFunc", "showVersionLockAlert");
    	// Builds and shows the dialog on the top activity's UI thread, dismissing a showing inform
    	// dialog first so only the lock dialog stays visible.
    	TopActivityManager.get().getTopActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			if (mVersionInformDialog != null && mVersionInformDialog.isShowing()) {
    				mVersionInformDialog.dismiss();
    			}
    			// The dialog is reused while the activity it was built on is still on top; else it
    			// is built anew on the top one.
    			if (mVersionLockDialog == null || !isBuiltOnTopActivity(mVersionLockDialog)) {
    		        // setCancelable(false) keeps back and outside taps from closing it, so the
    		        // only action left is the update button.
    		        AlertDialog.Builder builder = new AlertDialog.Builder(TopActivityManager.get().getTopActivity(), R.style.Theme_Scanword_style_dialog);
    		        builder.setMessage(MainDataManager.getInstance().getVersions().getLock().getText())
    		        .setCancelable(false)
    		        .setPositiveButton("Обновить", null);

    		        mVersionLockDialog = builder.create();
    			}
		        // The isShowing check stops a repeated checkVersions from showing the same dialog
		        // twice or adding another click listener.
		        if (!mVersionLockDialog.isShowing()) {
		        	mVersionLockDialog.show();
		        	// Set after show() so the button click does not dismiss the dialog
		        	mVersionLockDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						navigateToGooglePlay();
					}
				});
		        }
    		}
    	});
    }

    /** Whether the dialog was built on the activity now on top. */
    private static boolean isBuiltOnTopActivity(AlertDialog dialog) {
        // Compares, by reference, the base context wrapped by the dialog's context with the
        // activity now on top.
        return ((ContextWrapper) dialog.getContext()).getBaseContext() == TopActivityManager.get().getTopActivity();
    }

    private void showVersionInformAlert() {
        Log.v("SkanwordsFunc", "showVersionInformAlert");
    	// Any lock dialog, even a dismissed one, blocks the inform dialog for the rest of the
    	// process.
    	if (mVersionLockDialog != null) {
    		return;
    	}
    	TopActivityManager.get().getTopActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			// The negative button has no listener, so it only closes the dialog; the dialog
    			// stays cancelable.
    			if (mVersionInformDialog == null || !isBuiltOnTopActivity(mVersionInformDialog)) {
    		        AlertDialog.Builder builder = new AlertDialog.Builder(TopActivityManager.get().getTopActivity(), R.style.Theme_Scanword_style_dialog);
    		        builder.setMessage(MainDataManager.getInstance().getVersions().getInform().getText())
    		        .setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							navigateToGooglePlay();
						}
    		        })
    		        .setNegativeButton("Позже", null);
    		        mVersionInformDialog = builder.create();
    			}
		        if (!mVersionInformDialog.isShowing()) {
		        	mVersionInformDialog.show();
		        }
    		}
    	});
    }
    
    
    public void navigateToGooglePlay() {
        final String appPackageName = getPackageName();
        // Tries the market scheme first; if no app handles it, ActivityNotFoundException leads to
        // the web store page. FLAG_ACTIVITY_NEW_TASK is required because startActivity is called
        // on the Application, not on an activity.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        }
    }

    /**
     * Deletes the named database and everything inside CROSSWORDS_DIR, keeping the directory
     * itself.
     */
    private void clearData() {
        deleteDatabase("smappsscanword");
        deleteRecursive(CROSSWORDS_DIR, true);
    }

    /**
     * Recursively delete a directory
     *
     * To delete a directory, plus all files and directories within it, pass the
     * directory's {@link java.io.File} instance.
     *
     * @param dir the directory to recursively delete
     * @param leaveRoot specify true to leave {@code dir} in place; specify
     *        false to delete all.
     */
    public static void deleteRecursive(File dir, boolean leaveRoot) {
        // Children are always deleted with leaveRoot false, so only the top call can keep its
        // root; deleteRecursive(CROSSWORDS_DIR, true) empties the folder but leaves it. A plain
        // file is deleted when leaveRoot is false.
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                deleteRecursive(f, false);
            }
        }

        if (!leaveRoot) {
            dir.delete();
        }
    }

    /**
     *
     * @param online if true, returns total time spent online, else offline
     * @param reset if true, zero's the counters
     * @return total time
     */
    public static synchronized int  getTime(boolean online, boolean reset) {
        // With reset, the old value is read and zeroed under the class lock, so no tick is lost
        // between the two; an online count of 30 returns 30 and leaves 0.
        if (reset) {
            int old;
            if (online) {
                old = mTimeOnline;
                mTimeOnline = 0;
                return old;
            }
            else {
                old = mTimeOffline;
                mTimeOffline = 0;
                return old;
            }
        }
        return online ? mTimeOnline : mTimeOffline;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Migrate preference to current version
     */
    private void migratePreferences(SharedPreferences prefs, int oldVersion) {
        LOG.info("Upgrading preferences from version " + oldVersion + " to to version " + PREFERENCES_VERSION);
        final SharedPreferences.Editor editor = prefs.edit();
        switch( oldVersion ) {
            case 0:
                // Version 1 changes a 'suppressMessages' button to 'enableNotifications', a 'suppressHints'
                // to 'showRevealedLetters', and forceKeyboard to showKeyboard
                editor.putBoolean("enableIndividualDownloadNotifications", !prefs.getBoolean("suppressMessages", false));
                editor.putBoolean("showRevealedLetters", !prefs.getBoolean("suppressHints", false));
                editor.putString("showKeyboard", prefs.getBoolean("forceKeyboard", false) ? "SHOW" : "AUTO" );
            case 1:
                editor.putBoolean("showRevealedLetters", !prefs.getBoolean("suppressHints", false));
                editor.putString("showKeyboard", prefs.getBoolean("forceKeyboard", false) ? "SHOW" : "AUTO" );
            case 2:
                // Migrate forceKeyboardMode to showKeyboard
                editor.putString("showKeyboard", prefs.getBoolean("forceKeyboard", false) ? "SHOW" : "AUTO" );
            case 3:
                // Store clueSize as a string
                try {
                    // getInt throws ClassCastException when clueSize is already a string, which
                    // leaves it as it is; an absent value is written as "12".
                    int size = prefs.getInt("clueSize", 12);
                    editor.putString("clueSize", Integer.toString(size));
                } catch (ClassCastException e) {
                    // Already a string value
                }
                break;
            default:
                // No changeup necessary, continue along
        }
        editor.putInt(PREFERENCES_VERSION_PREF, PREFERENCES_VERSION );
        editor.commit();
    }

    public static boolean makeDirs() {
        String state = Environment.getExternalStorageState();

        // Returns false without creating anything when external storage is not mounted. It also
        // returns false on the first directory that cannot be made, keeping any directories made
        // before it.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        final File[] dirs = { CROSSWORDS_DIR, TEMP_DIR, QUARANTINE_DIR, DEBUG_DIR };

        for (File d : dirs) {
            // Make sure it all exists
            if (!d.isDirectory() && !d.mkdirs()) {
                LOG.warning("Failed to create directory tree: " + d);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when DEBUG_DIR does not exist or the zip fails; any old debug.zip is removed
     * first, and the log is dumped into DEBUG_DIR before zipping so log.txt is included.
     */
    public static Intent sendDebug( Context context ) {
        Intent intent = null;

        File pkg = new File(context.getFilesDir(), "debug.zip");

        if (pkg.exists()) {
            pkg.delete();
        }
        if (!DEBUG_DIR.exists()) {
            LOG.warning("Can't send debug package, " + DEBUG_DIR + " doesn't exist");
            return intent;
        }

        saveLogFile();

        try {
            ZipOutputStream zos = new ZipOutputStream(context.openFileOutput("debug.zip", Context.MODE_PRIVATE));

            try {
                zipDir(DEBUG_DIR.getAbsolutePath(), zos);
            } finally {
                zos.close();
            }

            intent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving mail app open the content URI handed over in
            // EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{DEVELOPER_EMAIL});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Words With Crosses Debug Package");
            // The intent hands the file under getFilesDir, the same file openFileOutput wrote
            // above, to the mail app through the manifest's FileProvider.
            Uri pkgUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pkg);
            intent.putExtra(Intent.EXTRA_STREAM, pkgUri);
            LOG.info("Sending debug info: " + pkgUri);
            intent.setType("application/octet-stream");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return intent;
    }

    public static void zipDir(String dir2zip, ZipOutputStream zos) throws IOException {
        //create a new File object based on the directory we have to zip File
        File zipDir = new File(dir2zip);

        //get a listing of the directory content
        String[] dirList = zipDir.list();
        // Directories add no entries themselves; their files are added through recursion. Each
        // entry is named with the file's full path as built from dir2zip, so an absolute dir2zip
        // gives entries with absolute paths.
        byte[] readBuffer = new byte[4096];
        int bytesIn = 0;
        //loop through dirList, and zip the files
        for (int i = 0; i < dirList.length; i++) {
            File f = new File(zipDir, dirList[i]);
            if (f.isDirectory()) {
                //if the File object is a directory, call this
                  //function again to add its content recursively

                String filePath = f.getPath();
                zipDir(filePath, zos);
                  //loop again
                continue;
            }

            //if we reached here, the File object f was not a directory

            //create a FileInputStream on top of f
            FileInputStream fis = new FileInputStream(f);
            //create a new zip entry
            ZipEntry anEntry = new ZipEntry(f.getPath());
            //place the zip entry in the ZipOutputStream object
            zos.putNextEntry(anEntry);
            //now write the content of the file to the ZipOutputStream
            while ((bytesIn = fis.read(readBuffer)) != -1) {
                zos.write(readBuffer, 0, bytesIn);
            }
            //close the Stream
            fis.close();
        }
    }
	
	public static DataBaseManager getDatabaseHelper() {
	    // Falls back to the application context, so it returns null only when no helper exists and
	    // onCreate has not yet set the context.
	    return getDatabaseHelper(getContext());
	  }

  /**
   * Like {@link #getDatabaseHelper()}, but takes a context to use if the helper hasn't been created yet
   *
   * @param useContext
   * @return the database helper
	 */
	public static DataBaseManager getDatabaseHelper(Context useContext) {
	    // The helper is created once, on the first call that has a context; a null context with no
	    // helper yields null.
	    if (dbHelper == null && useContext != null) {
	    	dbHelper = new DataBaseManager(useContext);
	    }
	    return dbHelper;
	}
    
    public static double getScreenSizeInInches(DisplayMetrics dm) {
        // Size is the diagonal of the width and height in inches; for example, 1600×2560 pixels at
        // 320 dpi gives 5 by 8 inches, about 9.43, which counts as tabletish.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.hypot(x, y);
      }

    public static boolean isTabletish(DisplayMetrics dm) {
        return getScreenSizeInInches(dm) > 9.0;
      }
    
    /**
     * Both getters return the same static pools, so every caller shares their threads.
     */
    public static ExecutorService getExecutorService() {
    	return executorService;
    }
    
    public static ScheduledExecutorService getScheduleExecutorService() {
    	return scheduleExecutorService;
    }
    
    public static String getVendorId() {
    	return vendorId;
    }


	public static EventDispatcher getEventsDispatcher() {
		return mEventsDispatcher;
	} 

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The platform calls onTerminate only in emulated process environments, so this cleanup
		// does not run when a real device kills the process.
		InAppManager.getInstance().clear();
		MainNetworkManager.getInstance().clear(getApplicationContext());
	}

	public synchronized TrackerSendHelper getTrackerSendHelper()
	{		
		// The synchronized method creates the tracker once, from the XML tracker configuration,
		// and enables automatic activity reports on that first call.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = new TrackerSendHelper(analytics.newTracker(R.xml.app_tracker));
			analytics.enableAutoActivityReports(this);
		}
		return mTracker;
	}
	
    public static void sendGAEvent(ActionType actionType, String actionName) {
        if (instance == null) {
            return;
        }

        // Logs through Firebase Analytics; the event name is actionName and the category is its
        // only parameter.
        String catagory = actionType == ActionType.USER_ACTION ? "user_category" : "app_category";

        Bundle params = new Bundle();
        params.putString("category", catagory);
        mFirebaseAnalytics.logEvent(actionName, params);
    }
    
    public static void sendCaughtException(Exception e) {
    }
	
    public static SharedPreferences getAppSharedPreferences(String name) {
    	return getAppSharedPreferences(name, Context.MODE_PRIVATE);
    }
    
    /**
     * Static synchronized, so it shares the class lock with getTime; before onCreate getContext
     * returns null and this call throws NullPointerException.
     */
    public static synchronized SharedPreferences getAppSharedPreferences(String name, int mode) {
        return getContext().getSharedPreferences(name, mode);
    }
    
    public static SharedPreferences.Editor getAppSharedPreferencesEditor(String name) {
    	return getAppSharedPreferences(name).edit();
    }    

	/** The app's own log (logcat of this process) beside device.txt, wherever it can be read. */
	private static void saveLogFile() {
		try {
			// logcat -d dumps the buffer and exits, and --pid keeps only this process's lines;
			// log.txt is overwritten on each call, and a failure is logged as a warning.
			Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "--pid=" + android.os.Process.myPid() });
			InputStream in = logcat.getInputStream();
			OutputStream out = new FileOutputStream(new File(DEBUG_DIR, "log.txt"));
			try {
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1;)
					out.write(buffer, 0, read);
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			LOG.warning("Can't read the log: " + e);
		}
	}
}
