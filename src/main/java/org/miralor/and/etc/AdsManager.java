/*
 * Loads and shows AdMob interstitial and rewarded ads, and reports what happened with a rewarded
 * video to the caller's listener. One shared instance holds at most one loaded ad of each kind.
 * Once init's SDK start completes, every created or started activity asks for both kinds, as does
 * activityResumed. Showing an ad hands over the held ad, clears the field and requests the next
 * one. showVideoOffer stores the listener, offer target and activity, and the reward, dismiss and
 * no-ads paths read them later.
 */
package org.miralor.and.etc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.network.MainNetworkManager;

public class AdsManager {
    private static final String TAG = "AdsManager";

    /**
     * Callback with no-op defaults, so callers override only what they need: onComplete after the
     * reward, onSkipped when a rewarded video is closed before the reward is handled, onNoAds when
     * nothing can be shown.
     */
    public static class AdsEventsListener {
        public void onComplete() {
        }

        public void onSkipped() {
        }

        public void onNoAds() {
        }
    }

    public static final String ADMOB_REWARD_VIDEO_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
    public static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Bit flags for showAds, combined with |. showAdsOfAdsObject reads only INTERSTITIAL,
     * VIDEO_INTERSTITIAL and REWARDED_VIDEO, so ADS_VIDEO alone shows nothing.
     */
    public static final int ADS_VIDEO = 1;
    public static final int ADS_INTERSTITIAL = 2;
    public static final int ADS_REWARDED_VIDEO = 4;
    public static final int ADS_VIDEO_INTERSTITIAL = 8;

    private static AdsManager instance;

    /**
     * Created on the first call; every later call returns the same instance, so loaded ads and
     * listener state are shared by all screens.
     */
    public static AdsManager getInstance() {
        if (instance == null)
            instance = new AdsManager();
        return instance;
    }

    /**
     * Passed to offerUsed once the reward is earned; set by showVideoOffer.
     */
    private String mOfferTarget;
    /**
     * Activity from the last show call; used to show ads, to request the next ones and to post
     * listener calls to the UI thread.
     */
    private Activity mCallerActivity;
    /**
     * Cleared after onComplete or onSkipped, but left set after onNoAds.
     */
    private AdsEventsListener videoEventsListener = null;

    /**
     * Set by a rewarded show and cleared by the reward, dismiss or no-video path; while true,
     * showAds and showInterstitial do nothing.
     */
    private boolean showingRewardedVideo = false;
    private boolean mOfferCountVideo = true;

    /**
     * Volatile because SDK load callbacks write these fields while the show paths read them; null
     * means no ad of that kind is ready.
     */
    private volatile InterstitialAd mAdmobInterstitial = null;
    private volatile RewardedAd mAdmobRewardedVideo = null;

    /**
     * One load in flight per kind: the request methods set these with compareAndSet, and both load
     * callbacks clear them.
     */
    private final AtomicBoolean mIsVideoLoading = new AtomicBoolean();
    private final AtomicBoolean mIsInterstitialLoading = new AtomicBoolean();

    private final CheckerStartVideo mCheckerStartVideo = new CheckerStartVideo();

    /**
     * Runs one three-second timeout on its own Timer thread; start and reset are synchronized, so
     * at most one task is pending.
     */
    private class CheckerStartVideo {
        private volatile TimerTask task = null;
        private final Timer timer = new Timer();

        /**
         * Reports that there is no video unless reset within three seconds.
         */
        public synchronized void start() {
            // Cancels any pending timeout first, so calling start twice leaves only the newer one.
            reset();
            Log.v("SkanwordsAds", "timer.start();");
            task = new TimerTask() {
                @Override
                public void run() {
                    Log.v("SkanwordsAds", "run");
                    // Runs on the Timer thread. Only showAdmobRewardVideo resets this when an ad
                    // is shown, so an ad that merely finishes loading within the three seconds
                    // does not stop onNoAds.
                    videoNoVideo();
                    task = null;
                }
            };
            timer.schedule(task, 3000);
        }

        /**
         * Cancelling a task that has already run has no effect, so this is harmless at any time.
         */
        public synchronized void reset() {
            if (task != null) {
                task.cancel();
                Log.v("SkanwordsAds", "timer.cancel();");
            }
            task = null;
        }
    }

    /**
     * Both requests wait until the SDK reports initialization complete.
     */
    public void init(Activity activity) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                AdsManager.this.requestAdmobInterstitial(activity);
                AdsManager.this.requestAdmobRewardedVideo(activity);
                AdColonyBundleBuilder.setShowPrePopup(true);
                AdColonyBundleBuilder.setShowPostPopup(true);
                // Registered on the Application, so these callbacks outlive the activity passed to
                // init and fire for every later activity.
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        AdsManager.this.requestAdmobInterstitial(activity);
                        AdsManager.this.requestAdmobRewardedVideo(activity);
                    }

                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    public void onActivityStarted(Activity activity) {
                        AdsManager.this.requestAdmobInterstitial(activity);
                        AdsManager.this.requestAdmobRewardedVideo(activity);
                    }

                    public void onActivityStopped(Activity activity) {
                    }

                    public void onActivityPaused(Activity activity) {
                    }

                    public void onActivityResumed(Activity activity) {
                    }

                    public void onActivityDestroyed(Activity activity) {
                    }
                });
            }
        });
    }

    /**
     * Each request is a no-op while a load of its kind is already in flight.
     */
    public void activityResumed(Activity activity) {
        requestAdmobInterstitial(activity);
        requestAdmobRewardedVideo(activity);
    }

    /**
     * The event name embeds the target: target "hint" gives "offervideo_hint_enter".
     */
    private void videoComplete(String target) {
        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "offervideo_" + target + "_enter");
    }

    /**
     * Writes the current epoch milliseconds synchronously with commit; checkInterstitialTimeDelay
     * measures from this value.
     */
    private void rememberInterstitialShowTime() {
        SmappsScanwords.getAppSharedPreferencesEditor(
                "GENERAL_PREFERENCES_NAME").putLong("ads_show_time", new Date().getTime()).commit();
    }

    /**
     * False without an ads config and true when no time is stored (default 0). Otherwise it checks
     * whether getShowDelay seconds have passed: a delay of 60 with the last show 45000 ms ago
     * gives 45000 < 60000, so false.
     */
    private boolean checkInterstitialTimeDelay() {
        if (MainDataManager.getInstance().getAppAds() == null)
            return false;

        final long time = SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME").getLong("ads_show_time", 0);
        if (time < 1)
            return true;

        Log.v("SkanwordsAds", " interstitials time delay   delta time-" + (new Date().getTime() - time) + "  need to wait - " + MainDataManager.getInstance().getAppAds().getShowDelay() * 1000);
        return new Date().getTime() - time >= MainDataManager.getInstance().getAppAds().getShowDelay() * 1000L;
    }

    /**
     * The listener is stored before the network check, so with no connection onNoAds runs at once
     * on the caller's thread. Online with no ad loaded, onNoAds comes later from the three-second
     * checker.
     */
    public void showVideoOffer(Activity activity, AdsEventsListener listener, String offerTarget, boolean countAsVideo) {
        videoEventsListener = listener;
        if (MainNetworkManager.getInstance().hasNetworkConnection(activity)) {
            mOfferTarget = offerTarget;
            mOfferCountVideo = countAsVideo;
            mCallerActivity = activity;
            showAdsForAdsObject(true);
        } else
            videoEventsListener.onNoAds();
    }

    /**
     * Skipped while a rewarded video is on screen, when ads are off or when there is no
     * video-interstitial config. The show time is saved before trying, so a failed try also
     * restarts the interstitial delay; the listener hears only onNoAds.
     */
    public void showAds(AdsEventsListener listener, int adsFlags, Activity activity) {
        if (!showingAds() && !MainDataManager.getInstance().getUserData().isAdsOff()
                && MainDataManager.getInstance().getAppOffers().getVideoInterstitial() != null) {
            rememberInterstitialShowTime();
            mCallerActivity = activity;
            if (!showAdsOfAdsObject(adsFlags)) {
                Log.v("SkanwordsAds", "showAds  no more ads");
                listener.onNoAds();
            } else {
                Log.v("SkanwordsAds", "showAds  has ads");
            }
        } else
            Log.v("SkanwordsAds", showingAds() + "  showAds  or adsoff " + MainDataManager.getInstance().getUserData().isAdsOff());
    }

    /**
     * Interstitial bits take precedence: flags 6 (INTERSTITIAL|REWARDED_VIDEO) show only an
     * interstitial. Returns false when the chosen ad is not loaded, after a load has been
     * requested.
     */
    private boolean showAdsOfAdsObject(int adsObjectParams) {
        boolean result = false;
        Log.v("SkanwordsAds", adsObjectParams + "  showAdsOfAdsObject");
        if ((adsObjectParams & ADS_INTERSTITIAL) != 0 || (adsObjectParams & ADS_VIDEO_INTERSTITIAL) != 0)
            result = showAdmobInterstitial();
        else if ((adsObjectParams & ADS_REWARDED_VIDEO) != 0) {
            result = showAdmobRewardVideo();
        }
        Log.v("SkanwordsAds", "showAdsOfAdsObject result " + result);
        return result;
    }

    /**
     * Reports whether an ad is held right now; a load started here can only affect later calls.
     */
    public boolean hasRewardedVideo() {
        if (MainNetworkManager.getInstance().hasNetworkConnection()) {
            if (mAdmobRewardedVideo == null) {
                if (mCallerActivity != null) {
                    requestAdmobRewardedVideo(mCallerActivity);
                }
            }
        }
        return mAdmobRewardedVideo != null;
    }

    /**
     * Unlike showAds, this also waits for the configured delay. The show time is saved even when
     * no interstitial is loaded, so the delay restarts either way.
     */
    public void showInterstitial(Activity activity) {
        if (!showingAds() && checkInterstitialTimeDelay() && !MainDataManager.getInstance().getUserData().isAdsOff()) {
            rememberInterstitialShowTime();
            Log.v("SkanwordsAds", " showInterstitial");
            mCallerActivity = activity;
            showAdsForAdsObject(false);
        }
    }

    /**
     * For video, a missing ad starts the no-video checker; for interstitials, a missing ad gets no
     * report.
     */
    private void showAdsForAdsObject(boolean isVideo) {
        Log.v("SkanwordsAds", "showAdsForAdsObject  video " + isVideo);
        if (isVideo) {
            if (!showAdmobRewardVideo())
                mCheckerStartVideo.start();
        } else
            showAdmobInterstitial();
    }

    /**
     * Only a rewarded video counts; an interstitial on screen does not block another show.
     */
    private boolean showingAds() {
        if (showingRewardedVideo)
            return true;
        return false;
    }

    /**
     * Without a loaded ad this starts a load and returns false, so the caller has to try again
     * later.
     */
    private boolean showAdmobInterstitial() {
        if (mAdmobInterstitial == null) {
            requestAdmobInterstitial(mCallerActivity);
            return false;
        }

        mAdmobInterstitial.show(mCallerActivity);
        // A shown ad is used up, so it is dropped before the next one is requested.
        mAdmobInterstitial = null;
        requestAdmobInterstitial(mCallerActivity);
        return true;
    }

    /**
     * Calls made while a load is in flight return without a request. The callback overwrites the
     * field: the new ad on success, null on failure.
     */
    private synchronized void requestAdmobInterstitial(Activity activity) {
        if (mIsInterstitialLoading.compareAndSet(false, true)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity, ADMOB_INTERSTITIAL_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mIsInterstitialLoading.set(false);
                    mAdmobInterstitial = interstitialAd;
                    Log.i(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mIsInterstitialLoading.set(false);
                    Log.i(TAG, loadAdError.getMessage());
                    mAdmobInterstitial = null;
                }
            });
        }
    }

    /**
     * Returns true as soon as a held ad is handed to the SDK; with no ad it requests one and
     * returns false.
     */
    private synchronized boolean showAdmobRewardVideo() {
        boolean success = false;
        if (mAdmobRewardedVideo == null) {
            requestAdmobRewardedVideo(mCallerActivity);
        } else {
            success = true;
            try {
                showingRewardedVideo = true;
                // Stops a pending no-video timeout from an earlier showVideoOffer, so onNoAds does
                // not follow a video that did start.
                mCheckerStartVideo.reset();
                // A shown ad is used up, so it is dropped; the reward or a show asks for the next.
                RewardedAd rewardedAd = mAdmobRewardedVideo;
                mAdmobRewardedVideo = null;
                // Closed without the reward (or with no listener): the video is over and the
                // listener hears that it was skipped.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // A reward handler that already ran has cleared the flag, so a later
                        // dismiss does not report onSkipped.
                        if (showingRewardedVideo) {
                            showingRewardedVideo = false;
                            if (videoEventsListener != null)
                                videoEventsListener.onSkipped();
                            videoEventsListener = null;
                        }
                    }
                });
                // With no listener the reward does nothing, leaving the flag for the dismiss
                // callback to clear.
                rewardedAd.show(mCallerActivity, rewardItem -> {
                    if (videoEventsListener != null) {
                        mCallerActivity.runOnUiThread(() -> {
                            UserUpdatesManager.getInstance().offerUsed(mOfferTarget, "acv");
                            videoEventsListener.onComplete();
                            videoEventsListener = null;
                            showingRewardedVideo = false;
                            if (mCallerActivity != null) {
                                requestAdmobRewardedVideo(mCallerActivity);
                            }
                        });
                    }
                });
            } catch (Throwable exception) {
                // A failure while showing reports onNoAds, requests a fresh ad and rethrows, so
                // the caller gets the exception instead of true.
                videoNoVideo();
                if (mCallerActivity != null) {
                    requestAdmobRewardedVideo(mCallerActivity);
                }
                throw exception;
            }
        }
        return success;
    }

    /**
     * Same single-load guard as requestAdmobInterstitial but on its own flag, so a video and an
     * interstitial can load at once.
     */
    private synchronized void requestAdmobRewardedVideo(Activity activity) {
        if (mIsVideoLoading.compareAndSet(false, true)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(activity, ADMOB_REWARD_VIDEO_UNIT_ID, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    mAdmobRewardedVideo = rewardedAd;
                    mIsVideoLoading.set(false);
                    Log.d(TAG, "Ad was loaded.");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mIsVideoLoading.set(false);
                    Log.d(TAG, loadAdError.getMessage());
                    mAdmobRewardedVideo = null;
                }
            });
        }
    }

    /**
     * May run on the Timer thread, so the listener call is posted through mCallerActivity; the
     * listener is not cleared here.
     */
    private void videoNoVideo() {
        showingRewardedVideo = false;
        Log.v("SkanwordsAds", "videoNoVideo");
        if (videoEventsListener != null) {
            mCallerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    videoEventsListener.onNoAds();
                }
            });
        }
    }
}
