/*
 * Manages the ads shared by every activity that extends this base class: an interstitial, a native
 * ad shown in a leaving popup, and, for MainActivity only, a rewarded video that grants a period
 * without ads. Each ad is tried first with AdMob. The interstitial and native ad fall back to
 * Facebook when AdMob fails to load, and the rewarded video falls back to Leadbolt. Lifecycle
 * callbacks keep the visible flag and the ad objects in step with the activity, and onDestroy
 * releases them all. The nested NativeAdFragment borrows the activity's preloaded native ad view
 * and turns the user's button choice into finishing the activity, pausing the radio service, or
 * staying. A screen-off receiver records when the screen was last turned off.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import app.App;
import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.ads.FacebookAn;
import app.fragments.AdsFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.GoogleAnalytics;

import pellarex.android.ad_mob.InterstitialAd;
import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;
import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;
import pellarex.android.ads.RewardedVideo;
import pellarex.android.ads.RewardedVideoEventListener;
import pellarex.android.facebook_ads.Fa;
import pellarex.android.leadbolt.InAppAd;
import pellarex.android.leadbolt.Leadbolt;
import pellarex.android.leadbolt.RewardedAd;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.Internal;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Base class for activities supporting ads.
 */
public abstract class BaseAdsActivity extends BaseActivity {

    public static final int FIRST_TASK_ID              = 198;
    /**
     * Task ID given to the confirmation dialog in handleCommonMenuItemClicks; fad7Messenger checks
     * it to tell that dialog's reply from replies of other Fad7 dialogs.
     */
    private static final   int TASK__NO_ADS_REWARDED_VIDEO = 99;

    /**
     * Prefix for the log lines of this class.
     */
    private static final String UUID = "aeb3dc6f-85fd-4d91-9620-e5ef05a089dc.BaseAdsActivity";

    /**
     * True between onStart/onResume and onPause/onStop; showInterstitialAd does nothing while it
     * is false.
     */
    private boolean                      visible                                 = false;
    /**
     * Set when an interstitial is shown or reports onOpened, and cleared by each listener's
     * onClosed.
     */
    private boolean                      interstitialAdBeingShown                = false;
    /**
     * The interstitial in use, replaced by a new object on each provider fallback; the onClosed
     * listeners read this field when they run, so they reload whichever ad is current.
     */
    private Interstitial                 interstitialAd;
    private InterstitialEventListener    leadboltInterstitialEventListener;
    private RewardedVideo                rewardedVideoAd;
    private RewardedVideoEventListener   leadboltRewardedVideoEventListener;
    /**
     * Preloaded native ad owned by the activity; NativeAdFragment reads this field directly and
     * moves its View into its own layout, and the old view is destroyed before any replacement is
     * created.
     */
    private AdView                       nativeAdViewForNativeAdFragment;

    /**
     * Receives the results of Fad7 dialogs, since getMessenger returns this object. Only the
     * no-ads confirmation dialog is acted on: for result code -3 the rewarded video is shown.
     * Loading is checked again here because the ad may have expired or been replaced while the
     * dialog was open.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            super.handleMessage(fad7, taskId, msg);

            switch (taskId) {
                case TASK__NO_ADS_REWARDED_VIDEO:
                    switch (msg.what) {
                        case -3:
                            if (isRewardedVideoAdLoaded())
                                showRewardedVideoAd();
                            break;
                    }
            }
        }
    });

    /**
     * Stores the time of the latest screen-off in AppSettings; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, and the equals call below is then false, so
            // nothing is recorded.
            String action = intent != null ? intent.getAction() : null;

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d("RUY_BED2569D_153", UUID + ": received: " + action);
                // Display.getState is only called from Lollipop on, and the try block keeps a
                // failing log call from stopping the timestamp from being saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Log.d("RUY_BED2569D_153", UUID + ": default display's state: " + getWindow().getWindowManager().getDefaultDisplay().getState());
                    } catch (Throwable e) {
                        Log.e("RUY_BED2569D_153", e.getMessage(), e);
                    }
                }

                // Milliseconds since the epoch, the same clock used for the other ad timestamps.
                AppSettings.setDeviceLastScreenOff(context, System.currentTimeMillis());
            }
        }
    };

    //*********************************************************************************************
    //***** OVERRIDDEN METHODS
    //*********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The test device IDs are registered before any ad object is created further down in
        // onCreate.
        FacebookAn.stealAndPrintTestDeviceIdToStdout(this);
        Log.d("RUY_BED2569D_153", "Fa's test device ID: " + Fa.getTestDeviceId(this));
        Fa.addTestDeviceIds(this, "1b3d21b8a97e76e8a70dfc16b54994308c38da894d0563c1f9b26403075ddd4c",
                            "bcdda6118092fcf61c2fd560f3c6e8cd089db6ef45f8da1dc45c621dc6648272");

        // Interstitial and native ads begin loading here, so they can be ready by the time the
        // user leaves the activity.
        setupInterstitialAds();
        checkToSetupNativeAdFragment();

        // On recreation the fragment manager restores the AdsFragment it already holds, so a
        // fragment is only added on a first start; layouts without the container slot skip it.
        if (savedInstanceState == null && findViewById(R.id.fragment__ads__container) != null) {
            Log.d("RUY_BED2569D_153", UUID + "#onCreate() >> Building AdsFragment for R.layout#fragment__ads__container...");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment__ads__container, new AdsFragment())
                    .commit();
        }

        // This only loads anything for MainActivity; the check is inside the method.
        checkToLoadRewardedVideoAd();

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onStart() {
        super.onStart();

        visible = true;
    }

    @Override
    protected void onResume() {
        // The rewarded ad is resumed before super.onResume here and paused before super.onPause in
        // onPause.
        if (rewardedVideoAd != null)
            rewardedVideoAd.resume();

        super.onResume();
        visible = true;

        // Exact class comparison, so subclasses of MainActivity do not match.
        if (getClass() == MainActivity.class) {
            if (AppSettings.Ads.areNoAdsRewardedVideosEnabled(this)) {
                long noAdsRewardedVideosEnding = AppSettings.Ads.getNoAdsRewardedVideosEnding(this);
                // A value above zero means an ad-free period was granted; once it has passed, it
                // is reset to 0 and the task is restarted so the activity is rebuilt with ads.
                // Example: ending 5,000 and now 6,000 leads to reset and restart; ending 0 means
                // no period was granted and nothing happens.
                if (noAdsRewardedVideosEnding > 0 && noAdsRewardedVideosEnding <= System.currentTimeMillis()) {
                    AppSettings.Ads.setNoAdsRewardedVideosEnding(this, 0);
                    new ActivityWithFragments.IntentBuilder(this, getClass())
                            .makeRestartTask()
                            .start();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (rewardedVideoAd != null)
            rewardedVideoAd.pause();

        super.onPause();
        visible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        visible = false;
    }

    @Override
    protected void onDestroy() {
        // Tries one last interstitial. It is only shown if the visible flag is still set and an ad
        // is loaded, and this call comes before the ad is destroyed.
        showInterstitialAd();

        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Cleared so isInterstitialAdLoaded and isInterstitialAdBeingShown return false
            // afterwards.
            interstitialAd = null;
        }

        destroyNativeAdsForNativeAdFragment();

        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy();

        // These listeners are registered app-wide with App; removing them stops App from calling
        // back into this destroyed activity.
        if (leadboltInterstitialEventListener != null)
            App.removeLeadboltInterstitialEventListener(leadboltInterstitialEventListener);
        if (leadboltRewardedVideoEventListener != null)
            App.removeLeadboltRewardedVideoEventListener(leadboltRewardedVideoEventListener);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onCreate failed before registering it.
        try {
            unregisterReceiver(screenStateReceiver);
        } catch (Throwable e) {
            Log.e("RUY_BED2569D_153", e.getMessage(), e);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sub-fragments get the back press first. Then, for MainActivity with the popup setting
        // on, the leaving popup with stay, minimize and shut down choices is shown. The default
        // back action runs when no native ad is ready.
        if (!checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager()))
            if (getClass() == MainActivity.class && AppSettings.Ads.isPopupEnabledForBackButtonExit(this)) {
                if (!showNativeAdFragmentForLeaving(false))
                    super.onBackPressed();
            } else
                super.onBackPressed();
    }

    @Override
    @CallSuper
    protected void setupCommonOptionMenu(@NonNull Menu menu) {
        // The item is visible only when ads are supported, rewarded videos are enabled and no
        // ad-free period is running; an ending of 0 counts as none running. It is enabled only if
        // it is also visible and a video is loaded, and the rewarded listeners' onLoaded
        // invalidates the menu so this check runs again.
        super.setupCommonOptionMenu(menu);

        if (getClass() == MainActivity.class) {
            final MenuItem miNoAdsRewardedVideo = menu.findItem(R.id.action__no_ads_rewarded_video);
            if (miNoAdsRewardedVideo != null) {
                final boolean noAdsRewardedVideosEnabled = AppSettings.Ads.areNoAdsRewardedVideosEnabled(this);
                Log.d("RUY_BED2569D_153", UUID + ": AppSettings.Ads.areNoAdsRewardedVideosEnabled() -> " + noAdsRewardedVideosEnabled);
                miNoAdsRewardedVideo.setVisible(Ads.isSupported(this)
                                                        && noAdsRewardedVideosEnabled
                                                        && AppSettings.Ads.getNoAdsRewardedVideosEnding(this) <= System.currentTimeMillis());
                miNoAdsRewardedVideo.setEnabled(miNoAdsRewardedVideo.isVisible() && isRewardedVideoAdLoaded());
            }
        }
    }


    @Override
    @CallSuper
    protected boolean handleCommonMenuItemClicks(int id) {
        if (getClass() == MainActivity.class) {
            switch (id) {
                case R.id.action__no_ads_rewarded_video:
                    // The confirmation message includes the reward period formatted as hours,
                    // minutes and seconds; the user's answer comes back through fad7Messenger
                    // under TASK__NO_ADS_REWARDED_VIDEO.
                    new Fad7(TASK__NO_ADS_REWARDED_VIDEO, this)
                            .setMessage(getString(R.string.pmsg__no_ads_rewarded_video_confirmation,
                                                  DateTime.formatXHoursYMinutesZSeconds(this,
                                                                                        AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(this))))
                            .setPositiveButton(android.R.string.ok)
                            .setNegativeButton(android.R.string.cancel)
                            .show(getSupportFragmentManager());
                    return true;
            }
        }

        // Other item IDs, and every activity other than MainActivity, go to the base handler.
        return super.handleCommonMenuItemClicks(id);
    }


    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // One messenger serves every Fad7 dialog; its handler tells them apart by task ID.
        return fad7Messenger;
    }

    //*********************************************************************************************
    //***** METHODS
    //*********************************************************************************************

    /**
     * Shows the native ad fragment, asking user if he really want to leave the app.
     *
     * @param negativeActionExitApp {@code true} to ask for confirmation of exiting the app, {@code false} to offer
     *                              shutting down the radio, minimizing the app or staying in it.
     * @return {@code true} if the fragment is shown, {@code false} if no native ad is ready.
     */
    protected final boolean showNativeAdFragmentForLeaving(boolean negativeActionExitApp) {
        // All three conditions are needed because NativeAdFragment.onViewCreated embeds this same
        // view. When any of them fails, false lets the caller fall back to its default behavior.
        if (nativeAdViewForNativeAdFragment != null && nativeAdViewForNativeAdFragment.isLoaded() && nativeAdViewForNativeAdFragment.getView() != null) {
            final NativeAdFragment f = new NativeAdFragment();
            // Two buttons: the negative button, labeled yes, exits; the positive button, labeled
            // no, only closes the popup.
            if (negativeActionExitApp) {
                f.getArguments().putInt(NativeAdFragment.EXTRA_MESSAGE, R.string.s__confirm_exiting_app);
                f.getArguments().putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, android.R.string.yes);
                f.getArguments().putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
                f.getArguments().putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, android.R.string.no);
                f.getArguments().putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
            } else {
                f.getArguments().putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, R.string.text__shutdown_radio);
                f.getArguments().putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
                f.getArguments().putInt(NativeAdFragment.EXTRA_NEUTRAL_TEXT, R.string.msg__minimize_app);
                f.getArguments().putInt(NativeAdFragment.EXTRA_NEUTRAL_ACTION, NativeAdFragment.ACTION_CLOSE);
                f.getArguments().putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, R.string.msg__stay_in_app);
                f.getArguments().putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
            }
            f.show(getSupportFragmentManager());
            return true;
        }

        return false;
    }

    /**
     * False when no interstitial exists, for example after onDestroy.
     */
    protected boolean isInterstitialAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Also false once the ad object is gone, even if the flag was left set.
     */
    protected boolean isInterstitialAdBeingShown() {
        return interstitialAd != null && interstitialAdBeingShown;
    }

    /**
     * Shows interstitial ad.
     *
     * @return {@code true} if ad is shown, {@code false} otherwise.
     */
    protected boolean showInterstitialAd() {
        Log.d("RUY_BED2569D_153", UUID + "#showInterstitialAd()");
        // The counter and timestamp are updated when an ad is shown here, and also when the flag
        // is still set from an ad already open. Nothing happens while the activity is not visible.
        if (visible) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAdBeingShown = true;
            }

            if (interstitialAdBeingShown) {
                // The analytics event fires only when the returned count equals 5 exactly, so
                // counts of 6 and above do not send it again.
                if (AppSettings.Ads.incrementInterstitialShownCount(this) == 5)
                    GoogleAnalytics.Action.USER_WATCHES_5TH_INTERSTITIAL_AD.sendEvent(this);
                AppSettings.Ads.setInterstitialLastShown(this, System.currentTimeMillis());
                return true;
            }
        }

        return false;
    }

    /**
     * Hook for subclasses, called after each interstitial closes and after the reload has started.
     */
    protected void onInterstitialAdClosed() {}

    /**
     * Requires both the popup setting and AdMob support. Facebook is only tried after AdMob fails
     * to load, so without AdMob no native ad is prepared.
     */
    private void checkToSetupNativeAdFragment() {
        if (AppSettings.Ads.isPopupNativeEnabled(getContext()))
            if (AdMob.isSupported(getContext())) {
                setupAdMobForNativeAdFragment();
            }
    }

    private void setupAdMobForNativeAdFragment() {
        if (AdMob.isSupported(getContext())) {
            // A null ad unit ID means no native ad is loaded at all, and no Facebook fallback is
            // tried.
            final String adId = AdMob.getNativeAdAdvancedAdUnitId(getContext());
            if (adId != null) {
                destroyNativeAdsForNativeAdFragment();
                // The wrapper's theme gets the alert dialog style, so the ad view is inflated to
                // match the popup it will be shown in.
                final ContextWrapper contextWrapper = new ContextWrapper(getContext());
                contextWrapper.getTheme().applyStyle(R.style.AlertDialogTheme, true);
                nativeAdViewForNativeAdFragment = new NativeAdView(contextWrapper, AppSettings.Ads.getAdMobConsentStatus(this), R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified);
                nativeAdViewForNativeAdFragment.setEventListener(new AdViewEventListener() {
                    @Override
                    public void onFailedToLoad(int errorCode) {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + " -> AdMob NativeAdView -> onFailedToLoad() -> " + errorCode);
                        // Falls back to Facebook, which destroys this AdMob view and replaces the
                        // field.
                        setupFacebookForNativeAdFragment();
                    }

                    @Override
                    public void onLoaded() {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + " -> AdMob NativeAdView -> onLoaded()");
                    }

                    @Override
                    public void onVideoEnded() {}
                });
                nativeAdViewForNativeAdFragment.loadAd();
            }
        }
    }

    /**
     * Facebook fallback. Its failure is only logged, so the view stays unloaded and
     * showNativeAdFragmentForLeaving returns false.
     */
    private void setupFacebookForNativeAdFragment() {
        if (FacebookAn.isSupported(getContext())) {
            destroyNativeAdsForNativeAdFragment();
            final ContextWrapper contextWrapper = new ContextWrapper(getContext());
            contextWrapper.getTheme().applyStyle(R.style.AlertDialogTheme, true);
            nativeAdViewForNativeAdFragment = new pellarex.android.facebook_ads.NativeAdView(contextWrapper, pellarex.android.facebook_ads.NativeAdView.Type.BIG, null);
            nativeAdViewForNativeAdFragment.setEventListener(new AdViewEventListener() {
                @Override
                public void onFailedToLoad(int errorCode) {
                    Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + " -> Facebook NativeAdView -> onFailedToLoad() -> " + errorCode);
                }

                @Override
                public void onLoaded() {
                    Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + " -> Facebook NativeAdView -> onLoaded()");
                }

                @Override
                public void onVideoEnded() {}
            });
            nativeAdViewForNativeAdFragment.loadAd();
        }
    }

    /**
     * Releases the current native ad, if any, and clears the field so the fragment and the leaving
     * check see none.
     */
    private void destroyNativeAdsForNativeAdFragment() {
        if (nativeAdViewForNativeAdFragment != null) {
            nativeAdViewForNativeAdFragment.destroy();
            nativeAdViewForNativeAdFragment = null;
        }
    }

    private void setupInterstitialAds() {
        setupAdMobInterstitialAd();
    }

    /**
     * Any existing interstitial is taken out of the field before it is destroyed, so no other
     * method finds the destroyed ad in the field.
     */
    private void setupAdMobInterstitialAd() {
        if (AdMob.isSupported(getContext())) {
            if (interstitialAd != null) {
                final Interstitial oldAd = interstitialAd;
                interstitialAd = null;
                oldAd.destroy();
            }
            interstitialAd = new InterstitialAd(this, AppSettings.Ads.getAdMobConsentStatus(this));
            interstitialAd.setEventListener(new InterstitialEventListener() {
                @Override
                public void onFailedToLoad(int errorCode) {
                    // AdMob load failure falls back to Facebook, which replaces interstitialAd.
                    setupFacebookInterstitialAd();
                }

                @Override
                public void onLoaded() {}

                @Override
                public void onOpened() {
                    interstitialAdBeingShown = true;
                }

                @Override
                public void onClosed() {
                    interstitialAdBeingShown = false;
                    // The closed ad is reloaded so the next showInterstitialAd call has an ad
                    // ready, but not while the activity is finishing.
                    if (!isFinishing())
                        interstitialAd.load();
                    onInterstitialAdClosed();
                }
            });
            interstitialAd.load();
        }
    }

    /**
     * Facebook load failures are ignored, so isInterstitialAdLoaded stays false until something
     * else loads an ad.
     */
    private void setupFacebookInterstitialAd() {
        if (FacebookAn.isSupported(getContext())) {
            if (interstitialAd != null) {
                final Interstitial oldAd = interstitialAd;
                interstitialAd = null;
                oldAd.destroy();
            }
            interstitialAd = new pellarex.android.facebook_ads.InterstitialAd(this);
            interstitialAd.setEventListener(new InterstitialEventListener() {
                @Override
                public void onFailedToLoad(int errorCode) {}

                @Override
                public void onLoaded() {}

                @Override
                public void onOpened() {
                    interstitialAdBeingShown = true;
                }

                @Override
                public void onClosed() {
                    interstitialAdBeingShown = false;
                    if (!isFinishing())
                        interstitialAd.load();
                    onInterstitialAdClosed();
                }
            });
            interstitialAd.load();
        }
    }

    private void setupLeadboltInterstitialAd() {
        if (Leadbolt.isEnabled(this)) {
            if (leadboltInterstitialEventListener == null) {
                leadboltInterstitialEventListener = new InterstitialEventListener() {
                    @Override
                    public void onFailedToLoad(int errorCode) {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::InterstitialEventListener::onFailedToLoad()" + errorCode);
                    }

                    @Override
                    public void onLoaded() {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::InterstitialEventListener::onLoaded()");
                    }

                    @Override
                    public void onOpened() {
                        interstitialAdBeingShown = true;
                    }

                    @Override
                    public void onClosed() {
                        interstitialAdBeingShown = false;
                        if (!isFinishing())
                            interstitialAd.load();
                        onInterstitialAdClosed();
                    }
                };
                App.addLeadboltInterstitialEventListener(leadboltInterstitialEventListener);
            }
            interstitialAd = new InAppAd(this);
            interstitialAd.setEventListener(leadboltInterstitialEventListener);
            interstitialAd.load();
        }
    }

    /**
     * Loads only for a live MainActivity with ads supported, then invalidates the menu so the
     * no-ads item reflects the current state.
     */
    private void checkToLoadRewardedVideoAd() {
        if (!isFinishing())
            if (getClass() == MainActivity.class)
                if (Ads.isSupported(this)) {
                    checkToLoadAdMobRewardedVideoAd();
                    supportInvalidateOptionsMenu();
                }
    }

    /**
     * A null ad unit ID skips loading. The previous ad's listener is detached first, so its
     * callbacks no longer reach this activity.
     */
    private void checkToLoadAdMobRewardedVideoAd() {
        if (AdMob.isSupported(this)) {
            final String adId = AdMob.getRewardedVideoAdUnitId(this);
            if (adId != null) {
                if (rewardedVideoAd != null)
                    rewardedVideoAd.setEventListener(null);
                rewardedVideoAd = new pellarex.android.ad_mob.RewardedVideo(this, AppSettings.Ads.getAdMobConsentStatus(this));
                rewardedVideoAd.setEventListener(new RewardedVideoEventListener() {
                    @Override
                    public void onLoaded() {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onLoaded()");
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onOpened() {}

                    @Override
                    public void onStarted() {}

                    @Override
                    public void onClosed() {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onClosed()");
                        // Closing loads a fresh rewarded ad by creating a new object through this
                        // same method.
                        checkToLoadAdMobRewardedVideoAd();
                    }

                    @Override
                    public void onRewarded(Object item) {
                        // The reward arrives through this callback and leads to the ad-free period
                        // and the restart.
                        rewardUserForWatchingVideoAdAndRestart();
                    }

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onFailedToLoad(int errorCode) {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onFailedToLoad() -> " + errorCode);
                        // Falls back to Leadbolt, which destroys this AdMob ad and replaces the
                        // field.
                        checkToLoadLeadboltRewardedVideoAd();
                    }
                });
                rewardedVideoAd.loadAd();
            }
        }
    }

    /**
     * The Leadbolt listener is created and registered with App only once per activity, then reused
     * by every new RewardedAd; onDestroy removes it.
     */
    private void checkToLoadLeadboltRewardedVideoAd() {
        if (Leadbolt.isEnabled(this)) {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.setEventListener(null);
                rewardedVideoAd.destroy();
            }
            if (leadboltRewardedVideoEventListener == null) {
                leadboltRewardedVideoEventListener = new RewardedVideoEventListener() {
                    @Override
                    public void onLoaded() {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onLoaded()");
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onOpened() {}

                    @Override
                    public void onStarted() {}

                    @Override
                    public void onClosed() {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onClosed()");
                        // Calling this method again destroys the closed ad and loads a new
                        // RewardedAd.
                        checkToLoadLeadboltRewardedVideoAd();
                    }

                    @Override
                    public void onRewarded(Object item) {
                        rewardUserForWatchingVideoAdAndRestart();
                    }

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onFailedToLoad(int errorCode) {
                        Log.d("RUY_BED2569D_153", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onFailedToLoad() -> " + errorCode);
                    }
                };
                App.addLeadboltRewardedVideoEventListener(leadboltRewardedVideoEventListener);
            }
            rewardedVideoAd = new RewardedAd(this);
            rewardedVideoAd.setEventListener(leadboltRewardedVideoEventListener);
            rewardedVideoAd.loadAd();
        }
    }

    /**
     * False when no rewarded ad exists.
     */
    protected boolean isRewardedVideoAdLoaded() {
        return rewardedVideoAd != null ? rewardedVideoAd.isLoaded() : false;
    }

    protected void showRewardedVideoAd() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    /**
     * Ending = now + period. Example: now 1,000,000 ms and period 3,600,000 ms give 4,600,000;
     * onResume restarts the task once that time has passed. The restart here makes a new instance
     * that reads the updated setting, with the menu item hidden while ending is later than now.
     */
    private void rewardUserForWatchingVideoAdAndRestart() {
        AppSettings.Ads.setNoAdsRewardedVideosEnding(getContext(),
                                                     System.currentTimeMillis() + AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(getContext()));
        new ActivityWithFragments.IntentBuilder(getContext(), getClass())
                .makeRestartTask()
                .start();
        finish();
    }

    //*********************************************************************************************
    //***** NESTED CLASSES
    //*********************************************************************************************

    @Internal
    public static final class NativeAdFragment extends Fad7 {

        /**
         * Prefix for the argument keys below, so they cannot clash with other entries in the
         * fragment's arguments Bundle.
         */
        private static final String UUID = "7c479561-7d09-4be8-ac0d-68b37a851b1e.NativeAdFragment";

        /**
         * The message to be shown. It can be text or resource ID of the text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_MESSAGE = UUID + ".MESSAGE";
        /**
         * The title of the negative command button. It can be text or resource ID of the text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_NEGATIVE_TEXT = UUID + ".NEGATIVE_TEXT";
        /**
         * The action when user taps on the negative command button.
         * <p><b>Default value</b>: {@link #ACTION_NOTHING}</p>
         */
        @Param(type = Param.Type.INPUT, dataTypes = int.class)
        public static final String EXTRA_NEGATIVE_ACTION = UUID + ".NEGATIVE_ACTION";
        /**
         * The title of the neutral command button. It can be text or resource ID of the text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_NEUTRAL_TEXT = UUID + ".NEUTRAL_TEXT";
        /**
         * The action when user taps on the neutral command button.
         * <p><b>Default value</b>: {@link #ACTION_NOTHING}</p>
         */
        @Param(type = Param.Type.INPUT, dataTypes = int.class)
        public static final String EXTRA_NEUTRAL_ACTION = UUID + ".NEUTRAL_ACTION";
        /**
         * The title of the positive command button. It can be text or resource ID of the text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_POSITIVE_TEXT = UUID + ".POSITIVE_TEXT";
        /**
         * The action when user taps on the positive command button.
         * <p><b>Default value</b>: {@link #ACTION_NOTHING}</p>
         */
        @Param(type = Param.Type.INPUT, dataTypes = int.class)
        public static final String EXTRA_POSITIVE_ACTION = UUID + ".POSITIVE_ACTION";

        /** Nothing will happen, except the fragment get closed. */
        public static final int ACTION_NOTHING = 0;
        /** Close the activity and pause the radio player. */
        public static final int ACTION_EXIT    = 1;
        /** Close the activity only. */
        public static final int ACTION_CLOSE   = 2;

        /**
         * Holds the borrowed ad view. It is emptied on any button tap and in onDestroy so the view
         * is detached and a later popup can take it.
         */
        private ViewGroup bodyView;
        private TextView  textMessage;
        private TextView  textNegative;
        private TextView  textNeutral;
        private TextView  textPositive;

        /**
         * Looks up the action stored in the arguments for the tapped button, using ACTION_NOTHING
         * when none was stored; unknown view IDs also mean ACTION_NOTHING.
         */
        private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int action;
                switch (v.getId()) {
                    case R.id.cmd__negative:
                        action = getArguments().getInt(EXTRA_NEGATIVE_ACTION, ACTION_NOTHING);
                        break;
                    case R.id.cmd__neutral:
                        action = getArguments().getInt(EXTRA_NEUTRAL_ACTION, ACTION_NOTHING);
                        break;
                    case R.id.cmd__positive:
                        action = getArguments().getInt(EXTRA_POSITIVE_ACTION, ACTION_NOTHING);
                        break;
                    default:
                        action = ACTION_NOTHING;
                }

                // The ad view is detached before any action runs, whichever branch is taken.
                bodyView.removeAllViews();
                switch (action) {
                    // Exit finishes the activity and also sends a pause intent to the radio player
                    // service.
                    case ACTION_EXIT:
                        finishActivity();
                        RadioChannelPlayerService.IntentBuilder.newPauser(getContext())
                                .start();
                        break;
                    case ACTION_CLOSE:
                        finishActivity();
                        break;
                    // ACTION_NOTHING and any unknown value only dismiss the popup, keeping the
                    // activity.
                    default:
                        dismiss();

                        // Prepare a new native ad for the next time.
                        getActivity().runOnUiThread(() -> ((BaseAdsActivity) getActivity()).checkToSetupNativeAdFragment());

                }

            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setCancellable(false);
            setIcon(R.mipmap.ic_launcher);
            setStyle(Fad7.STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup contentView;
            // Inflates the layout only for a non-dialog use or an alert-dialog inflater; otherwise
            // it returns null and the view fields stay unset.
            if (!getShowsDialog() || isUsedForAlertDialog(inflater)) {
                contentView = (ViewGroup) inflater.inflate(R.layout.activity__main__fragment__native_ad, container, false);
                bodyView = Views.findById(contentView, R.id.body);
                textMessage = Views.findById(contentView, R.id.text__message);
                textNegative = Views.findById(contentView, R.id.text__negative);
                textNeutral = Views.findById(contentView, R.id.text__neutral);
                textPositive = Views.findById(contentView, R.id.text__positive);
            } else {
                contentView = null;
            }

            return contentView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Uses the activity's loaded native ad view, or an empty TextView so the body still
            // gets a child when no ad is ready.
            final BaseAdsActivity activity = (BaseAdsActivity) getActivity();
            final View adView;
            if (activity.nativeAdViewForNativeAdFragment != null && activity.nativeAdViewForNativeAdFragment.isLoaded() && activity.nativeAdViewForNativeAdFragment.getView() != null)
                adView = activity.nativeAdViewForNativeAdFragment.getView();
            else
                adView = new TextView(getContext());

            // A view can have only one parent, and the ad view may still sit in an earlier popup's
            // body, so that parent is emptied first; this removes all of that parent's children,
            // not just the ad.
            final ViewParent adViewParent = adView.getParent();
            if (adViewParent instanceof ViewGroup)
                ((ViewGroup) adViewParent).removeAllViews();
            bodyView.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A message stored as an Integer is treated as a string resource ID, and anything else
            // is cast to CharSequence; with no message the text view is hidden. The minimize/stay
            // popup sets no message, so its message is hidden.
            if (getArguments().containsKey(EXTRA_MESSAGE)) {
                Object mssg = getArguments().get(EXTRA_MESSAGE);
                if (mssg instanceof Integer)
                    mssg = getString((Integer) mssg);
                textMessage.setText((CharSequence) mssg);
                textMessage.setVisibility(View.VISIBLE);
            } else
                textMessage.setVisibility(View.GONE);

            final View cmdNegative = view.findViewById(R.id.cmd__negative),
                    cmdNeutral = view.findViewById(R.id.cmd__neutral),
                    cmdPositive = view.findViewById(R.id.cmd__positive);

            // Each button follows the same rule: it is shown only if its text key exists. Example:
            // the confirm-exit popup sets negative and positive texts, so the neutral button is
            // hidden.
            if (getArguments().containsKey(EXTRA_NEGATIVE_TEXT)) {
                Object tv = getArguments().get(EXTRA_NEGATIVE_TEXT);
                if (tv instanceof Integer)
                    tv = getString((Integer) tv);
                textNegative.setText((CharSequence) tv);
                cmdNegative.setVisibility(View.VISIBLE);
            } else
                cmdNegative.setVisibility(View.GONE);

            if (getArguments().containsKey(EXTRA_NEUTRAL_TEXT)) {
                Object tv = getArguments().get(EXTRA_NEUTRAL_TEXT);
                if (tv instanceof Integer)
                    tv = getString((Integer) tv);
                textNeutral.setText((CharSequence) tv);
                cmdNeutral.setVisibility(View.VISIBLE);
            } else
                cmdNeutral.setVisibility(View.GONE);

            if (getArguments().containsKey(EXTRA_POSITIVE_TEXT)) {
                Object tv = getArguments().get(EXTRA_POSITIVE_TEXT);
                if (tv instanceof Integer)
                    tv = getString((Integer) tv);
                textPositive.setText((CharSequence) tv);
                cmdPositive.setVisibility(View.VISIBLE);
            } else
                cmdPositive.setVisibility(View.GONE);

            // Hidden buttons get the listener too, but they cannot be tapped while their
            // visibility is GONE.
            for (View v : new View[]{cmdNegative, cmdNeutral, cmdPositive})
                v.setOnClickListener(commandViewsOnClickListener);
        }

        @Override
        public void onDestroy() {
            // Detaching the ad view here lets the activity's native ad be placed in another popup
            // later.
            if (bodyView != null)
                bodyView.removeAllViews();
            super.onDestroy();
        }
    }

}
