/*
 * Presents a swipeable set of feature slides and lets the user unlock those features by watching a
 * rewarded video ad. onCreate builds the pager from a resource array through FragmentAdapter,
 * wires the indicator and three buttons, then requests an ad; the OK button stays disabled until
 * the ad reports it has loaded. The page-change and click listeners share the pager and adapter:
 * they recolour the status bar for each slide and swap the forward button for OK on the last
 * slide. On reward, three feature flags are saved, the news updater and a broadcast are started,
 * and the main task is restarted. If ads are unsupported or fail to load, an error dialog is
 * shown, and any message it sends back closes the activity through the Fad7 messenger.
 */
package app.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.App;
import app.R;
import app.ads.AdMob;
import app.fragments.SimpleInfoFragment;
import app.utils.AppSettings;
import app.widgets.ViewPagerIndicator;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import pellarex.android.rssnews.services.RssNewsUpdaterService;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.underdogs.Api;
import bratania.android.underdogs.DrawableRes;
import bratania.android.underdogs.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows slides of features, which get enabled after watching a rewarded video ad.
 */
public final class FullFeaturesEnablerActivity extends BaseActivity {

    private static final String CLASSNAME = FullFeaturesEnablerActivity.class.getName();

    /**
     * Task id that getMessenger and fad7Messenger use to recognise callbacks from the error
     * dialog.
     */
    private static final int TASK_ID__UNKNOWN_ERROR_MESSAGE = 99;

    private final Go go = App.newGo("FullFeaturesEnablerActivity");

    private ViewPager pager;
    private ViewPagerIndicator pagerIndicator;
    private View progressBar;
    private ImageView buttonGoBack, buttonGoForward, buttonOk;

    private FragmentAdapter fragmentAdapter;

    private RewardedVideoAd rewardedVideoAd;

    /**
     * Launches through the library's IntentBuilder so the activity gets the extras its base class
     * expects.
     */
    public static void start(@NonNull final Context context) {
        new ActivityWithFragments.IntentBuilder(context, FullFeaturesEnablerActivity.class).start();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Configured before super.onCreate() so the layout is in place when the views are looked
        // up below.
        assignIntentBuilder() //
                .setUseToolbarAsActionBar(false) //
                .setLayoutId(R.layout.activity__full_features_enabler);
        super.onCreate(savedInstanceState);

        pager = Views.findById(this, R.id.pager);
        pagerIndicator = Views.findById(this, R.id.view_pager_indicator);
        progressBar = findViewById(R.id.progress_bar);
        buttonGoBack = Views.findById(this, R.id.button__go_back);
        buttonGoForward = Views.findById(this, R.id.button__go_forward);
        buttonOk = Views.findById(this, R.id.button__ok);

        pager.addOnPageChangeListener(pagerOnPageChangeListener);

        // The adapter is kept in a field because both listeners read slide arguments and the page
        // count from it.
        pager.setAdapter(fragmentAdapter = new FragmentAdapter(FullFeaturesEnablerActivity.this, getSupportFragmentManager()));

        pagerIndicator.setViewPager(pager);

        for (final View button : new View[]{buttonGoBack, buttonGoForward, buttonOk})
            button.setOnClickListener(buttonsOnClickListener);

        // ViewPager does not report the initial page through onPageSelected, so the first slide's
        // colour is applied by hand here; an empty slide array makes get(0) throw.
        updateStatusBarColor(fragmentAdapter.getFragmentInfos().get(0).args
                .getInt(SimpleInfoFragment.EXTRA_BACKGROUND_DRAWABLE_ID));
        // rewardedVideoAd is still null at this point, so updateUiForButtonOk leaves OK disabled
        // with its disabled tint.
        updateUiForButtonGoBack();
        updateUiForButtonGoForward();
        updateUiForButtonOk();

        final String adUnitId = AdMob.getRewardedVideoAdUnitId(this);

        // With no ad support or no unit id, no ad is requested and rewardedVideoAd stays null, so
        // the lifecycle methods skip it and pressing OK shows this error again.
        if (!AdMob.isSupported(getContext()) || adUnitId == null) {
            showUnknownErrorMessage();
            return;
        }

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                go.d("#onRewarded()");
                // All three features are switched on together before the app restarts, so the new
                // task sees them enabled.
                AppSettings.Features.setAudioEffectsEnabled(getContext(), true);
                AppSettings.Features.setSchedulesEnabled(getContext(), true);
                AppSettings.Features.setNewsEnabled(getContext(), true);
                // The updater gets a pending intent that restarts MainActivity's task once it
                // runs.
                RssNewsUpdaterService.IntentBuilder
                        .newUpdater(getContext(), MainActivity.makeRestartTaskPendingIntent(getContext()))
                        .start();
                Gi3.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED");
                // This activity is finished before the main task is restarted, so it does not stay
                // on the back stack.
                finish();
                new MainActivity.IntentBuilder(FullFeaturesEnablerActivity.this).makeRestartTask().start();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                go.d("#onRewardedVideoAdFailedToLoad() >> " + errorCode);
                // OK stays disabled because isLoaded() is still false.
                showUnknownErrorMessage();
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                go.d("#onRewardedVideoAdLoaded()");
                progressBar.setVisibility(View.GONE);
                // updateUiForButtonOk recomputes the enabled state from isLoaded() and picks the
                // enabled tint.
                buttonOk.setEnabled(true);
                updateUiForButtonOk();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                go.d("#onRewardedVideoAdOpened()");
            }

            @Override
            public void onRewardedVideoStarted() {
                go.d("#onRewardedVideoStarted()");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                go.d("#onRewardedVideoAdClosed()");
                // Closing the ad finishes the activity whether or not a reward was granted; a
                // granted reward has already started the restart.
                finish();
            }

            @Override
            public void onRewardedVideoCompleted() {
                go.d("#onRewardedVideoCompleted()");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                go.d("#onRewardedVideoAdLeftApplication()");
            }
        });
        rewardedVideoAd.loadAd(adUnitId, AdMob.newAdRequest(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is only told about lifecycle changes when it was created, which onCreate skips
        // when ads are unsupported.
        if (rewardedVideoAd != null)
            rewardedVideoAd.resume(this);
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause(), and destroyed before super.onDestroy() below.
        if (rewardedVideoAd != null)
            rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public Messenger getMessenger(final Fad7 fad7) {
        // Only the error dialog's task is routed here; any other task falls back to the base
        // class.
        switch (fad7.getTaskId()) {
            case TASK_ID__UNKNOWN_ERROR_MESSAGE:
                return fad7Messenger;
            default:
                return super.getMessenger(fad7);
        }
    }

    @NonNull
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(final Fad7 fad7, final int taskId, final Message msg) {
            super.handleMessage(fad7, taskId, msg);
            switch (taskId) {
                case TASK_ID__UNKNOWN_ERROR_MESSAGE:
                    finish();
                    break;
            }
        }
    });

    @Api(level = Build.VERSION_CODES.LOLLIPOP, required = false)
    private void updateStatusBarColor(@DrawableRes int bgDrawableId) {
        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        final Window window = getWindow();
        if (window == null)
            return;

        int color;

        // The slide background is used only when it is a color resource; a drawable id, or 0 for a
        // missing attribute, falls back to the theme's colorPrimaryDark.
        if (bgDrawableId > 0
                && "color".equals(getResources().getResourceTypeName(bgDrawableId)))
            color = Ru.getColor(this, bgDrawableId);
        else
            color = Ru.getAttrColor(this, R.attr.colorPrimaryDark, -1);

        // The translucent flag must be cleared and the bar-background flag set for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    private void updateUiForButtonGoBack() {
        final int color = Ru.getColor(this, R.color.activity__full_features_enabler__button__go_back__filter);
        // A tint with zero alpha means no tint: for a fully transparent colour the filter is
        // cleared instead of applied.
        if (Color.alpha(color) > 0)
            buttonGoBack.setColorFilter(color);
        else buttonGoBack.clearColorFilter();
    }

    private void updateUiForButtonGoForward() {
        final int color = Ru.getColor(this, R.color.activity__full_features_enabler__button__go_forward__filter);
        if (Color.alpha(color) > 0)
            buttonGoForward.setColorFilter(color);
        else buttonGoForward.clearColorFilter();
    }

    private void updateUiForButtonOk() {
        // Enabled only once an ad exists and has loaded; the tint resource is then chosen from
        // that enabled state.
        buttonOk.setEnabled(rewardedVideoAd != null && rewardedVideoAd.isLoaded());
        int color = Ru.getColor(this,
                buttonOk.isEnabled()
                        ? R.color.activity__full_features_enabler__button__done__filter
                        : R.color.activity__full_features_enabler__button__done__filter__disabled);
        if (Color.alpha(color) > 0)
            buttonOk.setColorFilter(color);
        else buttonOk.clearColorFilter();
    } /* updateUiForButtonOk() */

    /**
     * Unknown reason, show error to the user. {@linkplain #TASK_ID__UNKNOWN_ERROR_MESSAGE}
     */
    private void showUnknownErrorMessage() {
        // Registers this activity as messenger provider under the error task id, so dialog
        // callbacks reach getMessenger and then fad7Messenger.
        new Fad7(TASK_ID__UNKNOWN_ERROR_MESSAGE, new MessengerProvider[]{this})
                .setMessage(R.string.msg__unknown_error_try_again)
                .setOnDismissListener(Message.obtain(null, -13))
                .setNegativeButton(android.R.string.ok)
                .show(getSupportFragmentManager());
    } /* showUnknownErrorMessage() */

    private final ViewPager.OnPageChangeListener pagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            super.onPageSelected(position);

            updateStatusBarColor(fragmentAdapter.getFragmentInfos().get(position).args
                    .getInt(SimpleInfoFragment.EXTRA_BACKGROUND_DRAWABLE_ID));
            // Back is INVISIBLE on the first page so it keeps its layout space; forward and OK are
            // GONE in turn. With three slides, position 2 gives showGoForward false, so only OK
            // shows.
            buttonGoBack.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            final boolean showGoForward = position < fragmentAdapter.getCount() - 1;
            buttonGoForward.setVisibility(showGoForward ? View.VISIBLE : View.GONE);
            buttonOk.setVisibility(!showGoForward ? View.VISIBLE : View.GONE);

            // Refreshes OK on every page change, since the ad may have loaded while the user was
            // swiping.
            updateUiForButtonOk();
        }
    };

    private final View.OnClickListener buttonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The bounds checks keep back and forward from moving past the first or last page.
            final int oldPos = pager.getCurrentItem();
            switch (v.getId()) {
                case R.id.button__go_back:
                    if (oldPos > 0)
                        pager.setCurrentItem(oldPos - 1);
                    break;
                case R.id.button__go_forward:
                    if (oldPos < fragmentAdapter.getCount() - 1)
                        pager.setCurrentItem(oldPos + 1);
                    break;
                case R.id.button__ok:
                    // The ad is shown only when loaded; otherwise the user gets the error dialog.
                    if (rewardedVideoAd != null && rewardedVideoAd.isLoaded())
                        rewardedVideoAd.show();
                    else showUnknownErrorMessage();
                    break;
            }
        } /* onClick() */
    };

    /**
     * Builds one SimpleInfoFragment description per entry of the slides array, and creates the
     * fragments from those descriptions on demand.
     */
    private final class FragmentAdapter extends AmateurFragmentStatePagerAdapter {

        private final List<ActivityWithFragments.FragmentInfo> fragmentInfos = new ArrayList<>();

        public FragmentAdapter(@NonNull final Context context,
                               final FragmentManager fm) {
            super(fm);
            // Each array entry is a style resource whose styleable attributes give the background
            // at index 0 and the image at index 1, both 0 when missing.
            final TypedArray slideAttrsRes = context.getResources()
                    .obtainTypedArray(R.array.activity__full_features_enabler__slides);
            try {
                for (int i = 0; i < slideAttrsRes.length(); i++) {
                    final TypedArray slideAttrs = context.obtainStyledAttributes( //
                            slideAttrsRes.getResourceId(i, 0), R.styleable.FullFeaturesEnablerActivity);
                    try {
                        final Bundle args = new Bundle();
                        args.putInt(SimpleInfoFragment.EXTRA_BACKGROUND_DRAWABLE_ID,
                                slideAttrs.getResourceId(0, 0));
                        args.putInt(SimpleInfoFragment.EXTRA_IMAGE_DRAWABLE_ID,
                                slideAttrs.getResourceId(1, 0));
                        fragmentInfos.add(new ActivityWithFragments.FragmentInfo(SimpleInfoFragment.class, args));
                    } finally {
                        // Each styled TypedArray is recycled in a finally block, as is the outer
                        // array, even when reading an entry throws.
                        slideAttrs.recycle();
                    }
                }
            } finally {
                slideAttrsRes.recycle();
            }
        } /* Constructor */

        @Override
        public Fragment getItem(final int position) {
            // A fresh fragment is built from the stored info each time the pager asks for one.
            return fragmentInfos.get(position).newFragment();
        }

        @Override
        public int getCount() {
            return fragmentInfos.size();
        }

        @NonNull
        public List<ActivityWithFragments.FragmentInfo> getFragmentInfos() {
            // Returns the live list, so callers read the same slide arguments the pager uses.
            return fragmentInfos;
        }
    } /* FragmentAdapter */

} /* FullFeaturesEnablerActivity */
