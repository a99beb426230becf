package app.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;

import app.App;
import app.BuildConfig;
import app.R;
import app.ads.Ads;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.services.RadioWebService;
import app.utils.AppSettings;
import app.utils.GoogleAnalytics;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import bratania.android.ads.AdMob;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.go.Go;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.CommandReceiver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class BaseActivity extends ActivityWithFragments {

	private final Go            go = App.newGo("BaseActivity");

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Sets the toolbar flag only when the caller has not chosen, and this has to happen before
		// super.onCreate reads the intent.
		if (!getIntent().hasExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR))
			assignIntentBuilder().setUseToolbarAsActionBar();
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.large_screen))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Exact class check: subclasses of MainActivity do not run this start-up work.
		if (getClass() == MainActivity.class) {
			final int appStartCount = AppSettings.incrementAppStartCount(this);
			switch (appStartCount) {
			// On the first start, the 3-day retention event is scheduled for 259200000 ms later (3
			// × 24 × 3600 × 1000), with a 30000 ms value also passed to the scheduler.
			case 1:
				// Report after 3 days that the user still keeps the app.
				CommandReceiver.scheduleCommand(
						BaseActivity.this,
						JobService.IntentBuilder.newAnalyticsEventSender(
								BaseActivity.this,
								GoogleAnalytics.Action.USER_KEPT_APP_FOR_3PLUS_DAYS)
								.buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
						UUID.randomUUID(), System.currentTimeMillis() + 259200000L, 30000L);
				break;
			case 3:
				// User has opened the app for the 3rd time.
				GoogleAnalytics.Action.USER_OPENS_APP_AT_3RD_TIME.sendEvent(this);
				break;
			}

			  // On every later start, the same event is also asked for directly once more than 3
			  // days have passed since installation; JobService sends it only once.
			  if (appStartCount > 1) {
	               /*
	                * Next time they launch the app after first 3 days we will track this event
	                * to analytics. This is to know how many users keep our apps for at least 3
	                * days.
	                */
	               try {
	            	   final PackageInfo info = getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0);
	               	if (System.currentTimeMillis() - info.firstInstallTime > 259200000L)
						JobService.IntentBuilder.newAnalyticsEventSender(this, GoogleAnalytics.Action.USER_KEPT_APP_FOR_3PLUS_DAYS)
								.start();
	               } catch (final Throwable t) {
	            	   go.e(t);
	               }
			  }

			/* Try to check to start the playing last which paused because of a phone call. */
			RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(this).start();
			
			/* Support listening when a phone call is coming. */
			/* ################################################################################## */
			setPermissionsHandler(new PermissionsHandler() {
				@Override
				public String[] getPermissions() {
					return new String[] {
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.PROCESS_OUTGOING_CALLS,
					};
				}

				@Override
				public CharSequence getPermissionsDetailsMessage() {
					return null;
				}

				@Override
				public CharSequence getUserDenialExplainingMessage() {
					return null;
				}

				@Override
				public void onPermissionsApproved() {

				}

				@Override
				public boolean shouldFinishWhenRequestingPermissionsNotApproved() {
					return false;
				}
			});

			/* ################################################################################## */
			if (System.currentTimeMillis() - AppSettings.Ads.getLastServerSynced(this) >= 1800000L)
			  JobService.IntentBuilder.newAdSettingsUpdater(this).start();
		}

		/* If savedInstanceState != null:
		 * 1. Current fragments will use the reference from FragmentManager.
		 * So we don't need to create new ads objects; 2. Updating ad status at this time is not good.*/
		if (savedInstanceState == null)
			checkToUpdateAdConsentStatuses();

	}

	@Override
	public void onBackPressed() {

		// The activity finishes or pops only when no fragment at any depth has handled the back
		// press.
		if (!checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager())) {

			super.onBackPressed();
		}

	}

	/**
	 * Setup the given option menu.
	 *
	 * @param menu the option menu to setup.
	 */
	@CallSuper
	protected void setupCommonOptionMenu(@NonNull final Menu menu) {

	}

	/**
	 * Handle common menu item clicks.
	 *
	 * @param id the ID of the menu item clicked.
	 * @return {@code true} if this method handled and {@code false} if not.
	 */
	@CallSuper
	protected boolean handleCommonMenuItemClicks(final int id) {

		return false;
	}

	/**
	 * Call manually. This method will return {@code true} if any sub-fragment handled the back press
	 * event. It does not call {@link #onBackPressed()}. Remember, you have to check each case of
	 * your fragment to return {@code true} if it handled the event.
	 *
	 * @param fragmentManager the fragment mananger to check.
	 * @return {@code true} if a fragment handled the back press event.
	 */
	protected boolean checkIfSubFragmentsHandledBackPressEvent(@Nullable final FragmentManager fragmentManager) {

		// The search does not stop at the first handler: every fragment, and every nested child,
		// still gets onBackPressed.
		boolean result = false;

		final List<Fragment> fragments = fragmentManager != null ? fragmentManager.getFragments()
				: null;

		if (fragments != null) {
			for (final Fragment f : fragments) {
				if (f instanceof Fad7)
					if (((Fad7) f).onBackPressed())
						result = true;

				final FragmentManager childFragmentManager;
				try {
					// A failure to reach the child manager is logged, and that fragment's children
					// are skipped.
					childFragmentManager = f.getChildFragmentManager();
				} catch (final Throwable t) {
					go.e(t);
					continue;
				}

				final boolean childrenHandled = checkIfSubFragmentsHandledBackPressEvent(childFragmentManager);
				if (!result)
					result = childrenHandled;
			}
		}

		return result;
	}

	/*
	 ***********************************************************************************************
	 * USER'S AD CONSENT STATUES FOR PRIVACY COMPLIANCE.
	 ***********************************************************************************************
	 */

	/**
	 * Start checking to update ad consent statuses for privacy compliance. We only check if the
	 * user consent form is enabled and if current activity class is MainActivity.
	 */
	private final void checkToUpdateAdConsentStatuses() {

		// Runs only on a fresh MainActivity start and only when the consent form is enabled.
		if (Ads.isUserConsentFormEnabled(this) && getClass() == MainActivity.class)
			updateAdConsentStatusesForAdMob();
	}

/* ######[ Synchronize ad consent statuses for privacy compliance from server. ]################### */

	/**
	 * Synchronize necessary user's ad consent statuses for Google AdMob from server. After
	 * successfully obtaining the statuses, is it UNKNOWN? If yes, show privacy policies form to ask.
	 */
	private final void updateAdConsentStatusesForAdMob() {

		final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		for (final String id : AdMob.TEST_DEVICE_IDS)
			consentInformation.addTestDevice(id);

		final String[] publisherIds = { app.ads.AdMob.getPublisherId(this) };
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(final ConsentStatus consentStatus) {

				Log.d(BuildConfig.TAG, BaseActivity.this.getClass() + "#onConsentInfoUpdated() -> " + consentStatus);

				// A known status is saved; UNKNOWN opens the consent form. Any other value does
				// nothing, and a failed update is only logged.
				switch (consentStatus) {
				case PERSONALIZED:
				case NON_PERSONALIZED:
					AppSettings.Ads.setAdMobConsentStatus(BaseActivity.this, consentStatus);
					break;
				case UNKNOWN:
					collectUserAdConsentForAdMob();
					break;
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(final String action) {

				Log.d(BuildConfig.TAG, BaseActivity.this.getClass() + "#onFailedToUpdateConsentInfo() -> " + action);
			}
		});
	}

	/*
	 ***********************************************************************************************
	 * COLLECT USER'S AD CONSENT STATUSES FOR PRIVACY COMPLIANCE FROM USER.
	 ***********************************************************************************************
	 */

	/**
	 * Call manually. Start collecting user's statuses.
	 */
	protected final void collectUserAdConsent() {

		if (Ads.isUserConsentFormEnabled(this))
			collectUserAdConsentForAdMob();
	}

/* ######[ Get user's ad consent statuses for privacy compliance for Google AdMob. ]############### */

	/**
	 * Start collecting user's consent statuses for Google AdMob.
	 */
	private final void collectUserAdConsentForAdMob() {

		final URL privacyPolicyUrl;
		try {
			// An invalid privacy policy URL is logged, and no form is shown.
			privacyPolicyUrl = new URL(RadioWebService.ServerFactory.getServer(this)
					.getUrlOfPrivacyPolicies(this).toString());
		} catch (final MalformedURLException e) {
			Log.e(BuildConfig.TAG, e.getMessage(), e);
			return;
		}

		// The listener needs the form object, which does not exist until build() returns, so the
		// reference is filled in after the builder has finished.
		final AtomicReference<ConsentForm> form = new AtomicReference<>();
		form.set(new ConsentForm.Builder(this, privacyPolicyUrl).withListener(new ConsentFormListener() {
			@Override
			public void onConsentFormLoaded() {

				Log.d(BuildConfig.TAG, BaseActivity.this.getClass() + "#onConsentFormLoaded()");

				// The form is not shown when the activity is already finishing, because it may
				// have loaded after the user left.
				if (!isFinishing())
					form.get().show();
			}

			@Override
			public void onConsentFormOpened() {
				// ignore.
			}

			@Override
			public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {

				// Whatever status the form returns, including UNKNOWN, is saved.
				AppSettings.Ads.setAdMobConsentStatus(BaseActivity.this, consentStatus);
			}

			@Override
			public void onConsentFormError(final String error) {

				Log.e(BuildConfig.TAG, BaseActivity.this.getClass() + "#onConsentFormError() -> " + error);
			}
		}).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build());

		form.get().load();
	}

}
