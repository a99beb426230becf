/*
 * Runs a background update of the stored newspaper list and each newspaper's feeds. An intent
 * built by IntentBuilder reaches onStartCommand, which hands it to an RssNewsUpdater task. The
 * task reads JSON from an embedded raw resource or from the web service over HTTP with Basic auth.
 * Gson maps the JSON onto the Gson* classes. The parsed list is then compared with the provider's
 * rows by newspaper ID, and every insert, update and delete goes into one applyBatch call, with
 * the time of the last successful update saved to settings.
 */
package pellarex.android.rssnews.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import pellarex.android.rssnews.Notifications;
import pellarex.android.rssnews.R;
import pellarex.android.rssnews.RssNews;
import pellarex.android.rssnews.WebServices;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.providers.RssNewsProvider.Newspaper;
import pellarex.android.rssnews.providers.RssNewsSettings;

import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.WakeLockService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class RssNewsUpdaterService extends BaseService {

	private static final String CLASSNAME = RssNewsUpdaterService.class.getName();

	public static final String ACTION_UPDATE = CLASSNAME + ".UPDATE";

	@Param(type = Param.Type.INPUT, required = true, dataTypes = { PendingIntent.class })
	public static final String EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT = CLASSNAME
			+ ".NOTIFICATION_CONTENT_PENDING_INTENT";

	public static final String EXTRA_UPDATE_VIA_WIFI_ONLY = CLASSNAME + ".UPDATE_VIA_WIFI_ONLY";

	@Param(type = Param.Type.INPUT, dataTypes = { boolean.class })
	public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER = CLASSNAME + ".ALWAYS_UPDATE_FROM_SERVER";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or any action other than ACTION_UPDATE, goes to the base class unchanged,
		// so only the update action starts work here.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();
		if (ACTION_UPDATE.equals(action)) {
			executeCommand(new RssNewsUpdater(intent, flags, startId));
			// START_STICKY asks the system to recreate the service if it is killed while the
			// update task is queued or running.
			return START_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}// onStartCommand()

	/**
	 * Builder for intents that start this service.
	 */
	public static class IntentBuilder extends WakeLockService.IntentBuilder {

		/**
		 * The class name serves as the URI authority, and newUpdater appends the action as a path,
		 * so each action gets its own data URI on the intent.
		 */
		private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

		/**
		 * Initialize a builder.
		 * 
		 * @param context
		 *            the context.
		 * @param action
		 *            the action.
		 * @param data
		 *            the data URI.
		 */
		private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri data) {
			super(context, RssNewsUpdaterService.class, action, data);
		}

		/**
		 * Creates a builder for updating newspapers.
		 * 
		 * @param context
		 *            the context.
		 * @param notificationContentPendingIntent
		 *            the content intent of the notification.
		 * @return the builder.
		 */
		@NonNull
		public static IntentBuilder newUpdater(@NonNull Context context,
				@NonNull PendingIntent notificationContentPendingIntent) {
			// The required notification PendingIntent is set at creation, so the foreground
			// notification built in run always has a content intent.
			return new IntentBuilder(context, ACTION_UPDATE, DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE).build())
					.setNotificationContentPendingIntent(notificationContentPendingIntent);
		}

		@NonNull
		public <T extends IntentBuilder> T setNotificationContentPendingIntent(
				@Nullable PendingIntent pendingIntent) {
			getIntent().putExtra(EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT, pendingIntent);
			// The cast is unchecked and lets subclasses chain setters without casting themselves.
			// It fails only if T is bound to a type this builder is not.
			return (T) this;
		}

		@NonNull
		public <T extends IntentBuilder> T setUpdateViaWiFiOnly(boolean flag) {
			getIntent().putExtra(EXTRA_UPDATE_VIA_WIFI_ONLY, flag);
			return (T) this;
		}

		@NonNull
		public <T extends IntentBuilder> T setAlwaysUpdateFromServer(boolean flag) {
			getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, flag);
			return (T) this;
		}

	}// IntentBuilder

	private final class RssNewsUpdater extends ForegroundTask {

		private final String CLASSNAME = this.getClass().getName();

		/**
		 * The server is resolved once per task, and its host, port, paths, credentials and date
		 * format are shared by downloading and saving.
		 */
		private final WebServices.Server server = WebServices.ServerFactory.getServer(getContext());

		/**
		 * Set by run only when the embedded JSON resource opens. A null value is what sends
		 * downloadNewspapers to the network instead.
		 */
		private InputStream rssNewsJsonInputStream;

		/**
		 * 
		 * @param intent
		 *            the Intent.
		 * @param flags
		 *            the flags.
		 * @param startId
		 *            the ID.
		 */
		public RssNewsUpdater(@NonNull Intent intent, int flags, int startId) {
			super(intent, flags, startId);
		}// constructor

		@Override
		public void run() {
			try {
				// The embedded database is used only when the caller did not force a server update
				// and the resource flag allows it. A missing resource is logged, the stream stays
				// null, and the code falls back to the network.
				if (!getIntent().getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false)
						&& getResources()
								.getBoolean(
										R.bool.rn__650a8c99__web_service__use_embedded_databases_if_available)) {
					try {
						rssNewsJsonInputStream = getResources().openRawResource(R.raw.rn__650a8c99__rss_news__json);
						Log.i(RssNews.TAG, CLASSNAME + "#run() >> Using default JSON database from: "
								+ getResources().getResourceName(R.raw.rn__650a8c99__rss_news__json));
					} catch (Resources.NotFoundException e) {
						Log.e(RssNews.TAG, e.getMessage(), e);
					}
				}// if

				// Network checks apply only to the server path. With the Wi-Fi-only extra set, the
				// task returns early unless Wi-Fi is enabled, even on another working network.
				if (rssNewsJsonInputStream == null) {
					if (!Networks.isNetworkAvailable(getContext()))
						return;

					if (getIntent().getBooleanExtra(EXTRA_UPDATE_VIA_WIFI_ONLY, false)
							&& !Networks.isWifiEnabled(getContext()))
						return;
				}// if ( rssNewsJsonInputStream==null )

				String msg = getString(R.string.rn__650a8c99__msg__updating_news);
				// The service enters the foreground before any parsing or downloading, and the
				// notification uses the same message for ticker and text.
				startForeground(Notifications.getIdForRssNewsUpdaterService(getContext()),
						R.drawable.rn__650a8c99__ic__stat__main,
						getIntent().<PendingIntent> getParcelableExtra(EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT),
						msg, getApplicationInfo().loadLabel(getPackageManager()), msg);

				List<GsonNewspaper> gsonNewspapers = downloadNewspapers();
				// A null list means parsing or downloading failed, and an empty list means nothing
				// was received. In both cases the provider is left untouched.
				if (gsonNewspapers != null && !gsonNewspapers.isEmpty())
					saveNewspapersAndDownloadLogos(gsonNewspapers);
			} finally {
				// The early returns above also pass through here, so stopForeground runs and post
				// pending intents are sent on those paths too. They are skipped only when the task
				// was interrupted or cancelled.
				if (rssNewsJsonInputStream != null) {
					try {
						rssNewsJsonInputStream.close();
					} catch (IOException e) {
						Log.e(RssNews.TAG, e.getMessage(), e);
					}
				}// if
				stopForeground();
				if (!isInterrupted() && !isCancelled())
					sendPostPendingIntents();
			}// try
		}// run()

		/**
		 * Loads newspapers from the embedded database if it is open, otherwise
		 * from the web service.
		 * 
		 * @return the list, or {@code null} if something went wrong.
		 */
		@Nullable
		private List<GsonNewspaper> downloadNewspapers() {
			List<GsonNewspaper> result = null;

			if (rssNewsJsonInputStream != null) {
				try {
					result = parseRssNewsJsonStreamAndCloseItWhenDone(rssNewsJsonInputStream);
				} catch (IOException e) {
					Log.e(RssNews.TAG, e.getMessage(), e);
				}
			} else {
				String url = new Uri.Builder()
						.scheme("http")
						.encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
						.encodedPath(server.getUriPathForNewspapers())
						.appendQueryParameter(server.getParamForCountryCode(),
								getString(R.string.rn__650a8c99__web_service__country_code))
						.appendQueryParameter(server.getParamForIncluding(), "feeds").build().toString();

				HttpURLConnection connection = null;
				try {
					connection = Networks.openHttpConnection(url);
					// Sends the credentials as "username:password" in Base64. NO_WRAP keeps the
					// encoded value on one line, so the header carries no trailing newline.
					connection.setRequestProperty(
							"Authorization",
							"Basic "
									+ Base64.encodeToString(String.format("%s:%s", server.getUsername(),
											new String(server.getPassword())).getBytes(), Base64.NO_WRAP));
					connection.connect();

					int responseCode = connection.getResponseCode();
					// Only HTTP 200 is parsed. Any other code is logged and leaves the result
					// null, which makes run skip saving.
					switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						result = parseRssNewsJsonStreamAndCloseItWhenDone(connection.getInputStream());
						break;

					default:
						Log.d(CLASSNAME, "downloadNewspapers() >> responseCode=" + responseCode);
					}// switch
				} catch (Throwable t) {
					Log.e(RssNews.TAG, t.getMessage(), t);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}// if

			return result;
		}// downloadNewspapers()

		/**
		 * Parse the result into {@code List<GsonNewspaper>} instance and close
		 * the stream. Data is parsed while reading from the stream.
		 * 
		 * @param inputStream
		 *            the stream.
		 * @return the list, or {@code null} if something went wrong.
		 * @throws IOException
		 *             if closing the stream fails.
		 */
		@Nullable
		private List<GsonNewspaper> parseRssNewsJsonStreamAndCloseItWhenDone(@NonNull InputStream inputStream)
				throws IOException {
			List<GsonNewspaper> result;
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
				try {
					Gson gson = new Gson();
					// Gson fills fields by their JSON names, so the root object must hold a "data"
					// array, and each entry must use keys such as id, name, logo, updated_at and
					// feeds.
					GsonData data = gson.fromJson(reader, GsonData.class);
					result = data != null ? data.data : null;
				} finally {
					reader.close();
				}// try
			} catch (Throwable t) {
				Log.e(RssNews.TAG, t.getMessage(), t);
				return null;
			} finally {
				inputStream.close();
			}// try

			return result;
		}// parseRssNewsJsonStreamAndCloseItWhenDone()

		/**
		 * Saves newspapers and their feeds to the provider, and deletes stored
		 * newspapers that are no longer listed.
		 * <p>
		 * NOTE: this method does not check if the thread was interrupted or
		 * not. Please check yourself.
		 * </p>
		 */
		private void saveNewspapersAndDownloadLogos(@NonNull List<GsonNewspaper> gsonNewspapers) {
			final Uri uriNewspapers = SimpleContract.getContentUri(getContext(), RssNewsProvider.class,
					RssNewsProvider.Newspapers.class);
			final Uri uriFeeds = SimpleContract.getContentUri(getContext(), RssNewsProvider.class,
					RssNewsProvider.Feeds.class);

			ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

			// The returned list is sorted by newspaper_id because the query orders by that column.
			// The binary search below depends on this order.
			List<Newspaper> oldNewspapers = getAllNewspapersAndMarkOld(uriNewspapers, cpo);

			// updated_at strings are parsed with the server's date format pattern. An entry whose
			// date does not parse is logged and skipped, so it is neither inserted nor updated.
			DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());

			// Orders Newspaper objects by newspaperId to match the sort order of the stored list.
			final Comparator<Newspaper> newspaperComparator = new Comparator<Newspaper>() {

				@Override
				public int compare(Newspaper lhs, Newspaper rhs) {
					return (int) (lhs.newspaperId - rhs.newspaperId);
				}
			};

			for (GsonNewspaper newspaper : gsonNewspapers) {

				long updatedAt;
				try {
					updatedAt = dateFormat.parse(newspaper.updated_at).getTime();
				} catch (Throwable t) {
					Log.e(RssNews.TAG, t.getMessage(), t);
					continue;
				}// try

				boolean insertFeeds;

				Newspaper oldNewspaper = new Newspaper();
				oldNewspaper.newspaperId = newspaper.id;
				// Each match is removed from oldNewspapers, so after the loop the list holds only
				// stored newspapers the server no longer lists. For example, stored IDs [3, 7, 9]
				// and JSON IDs 7 and 12: 7 is found and removed, 12 is inserted, and 3 and 9 are
				// deleted.
				int idx = Collections.binarySearch(oldNewspapers, oldNewspaper, newspaperComparator);
				if (idx >= 0) {// found
					oldNewspaper = oldNewspapers.get(idx);
					oldNewspapers.remove(idx);

					ContentProviderOperation.Builder builder = CPOBuilder.newUpdate(ContentUris.withAppendedId(
							uriNewspapers, oldNewspaper._id));

					// A stored newspaper is rewritten only when the server timestamp is strictly
					// newer. An equal or older timestamp leaves both the row and its feeds as they
					// are.
					if (updatedAt > oldNewspaper.updatedAt) {

						builder.withValue("display_name", newspaper.name)
								.withValue("logo_uri", newspaper.logo)
								.withValue("updated_at", updatedAt);
						cpo.add(builder.build());

						insertFeeds = true;

						/* remove old feeds, to insert new feeds later */
						cpo.add(CPOBuilder
								.newDelete(
										uriFeeds,
										Strings.join("newspaper_id", '=',
												oldNewspaper.newspaperId)).build());
					} else {
						insertFeeds = false;
					}// if

				} else {
					cpo.add(CPOBuilder.newInsert(uriNewspapers)
							.withValue("newspaper_id", newspaper.id)
							.withValue("display_name", newspaper.name)
							.withValue("logo_uri", newspaper.logo)
							.withValue("updated_at", updatedAt).build());

					insertFeeds = true;
				}// if

				/* insert feeds if necessary */
				if (insertFeeds && newspaper.feeds != null && newspaper.feeds.data != null) {
					// item_order records each feed's position in the JSON array, starting at zero,
					// so the server's order can be rebuilt. A null url is stored as null, and any
					// other url is trimmed.
					for (int i = 0; i < newspaper.feeds.data.size(); ++i) {
						GsonNewspaperFeed feed = newspaper.feeds.data.get(i);
						cpo.add(CPOBuilder.newInsert(uriFeeds)
								.withValue("feed_id", feed.id)
								.withValue("newspaper_id", newspaper.id)
								.withValue("display_name", feed.name)
								.withValue("url", feed.url != null ? feed.url.trim() : null)
								.withValue("item_order", i).build());
					}// for i
				}// if
			}// for

			// Feed and newspaper deletes for unlisted entries are appended last, after all inserts
			// and updates.
			deleteNewspapers(oldNewspapers, cpo);

			try {
				// Every queued operation goes to the provider in a single applyBatch. The
				// last-update time is saved only when that call completes without throwing.
				getContentResolver().applyBatch(uriNewspapers.getAuthority(), cpo);
				RssNewsSettings.setNewspapersLastUpdate(getContext(), System.currentTimeMillis());
			} catch (Throwable t) {
				Log.e(RssNews.TAG, t.getMessage(), t);
			}// try
		}// saveNewspapersAndDownloadLogos()

		/**
		 * Get all stored {@link Newspaper}s, ordered by newspaper ID.
		 * 
		 * @param uriNewspapers
		 *            the content URI for newspapers.
		 * @param cpo
		 *            the list of {@link ContentProviderOperation}.
		 * @return the list of stored newspapers.
		 */
		@NonNull
		private List<Newspaper> getAllNewspapersAndMarkOld(@NonNull Uri uriNewspapers,
				@NonNull List<ContentProviderOperation> cpo) {
			List<Newspaper> result = new ArrayList<Newspaper>();

			String[] projection = { "_id", "newspaper_id", "logo_uri", "updated_at" };
			String order = "newspaper_id";
			// Only the columns needed for matching and comparing are read. If the cursor is null
			// or empty, the result is an empty list, and every JSON newspaper is then inserted.
			Cursor cursor = getContentResolver().query(uriNewspapers, projection, null, null, order);
			if (cursor != null)
				try {
					if (cursor.moveToFirst()) {
						int colId = cursor.getColumnIndex("_id");
						int colNewspaperId = cursor.getColumnIndex("newspaper_id");
						int colLogoUri = cursor.getColumnIndex("logo_uri");
						int colUpdatedAt = cursor.getColumnIndex("updated_at");
						do {
							Newspaper newspaper = new Newspaper();

							newspaper._id = cursor.getLong(colId);
							newspaper.newspaperId = cursor.getLong(colNewspaperId);
							newspaper.logoUri = cursor.getString(colLogoUri);
							newspaper.updatedAt = cursor.getLong(colUpdatedAt);

							result.add(newspaper);
						} while (cursor.moveToNext());
					}// if
				} finally {
					cursor.close();
				}// try

			return result;
		}// getAllNewspapersAndMarkOld()

		private void deleteNewspapers(@NonNull List<Newspaper> newspapers, @NonNull List<ContentProviderOperation> cpo) {
			final Uri uriNewspapers = SimpleContract.getContentUri(getContext(), RssNewsProvider.class,
					RssNewsProvider.Newspapers.class);
			final Uri uriFeeds = SimpleContract.getContentUri(getContext(), RssNewsProvider.class,
					RssNewsProvider.Feeds.class);
			for (Newspaper newspaper : newspapers) {

				// Each newspaper's feeds are deleted by newspaper_id before its own row is deleted
				// by _id, with both operations queued in that order.
				cpo.add(CPOBuilder
						.newDelete(
								uriFeeds,
								Strings.join("newspaper_id", '=',
										newspaper.newspaperId)).build());

				cpo.add(CPOBuilder.newDelete(ContentUris.withAppendedId(uriNewspapers, newspaper._id)).build());

			}// for
		}// deleteNewspapers()

	}// RssNewsUpdater

	/**
	 * This is to decode JSON data.
	 */
	private static class GsonData {
		/**
		 * The top-level JSON array of newspapers. It stays null if the key is missing, and that
		 * makes parsing return null.
		 */
		public List<GsonNewspaper> data;
	}// GsonData

	/**
	 * A newspaper in JSON data.
	 */
	private static class GsonNewspaper {
		public long id;
		public String name;
		public String url;
		public String logo;
		/**
		 * Kept as text and parsed later with the server's date format, so a bad date drops only
		 * that one newspaper.
		 */
		public String updated_at;
		public GsonNewspaperFeeds feeds;
	}// GsonNewspaper

	/**
	 * Feeds of a newspaper.
	 */
	private static class GsonNewspaperFeeds {
		/**
		 * The feeds object nests its array under "data". Either level may be null, and then no
		 * feeds are inserted.
		 */
		List<GsonNewspaperFeed> data;
	}// GsonNewspaperFeeds

	/**
	 * A feed of a newspaper.
	 */
	private static class GsonNewspaperFeed {
		public long id;
		public String name;
		public String url;
	}// GsonNewspaperFeed
}
