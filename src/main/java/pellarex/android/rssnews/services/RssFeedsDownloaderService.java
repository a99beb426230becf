/*
 * Downloads one feed per request and replaces its stored items. An ACTION_DOWNLOAD_FEED intent
 * becomes a FeedDownloader handed to executeCommand. Its run reads the feed's url and
 * last_download from the feeds table, may skip a feed fetched within MIN_DOWNLOAD_PERIOD, fetches
 * the url, detects the charset and root tag, and parses RSS or Atom roots into items. One batch
 * then deletes the feed's old rows in the rss_feeds table and inserts the new ones, after which
 * the feed row gets a fresh last_download and content_type. A synchronized list of the feed IDs in
 * progress is shared by all downloaders, both to drop duplicate requests and to report progress
 * through getBundleValue.
 */
package pellarex.android.rssnews.services;

import static bratania.android.simpleprovider.utils.Strings.join;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import pellarex.android.rssnews.R;
import pellarex.android.rssnews.RssNews;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.providers.RssNewsProvider.Feeds;
import pellarex.android.rssnews.providers.RssNewsProvider.RssFeeds;

import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.WakeLockService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javaxt.rss.Feed;
import javaxt.rss.Item;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * RSS feeds downloader service.
 */
public final class RssFeedsDownloaderService extends WakeLockService {

    /**
     * 30 minutes. If difference between last download time and current time is not great than this
     * value, a download-request will be ignored.
     */
    public static final long MIN_DOWNLOAD_PERIOD = 1800000;

    /** Maximum allowed feed file size. Don't want to read too much. Eh? :P */
    private static final int MAX_FEED_FILE_SIZE_ALLOWED = 3 * 1024 * 1024;

    /** Update icons in database after downloading, minimum period. */
    private static final long DB_ICONS_UPDATE_MIN_PERIOD = 3000;

    /** Maximum allowed image file size. Don't want to read too much. Eh? :P */
    private static final int MAX_IMAGE_FILE_SIZE_ALLOWED = 1024 * 1024;

    /**
     * Class name.
     */
    private static final String CLASSNAME = RssFeedsDownloaderService.class.getName();

    /**
     * Action: download a RSS feed.
     * <ul>
     * <li>{@link #EXTRA_FEED_ID} (required)</li>
     * <li>{@link #EXTRA_CHECK_FOR_TIME} (optional)</li>
     * </ul>
     */
    public static final String ACTION_DOWNLOAD_FEED = CLASSNAME + ".DOWNLOAD_FEED";

    /**
     * Extra: feed id.
     * <p>{@link #ACTION_DOWNLOAD_FEED}: this value is a mandatory.</p>
     * Type: long
     */
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FEED_ID = CLASSNAME + ".FEED_ID";

    /**
     * Extra: flag indicates to check for download-time.
     * <p>This flag is available with {@link #ACTION_DOWNLOAD_FEED} only.</p>
     * Type: boolean
     */
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_CHECK_FOR_TIME = CLASSNAME + ".CHECK_FOR_TIME";

    /*
     * ID of STATE information in details.
     */
    public static final String ID_STATE_IN_DETAILS = CLASSNAME + ".STATE_IN_DETAILS";

    /*
     * Extra for getBundleValue(ID_STATE_IN_DETAILS).
     */
    public static final String EXTRA_DOWNLOADING_FEED_IDS =
            CLASSNAME + ".DOWNLOADING_FEED_IDS";

    /** Pool of downloading feed IDs. */
    private final List<Long> mDownloadingFeedIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * For ID_STATE_IN_DETAILS this returns a snapshot of the feeds being downloaded as a sorted
     * long array, e.g. a pool holding 7 then 3 gives [3, 7]. Every other key is answered by the
     * superclass.
     */
    @Nullable
    @Override
    protected Bundle getBundleValue(String what) {
        Bundle result;
        if (ID_STATE_IN_DETAILS.equals(what)) {
            result = new Bundle();
            // toArray on a Collections.synchronizedList runs under the list's lock, so the copy is
            // consistent even while downloaders add or remove IDs on other threads.
            Long[] _temp = mDownloadingFeedIds.toArray(new Long[0]);
            long[] downloadingFeedIds = new long[_temp.length];
            for (int i = 0; i < _temp.length; i++) {
                downloadingFeedIds[i] = _temp[i].longValue();
            }
            // Sorting makes the reported order independent of the order in which downloads
            // started.
            Arrays.sort(downloadingFeedIds);
            result.putLongArray(EXTRA_DOWNLOADING_FEED_IDS, downloadingFeedIds);
        } else
            result = super.getBundleValue(what);
        return result;
    }

//----------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass. The service can be restarted with no
        // intent because download commands return START_STICKY.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        // Only ACTION_DOWNLOAD_FEED is handled here. Any other action falls through to the
        // superclass.
        if (ACTION_DOWNLOAD_FEED.equals(intent.getAction())) {
            executeCommand(new FeedDownloader(intent));
            return START_STICKY;
        } else
            return super.onStartCommand(intent, flags, startId);
    }

//----------------------------------------------------------------------------------------------

    private class FeedDownloader implements Runnable {

        /** Input. */
        @NonNull
        private final Intent mIntent;

        /** Input. */
        private final long mFeedId;

        /** Get from database. */
        private String mFeedUrl;

        /** Get from database. */
        private long mFeedLastDownload;

        /**
         * Set at the start of run and used by downloadFeeds for both the delete and the inserts,
         * so downloadFeeds must not be called before run has set it.
         */
        private Uri mRssFeedsContentUri;

        /** Success? Default is false. */
        private boolean mOk = false;

        /**
         * A missing EXTRA_FEED_ID yields -1, which run treats as "nothing to do".
         */
        public FeedDownloader(@NonNull Intent intent) {
            mIntent = intent;
            mFeedId = mIntent.getLongExtra(EXTRA_FEED_ID, -1);
        }

        @Override
        public void run() {
            if (mFeedId == -1)
                return;

            // contains(mFeedId) boxes the long to a Long. A request for a feed already in the pool
            // is dropped without sending its post pending intents.
            if (mDownloadingFeedIds.contains(mFeedId)) return;

            // Without a network the request ends before anything is read or written, so the stored
            // items and last_download stay as they are.
            if (!Networks.isNetworkAvailable(getContext())) return;

            mRssFeedsContentUri = SimpleContract.getContentUri(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.RssFeeds.class);
            try {
                // The ID joins the pool before any work starts. The outer finally removes it on
                // every exit, including the early returns below.
                mDownloadingFeedIds.add(mFeedId);
                if (!queryFeedDetails()) return;
                // Worked check: last_download at T and now T + 20 min gives 1,200,000 ms ≤
                // 1,800,000, so the request is skipped. A never-downloaded feed has last_download
                // 0, so the difference is huge and the download goes ahead.
                try {
                    //................  Check for download time. ..............
                    if (mIntent.getBooleanExtra(EXTRA_CHECK_FOR_TIME, false) &&
                            System.currentTimeMillis() - mFeedLastDownload <= MIN_DOWNLOAD_PERIOD)
                        return;
                    //................  Download rss feeds. ............
                    if (TextUtils.isEmpty(mFeedUrl)) return;
                    if (!downloadFeeds()) return;

                    //................  OK. ............................
                    mOk = true;
                } finally {
                    // Post pending intents go out only when the feed was fully stored and the
                    // thread was not interrupted. A skipped or failed download sends none.
                    if (!Thread.currentThread().isInterrupted() && mOk)
                        IntentBuilder.sendPostPendingIntents(mIntent);
                }
            } finally {
                // mFeedId is a long, which does not narrow to int, so this resolves to
                // remove(Object) with a boxed Long and removes the ID rather than an element by
                // index.
                mDownloadingFeedIds.remove(mFeedId);
            }
        }

        /**
         * Retrieves feed details from database.
         * <p>Member {@link #mFeedId} must be ready before calling this method.</p>
         *
         * @return {@code false} if feed details doesn't exist in database
         */
        private boolean queryFeedDetails() {
            // Reads the feed row selected by its feed_id from the feeds table. All columns are
            // returned because the projection is null.
            Cursor c = getContentResolver().query(SimpleContract.getContentUri(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.Feeds.class),
                    null,
                    join(Feeds.COLUMN_FEED_ID, '=', mFeedId),
                    null,
                    null);
            try {
                // A null cursor or no matching row means the feed is unknown, and run stops before
                // any download.
                if (c == null || !c.moveToFirst())
                    return false;
                // Columns are found by name, so their order in the table does not matter here.
                mFeedLastDownload = c.getLong(c.getColumnIndex(Feeds.COLUMN_LAST_DOWNLOAD));
                mFeedUrl = c.getString(c.getColumnIndex(Feeds.COLUMN_URL));
                //................  OK. ............................
                return true;
            } finally {
                if (c != null) c.close();
            }
        }

        /**
         * Downloads and inserts feeds into database.
         * <p>{@link #mFeedUrl} member variable must be ready before calling this method.</p>
         *
         * @return {@code true} if download successfully or {@code false} if failed
         */
        private boolean downloadFeeds() {
            // The content type stays unknown unless the root tag below matches a known one, and it
            // is written back to the feed row even then.
            int contentType = Feeds.CONTENT_TYPE_UNKNOWN;
            Feed[] feeds = null;
            HttpURLConnection con;
            try {
                con = Networks.openHttpConnection(mFeedUrl);
                try {

                    // Requests are sent with a desktop browser User-Agent string from the app's
                    // Networks helper.
                    con.addRequestProperty("User-Agent",
                            pellarex.android.rssnews.utils.Networks.USER_AGENT_MOZILLA_FIREFOX_FEDORA_23_64BIT);
                    con.connect();

                    //...................  Read data. ..................
                    final byte[] buf = new byte[8192];
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        InputStream is = con.getInputStream();
                        int read;
                        // read returns -1 only at end of stream, so a 0-byte read just loops. The
                        // buffer is capped at 3 * 1024 * 1024 = 3,145,728 bytes, and because the
                        // check is >=, a feed of exactly that size is already rejected.
                        while ((read = is.read(buf)) >= 0) {
                            // On interrupt the partial data is dropped, so the stored items stay.
                            if (Thread.currentThread().isInterrupted()) return false;
                            if (read > 0)
                                baos.write(buf, 0, read);
                            //Received data is too much. I can buffer until blow up. --"
                            if (baos.size() >= MAX_FEED_FILE_SIZE_ALLOWED)
                                return false;
                        }
                        //...................  Parse. ..................
                        final byte[] rawData = baos.toByteArray();

                        // The platform default charset is used unless the XML declaration names an
                        // encoding that Charset accepts.
                        Charset charset = Charset.defaultCharset();
                        {
                            // Only the first 1024 bytes are decoded for the sniff, and they are
                            // trimmed so that leading whitespace does not defeat the ^ anchor.
                            String tmp = rawData.length > 0 ?
                                    new String(rawData, 0, Math.min(1024, rawData.length)).trim() :
                                    "";
                            // The declaration must give version before encoding, both in double
                            // quotes, e.g. <?xml version="1.0" encoding="ISO-8859-1"?>. Single
                            // quotes or a standalone attribute before ?> do not match, and the
                            // default charset is kept.
                            Matcher m = Pattern.compile("^<\\?xml[\\s]+version=\"[^\"]+\"" +
                                    "[\\s]+encoding=\"[^\"]+\"\\?>")
                                    .matcher(tmp);
                            if (m.find()) {
                                // Worked trace: the match is narrowed to encoding="ISO-8859-1",
                                // split at the first '=' into "ISO-8859-1" with its quotes, and
                                // the quotes are then cut off to leave ISO-8859-1.
                                tmp = tmp.substring(m.start(), m.end());
                                m = Pattern.compile("encoding=\"[^\"]+\"").matcher(tmp);
                                if (m.find()) {
                                    tmp = tmp.substring(m.start(), m.end());
                                    tmp = tmp.split("=", 2)[1];
                                    tmp = tmp.substring(1, tmp.length() - 1);
                                    // An unknown or illegal charset name throws. The error is
                                    // logged and the default charset stays.
                                    try {charset = Charset.forName(tmp);} catch (Throwable t) {Log.e(RssNews.TAG,t.getMessage(),t);}
                                }
                            }
                        }

                        String tmp = new String(new String(rawData, charset.name()).getBytes()).trim();
                        //Find root.
                        Document doc = Jsoup.parse(tmp, mFeedUrl, Parser.xmlParser());
                        // children() returns element nodes only, so the XML declaration and any
                        // comments are skipped and the root element is taken.
                        Element el = (doc != null) ? doc.children().first() : null;
                        String rootTagName = (el != null) ? el.tagName() : null;
                        if (rootTagName != null) rootTagName = rootTagName.trim();
                        // An rss root (RSS 2.0) or a feed root (Atom) counts as RSS, and an html
                        // root counts as HTML. Any other root, for example an RDF one, stays
                        // unknown and is not parsed.
                        if ("rss".equalsIgnoreCase(rootTagName) | "feed".equalsIgnoreCase(rootTagName))
                            contentType = Feeds.CONTENT_TYPE_RSS;
                        else if ("html".equalsIgnoreCase(rootTagName))
                            contentType = Feeds.CONTENT_TYPE_HTML;
                        //Root is found. Start parsing.
                        //We only parse RSS feeds.
                        if (contentType == Feeds.CONTENT_TYPE_RSS) {
                            // The javaxt parser works on a W3C DOM, so the jsoup tree is converted
                            // first.
                            W3CDom w3cDom = new W3CDom();
                            org.w3c.dom.Document w3cDoc = w3cDom.fromJsoup(doc);
                            javaxt.rss.Parser prs = new javaxt.rss.Parser(w3cDoc);
                            feeds = prs.getFeeds();
                        }
                    } finally {
                        baos.close();
                    }
                } finally {
                    // Disconnect runs on every path out of the read and parse, including the early
                    // returns for interruption and oversize data.
                    con.disconnect();
                }
            } catch (Throwable t) {
                // Any failure in connecting, reading or parsing ends here, before the batch is
                // built, so the feed's stored items and last_download are left unchanged.
                Log.e(RssNews.TAG, t.getMessage(), t);
                return false;
            }

            // The delete always comes first, so the new items replace the old ones within one
            // applyBatch call. When nothing was parsed, for example for an HTML page, the batch
            // holds only the delete, and the feed ends up with no items.
            final ArrayList<ContentProviderOperation> cpo = CPOBuilder.newOperations();
            cpo.add(CPOBuilder.newDelete(mRssFeedsContentUri,
                    join(RssFeeds.COLUMN_FEED_ID, '=', mFeedId))
                    .build());

            String imgUrl;

            if (feeds != null) {
                // Target thumbnail width in pixels, taken from a dimension resource, against which
                // the candidate widths are compared.
                final float targetImgSize = getResources().getDimension(R.dimen.rn__650a8c99__feed__item__image__size);
                for (Feed feed : feeds) {
                    final Item[] items = feed.getItems();
                    // A channel with no items adds nothing to the batch.
                    if (items == null || items.length == 0) continue;
                    for (Item item : items) {
                        // Reset for each item, so an item without a usable thumbnail stores a null
                        // image url instead of the previous item's.
                        imgUrl = null;
                        if (item.thumbnails != null) {
                            // Picks the thumbnail whose width is closest to the target. Example:
                            // with target 96 and widths 80, 120 and 100, the differences are 16,
                            // 24 and 4, so the 100-wide one wins. Because the comparison is <=, a
                            // later thumbnail wins a tie.
                            float diff, min = Float.MAX_VALUE;
                            Item.Thumbnail t;
                            for (int j = 0; j < item.thumbnails.size(); j++) {
                                t = item.thumbnails.get(j);
                                if (!TextUtils.isEmpty(t.url)) {
                                    // A thumbnail with no known width counts as Float.MAX_VALUE
                                    // wide, which still passes the first comparison against
                                    // MAX_VALUE. It is picked only when no thumbnail with a known
                                    // width follows it.
                                    diff = t.width > 0 ? t.width : Float.MAX_VALUE;
                                    diff = Math.abs(diff - targetImgSize);
                                    if (diff <= min) {
                                        min = diff;
                                        imgUrl = t.url.trim();
                                    }
                                }
                            }
                        }

                        // Each item becomes one row. HTML in the description is reduced to its
                        // text, the link is stored as a string or null, and a missing date is
                        // stored as 0.
                        cpo.add(CPOBuilder.newInsert(mRssFeedsContentUri)
                                .withValue(RssFeeds.COLUMN_FEED_ID, mFeedId)
                                .withValue(RssFeeds.COLUMN_TITLE, item.getTitle())
                                .withValue(RssFeeds.COLUMN_DESCRIPTION, Jsoup.parse(item.getDescription()).text())
                                .withValue(RssFeeds.COLUMN_TARGET_URL, item.getLink() != null ? item.getLink().toString() : null)
                                .withValue(RssFeeds.COLUMN_IMAGE_URL, imgUrl)
                                .withValue(RssFeeds.COLUMN_PUBLISH_DATE, item.getDate() != null ? item.getDate().getTime() : 0)
                                .build());
                    }
                }

            }

            //...................  Sync to database. ..........
            try {
                // If the batch fails, the error is logged and the download counts as failed, so
                // last_download and content_type are not updated below.
                getContentResolver()
                        .applyBatch(mRssFeedsContentUri.getAuthority(), cpo);
            } catch (Throwable t) {
                Log.e(RssNews.TAG, t.getMessage(), t);
                return false;
            }
            // Reached only after the batch has been applied. It records the time used by the
            // check-for-time rule together with the detected content type.
            ContentValues values;
            {
                values = new ContentValues();
                values.put(Feeds.COLUMN_LAST_DOWNLOAD,
                        System.currentTimeMillis());
                values.put(Feeds.COLUMN_CONTENT_TYPE, contentType);
                // Updates the feeds row with the same feed_id that queryFeedDetails read. The
                // number of updated rows is not checked.
                getContentResolver()
                        .update(SimpleContract.getContentUri(getContext(),
                                RssNewsProvider.class,
                                RssNewsProvider.Feeds.class),
                                values,
                                join(Feeds.COLUMN_FEED_ID, '=', mFeedId),
                                null);
            }
            //................  Well done. ....................
            return true;
        }
    }

    //----------------------------------------------------------------------------------------------

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Base data URI for the intents built here. Its authority is RssNews.UUID and its path is
         * the class name.
         */
        private static final Uri DUMMY_URI =
                new Uri.Builder().authority(RssNews.UUID)
                        .appendPath(CLASSNAME)
                        .build();

        //----------------------------------------------------------------------------------------

        @NonNull
        public static IntentBuilder newFeedDownloader(@NonNull Context context,
                                                      long feedId) {
            // Example: feedId 42 gives the base URI plus an ACTION_DOWNLOAD_FEED path segment and
            // an EXTRA_FEED_ID=42 query, along with the long extra. Intent.filterEquals compares
            // data, so intents for different feeds stay distinct as PendingIntents.
            return new IntentBuilder(context,
                    ACTION_DOWNLOAD_FEED,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_DOWNLOAD_FEED)
                            .appendQueryParameter(EXTRA_FEED_ID, Long.toString(feedId))
                            .build())
                    .setFeedId(feedId);
        }

        //----------------------------------------------------------------------------------------

        private IntentBuilder(@NonNull Context context,
                              @Nullable String action,
                              @Nullable Uri uri) {
            // Every intent built here targets RssFeedsDownloaderService.
            super(context, RssFeedsDownloaderService.class, action, uri);
        }

        /**
         * Returns this, cast to the caller's type to allow chaining. The cast is unchecked, so T
         * must be a type this builder really is.
         */
        @NonNull
        public <T extends IntentBuilder> T setFeedId(long value) {
            getIntent().putExtra(EXTRA_FEED_ID, value);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setCheckForTime(boolean value) {
            // When set to true, the downloader skips any feed whose last download was at most
            // MIN_DOWNLOAD_PERIOD ago.
            getIntent().putExtra(EXTRA_CHECK_FOR_TIME, value);
            return (T) this;
        }
    }
}
