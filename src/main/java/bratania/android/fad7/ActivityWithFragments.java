/*
 * An activity configured from its launching intent. onCreate reads the layout id, toolbar flag,
 * title, home-as-up and fragment extras that IntentBuilder writes, and applies them in that order.
 * FragmentInfo turns a class name and arguments into a new fragment by reflection. Runtime
 * permissions go through a PermissionsHandler: setPermissionsHandler requests the missing ones,
 * and onRequestPermissionsResult either approves or shows the denial message and may finish. The
 * handler field is the only state shared by those two calls, so it must be set before the system's
 * result arrives.
 */
package bratania.android.fad7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity set up entirely from its intent (see {@link IntentBuilder}): its layout, the fragment to add, the
 * toolbar as action bar, the title and home-as-up.
 */
public class ActivityWithFragments extends AppCompatActivity implements MessengerProvider<Fad7> {

    /**
     * Every extra key starts with this fully qualified class name, which keeps this activity's
     * extras apart from any others in the same intent.
     */
    private static final String CLASSNAME = ActivityWithFragments.class.getName();

    /**
     * Without this extra, onCreate falls back to the library's default layout.
     */
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_LAYOUT_ID = CLASSNAME + ".LAYOUT_ID";
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = CLASSNAME + ".USE_TOOLBAR_AS_ACTION_BAR";
    /**
     * A string resource id; onCreate applies it only when the extra is present, so a missing title
     * never becomes resource 0.
     */
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_TITLE = CLASSNAME + ".TITLE";
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_HOME_AS_UP = CLASSNAME + ".HOME_AS_UP";
    @Param(dataTypes = String.class, type = Param.Type.INPUT)
    public static final String EXTRA_FRAGMENT_CLASS = CLASSNAME + ".FRAGMENT_CLASS";
    /**
     * The id of the view in the layout that receives the fragment; it defaults to
     * fad7_f5f48ccd__fragment_container.
     */
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_FRAGMENT_CONTAINER_ID = CLASSNAME + ".FRAGMENT_CONTAINER_ID";
    @Param(dataTypes = Bundle.class, type = Param.Type.INPUT)
    public static final String EXTRA_FRAGMENT_ARGS = CLASSNAME + ".FRAGMENT_ARGS";

    /**
     * onRequestPermissionsResult matches this code, so results of other permission requests made
     * by this activity are ignored.
     */
    private static final int REQ_PERMISSIONS = 0xf5f4;

    /**
     * Set by setPermissionsHandler and read when the permission result arrives; while it is null,
     * results are ignored.
     */
    private PermissionsHandler permissionsHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The content view must be set first, because the toolbar lookup and the fragment
        // transaction below both need its views.
        setContentView(intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.fad7_f5f48ccd__activity_with_fragments));

        if (intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false)) {
            // A theme that has its own action bar keeps it, and the toolbar is hidden.
            final Toolbar toolbar = findViewById(R.id.fad7_f5f48ccd__toolbar);
            if (toolbar != null) {
                // setSupportActionBar throws when the window already provides an action bar, so it
                // is called only when there is none.
                if (getSupportActionBar() == null)
                    setSupportActionBar(toolbar);
                else
                    toolbar.setVisibility(View.GONE);
            }
        }
        if (intent.hasExtra(EXTRA_TITLE))
            setTitle(intent.getIntExtra(EXTRA_TITLE, 0));
        // This is read after the toolbar step, so a toolbar that was just installed is the action
        // bar that gets home-as-up.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && intent.getBooleanExtra(EXTRA_HOME_AS_UP, false))
            actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment itself.
        final String fragmentClass = intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
        // A null class name means the activity shows only its layout. newFragment throws
        // IllegalArgumentException if the class cannot be instantiated.
        if (savedInstanceState == null && fragmentClass != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(intent.getIntExtra(EXTRA_FRAGMENT_CONTAINER_ID, R.id.fad7_f5f48ccd__fragment_container),
                         new FragmentInfo(fragmentClass, intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)).newFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when home-as-up was requested, and it behaves like back instead of
        // going to a parent activity.
        if (item.getItemId() == android.R.id.home && getIntent().getBooleanExtra(EXTRA_HOME_AS_UP, false)) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return {@code null}: no messenger by default.
     */
    @Nullable
    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        // Fad7.sendMsg skips a provider whose messenger is null, so results addressed to this
        // activity are dropped unless a subclass overrides this.
        return null;
    }

    /**
     * @return this activity.
     */
    @NonNull
    public Context getContext() {
        return this;
    }

    /**
     * Gets a builder over this activity's own intent, to change it before {@code super.onCreate()}.
     */
    @NonNull
    protected IntentBuilder assignIntentBuilder() {
        // The builder wraps the activity's own intent object rather than a copy, so each setter
        // changes what onCreate will read.
        return new IntentBuilder(this, getIntent());
    }

    //*********************************************************************************************
    //***** PERMISSIONS
    //*********************************************************************************************

    /**
     * Sets the handler, and asks the user for its permissions that are not granted yet.
     */
    protected void setPermissionsHandler(@Nullable PermissionsHandler handler) {
        permissionsHandler = handler;
        if (handler == null)
            return;

        final List<String> missing = new ArrayList<>();
        // Below API 23 no permission is checked, so missing stays empty and the handler is
        // approved at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            for (final String permission : handler.getPermissions())
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
        // This also covers a handler that asks for no permissions at all.
        if (missing.isEmpty()) {
            handler.onPermissionsApproved();
            return;
        }

        // Only the missing permissions are requested. The details dialog is not cancelable, so its
        // only way out leads to the system request.
        final String[] permissions = missing.toArray(new String[0]);
        final CharSequence details = handler.getPermissionsDetailsMessage();
        if (details == null)
            requestPermissions(permissions, REQ_PERMISSIONS);
        else
            new AlertDialog.Builder(this)
                    .setMessage(details)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(permissions, REQ_PERMISSIONS))
                    .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS || permissionsHandler == null)
            return;

        // An empty result, as when the request is cancelled, counts as a denial. Otherwise every
        // entry must be granted: for {GRANTED, DENIED}, approved goes true, then true & false =
        // false.
        boolean approved = grantResults.length > 0;
        for (final int result : grantResults)
            approved &= result == PackageManager.PERMISSION_GRANTED;
        if (approved) {
            permissionsHandler.onPermissionsApproved();
            return;
        }

        // The finish choice is read before any dialog. With a denial message, the activity
        // finishes only once the user dismisses that dialog.
        final boolean finish = permissionsHandler.shouldFinishWhenRequestingPermissionsNotApproved();
        final CharSequence denial = permissionsHandler.getUserDenialExplainingMessage();
        if (denial == null) {
            if (finish)
                finish();
        } else
            new AlertDialog.Builder(this)
                    .setMessage(denial)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        if (finish)
                            finish();
                    })
                    .show();
    }

    /**
     * Asks the user for runtime permissions, see {@link #setPermissionsHandler(PermissionsHandler)}.
     */
    public interface PermissionsHandler {

        @NonNull
        String[] getPermissions();

        /**
         * @return a message shown before asking, or {@code null}.
         */
        @Nullable
        CharSequence getPermissionsDetailsMessage();

        /**
         * @return a message shown when the user refused, or {@code null}.
         */
        @Nullable
        CharSequence getUserDenialExplainingMessage();

        void onPermissionsApproved();

        boolean shouldFinishWhenRequestingPermissionsNotApproved();
    }// PermissionsHandler

    //*********************************************************************************************
    //***** NESTED CLASSES
    //*********************************************************************************************

    /**
     * A fragment's class and arguments.
     */
    public static class FragmentInfo {

        @NonNull
        private final String className;
        @Nullable
        public final Bundle args;

        /**
         * Callers outside the class can only pass a Fragment subclass. onCreate uses the private
         * String form with the name stored in the extra.
         */
        public FragmentInfo(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
            this(fragmentClass.getName(), args);
        }

        private FragmentInfo(@NonNull String className, @Nullable Bundle args) {
            this.className = className;
            this.args = args;
        }

        /**
         * Makes a new fragment, with a copy of the arguments.
         */
        @NonNull
        public Fragment newFragment() {
            final Fragment fragment;
            try {
                // This needs a public no-argument constructor; any reflective failure is rethrown
                // with the class name as its message.
                fragment = (Fragment) Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(className, e);
            }
            if (args != null)
                fragment.setArguments(new Bundle(args));
            return fragment;
        }
    }// FragmentInfo

    /**
     * Builds the intent of an {@link ActivityWithFragments}.
     */
    public static class IntentBuilder {

        @NonNull
        private final Context context;
        @NonNull
        private final Intent intent;

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
            // The intent targets activityClass explicitly, which may be a subclass, since the
            // extras are read by this class's onCreate.
            this(context, new Intent(context, activityClass));
        }

        private IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @NonNull
        public Intent getIntent() {
            return intent;
        }

        @NonNull
        public IntentBuilder setLayoutId(int layoutId) {
            intent.putExtra(EXTRA_LAYOUT_ID, layoutId);
            return this;
        }

        @NonNull
        public IntentBuilder setUseToolbarAsActionBar() {
            return setUseToolbarAsActionBar(true);
        }

        /**
         * Uses the layout's toolbar ({@code R.id.fad7_f5f48ccd__toolbar}) as the action bar.
         */
        @NonNull
        public IntentBuilder setUseToolbarAsActionBar(boolean use) {
            intent.putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, use);
            return this;
        }

        @NonNull
        public IntentBuilder setTitle(int resId) {
            intent.putExtra(EXTRA_TITLE, resId);
            return this;
        }

        @NonNull
        public IntentBuilder setHomeAsUp() {
            intent.putExtra(EXTRA_HOME_AS_UP, true);
            return this;
        }

        @NonNull
        public IntentBuilder setFragment(@NonNull Class<? extends Fragment> fragmentClass) {
            return setFragment(fragmentClass, null);
        }

        @NonNull
        public IntentBuilder setFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
            return setFragment(fragmentClass, R.id.fad7_f5f48ccd__fragment_container, args);
        }

        /**
         * Sets the fragment to add, on first creation, into the view {@code containerId} of the layout.
         */
        @NonNull
        public IntentBuilder setFragment(@NonNull Class<? extends Fragment> fragmentClass, int containerId,
                                         @Nullable Bundle args) {
            // args may be null; getBundleExtra then returns null, and newFragment leaves the
            // fragment without arguments.
            intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName())
                    .putExtra(EXTRA_FRAGMENT_CONTAINER_ID, containerId)
                    .putExtra(EXTRA_FRAGMENT_ARGS, args);
            return this;
        }

        /**
         * Makes the activity start in a new task, clearing the old one.
         */
        @NonNull
        public IntentBuilder makeRestartTask() {
            // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, so
            // both are set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return this;
        }

        public void start() {
            // Starting an activity from a non-activity context such as a service or the
            // application requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public void startForResult(@NonNull Activity activity, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        public void startForResult(@NonNull Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent, requestCode);
        }

        @NonNull
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            // The request code and flags decide whether an existing pending intent for the same
            // activity is reused, updated or replaced.
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }// IntentBuilder

}// ActivityWithFragments
