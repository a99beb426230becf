package bratania.android.fad7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.gi3.Gi3;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment that is also a dialog: shown as a dialog, it builds an {@link AlertDialog} from its arguments (title,
 * message, icon, single or multi choice items, positive/negative buttons, and the view of
 * {@link #onCreateView(LayoutInflater, android.view.ViewGroup, Bundle)}); otherwise it is a normal fragment.
 * <p>Results are sent as {@link Message}s, with {@code obj} set to this fragment, to the {@link Messenger}s of its
 * {@link MessengerProvider}s.</p>
 */
public class Fad7 extends DialogFragment {

    private static final String TAG = "FAD7::F5F48CCD::41.1.0";

    /**
     * Prefixes all argument keys. Changing it makes saved arguments of recreated fragments
     * unreadable.
     */
    private static final String PREFIX = "fa951140-ccbb-4347-9edb-eb7ceb22469c.";

    /** {@code what} of the default positive button message. */
    public static final int MSG_POSITIVE = -3;
    /** {@code what} of the default negative button message. */
    public static final int MSG_NEGATIVE = -1;

    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_TASK_ID = PREFIX + "TASK_ID";
    @Param(dataTypes = {int.class, CharSequence.class}, type = Param.Type.INPUT)
    public static final String EXTRA_TITLE = PREFIX + "TITLE";
    @Param(dataTypes = {int.class, CharSequence.class}, type = Param.Type.INPUT)
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_ICON = PREFIX + "ICON";
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_POSITIVE_BUTTON_TITLE = PREFIX + "POSITIVE_BUTTON_TITLE";
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_POSITIVE_BUTTON_MESSAGE = PREFIX + "POSITIVE_BUTTON_MESSAGE";
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_NEGATIVE_BUTTON_TITLE = PREFIX + "NEGATIVE_BUTTON_TITLE";
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_NEGATIVE_BUTTON_MESSAGE = PREFIX + "NEGATIVE_BUTTON_MESSAGE";
    @Param(dataTypes = CharSequence[].class, type = Param.Type.INPUT)
    public static final String EXTRA_MULTI_CHOICE_ITEMS = PREFIX + "MULTI_CHOICE_ITEMS";
    @Param(dataTypes = boolean[].class, type = Param.Type.IN_OUT)
    public static final String EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS = PREFIX + "MULTI_CHOICE_ITEMS_CHECKED_ITEMS";
    /** Sent with {@code arg1} = the item's index and {@code arg2} = 1 if checked, 0 if not. */
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_MULTI_CHOICE_ITEMS_MESSAGE = PREFIX + "MULTI_CHOICE_ITEMS_MESSAGE";
    @Param(dataTypes = CharSequence[].class, type = Param.Type.INPUT)
    public static final String EXTRA_SINGLE_CHOICE_ITEMS = PREFIX + "SINGLE_CHOICE_ITEMS";
    /** The checked item's index, -1 for none. */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM = PREFIX + "SINGLE_CHOICE_ITEMS_CHECKED_ITEM";
    /** Sent with {@code arg1} = the item's index. */
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_MESSAGE = PREFIX + "SINGLE_CHOICE_ITEMS_MESSAGE";
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_CANCELLABLE = PREFIX + "CANCELLABLE";
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_ON_DISMISS_MESSAGE = PREFIX + "ON_DISMISS_MESSAGE";

    // Providers are kept as roles in the arguments, so they are found again after recreation.
    private static final String INTERNAL_EXTRA_PROVIDER_SELF = PREFIX + "INTERNAL.PROVIDER_SELF";
    private static final String INTERNAL_EXTRA_PROVIDER_PARENT_ACTIVITY = PREFIX + "INTERNAL.PROVIDER_PARENT_ACTIVITY";
    private static final String INTERNAL_EXTRA_PROVIDER_CLASSES = PREFIX + "INTERNAL.PROVIDER_CLASSES";

    /**
     * Settings by {@link #getSettingsId()}; they outlive the fragments, for the life of the process.
     */
    private static final Map<Object, Bundle> SETTINGS = new HashMap<>();

    /** Live provider objects given to this instance; after recreation they are found by class name. */
    private final List<MessengerProvider> messengerProviders = new ArrayList<>();

    /** The inflater given to {@code onCreateView()} for the alert dialog's view. */
    private LayoutInflater alertDialogInflater;

    private BroadcastReceiver gi3Receiver;
    private Context gi3Context;

    /**
     * All setters write into the arguments, so they must exist from construction. Recreation also
     * goes through this constructor.
     */
    public Fad7() {
        setArguments(new Bundle());
    }

    /**
     * @param taskId    the task id, see {@link #getTaskId()}.
     * @param providers the providers of messengers to send results to.
     */
    public Fad7(int taskId, MessengerProvider... providers) {
        // this() must run first, so the arguments exist before setTaskId() writes to them.
        this();
        setTaskId(taskId);
        addMessengerProviders(providers);
    }

    //*********************************************************************************************
    //***** ARGUMENTS
    //*********************************************************************************************

    /**
     * Makes a fragment created from {@code args} use its parent activity as a messenger provider.
     */
    public static void addMessengerProviderAsParentActivity(@NonNull Bundle args) {
        args.putBoolean(INTERNAL_EXTRA_PROVIDER_PARENT_ACTIVITY, true);
    }

    @NonNull
    public <T extends Fad7> T setTaskId(int taskId) {
        getArguments().putInt(EXTRA_TASK_ID, taskId);
        // Unchecked cast. T comes from the caller, and a wrong T throws ClassCastException at the
        // caller, not here.
        return (T) this;
    }

    /**
     * @return the task id, -1 if not set.
     */
    public int getTaskId() {
        return getArguments().getInt(EXTRA_TASK_ID, -1);
    }

    @NonNull
    public <T extends Fad7> T setTitle(int resId) {
        getArguments().putInt(EXTRA_TITLE, resId);
        return (T) this;
    }

    @NonNull
    public <T extends Fad7> T setMessage(int resId) {
        getArguments().putInt(EXTRA_MESSAGE, resId);
        return (T) this;
    }

    @NonNull
    public <T extends Fad7> T setMessage(@Nullable CharSequence message) {
        getArguments().putCharSequence(EXTRA_MESSAGE, message);
        return (T) this;
    }

    @NonNull
    public <T extends Fad7> T setIcon(int resId) {
        getArguments().putInt(EXTRA_ICON, resId);
        return (T) this;
    }

    /**
     * Sets the positive button; a click sends a message with {@code what} {@link #MSG_POSITIVE}.
     */
    @NonNull
    public <T extends Fad7> T setPositiveButton(int titleResId) {
        // The template is kept in the arguments and only clones of it are sent; its obj is set to
        // this fragment when sent.
        return setPositiveButton(titleResId, Message.obtain(null, MSG_POSITIVE));
    }

    @NonNull
    public <T extends Fad7> T setPositiveButton(int titleResId, @Nullable Message msg) {
        getArguments().putInt(EXTRA_POSITIVE_BUTTON_TITLE, titleResId);
        getArguments().putParcelable(EXTRA_POSITIVE_BUTTON_MESSAGE, msg);
        return (T) this;
    }

    /**
     * Sets the negative button; a click sends a message with {@code what} {@link #MSG_NEGATIVE}.
     */
    @NonNull
    public <T extends Fad7> T setNegativeButton(int titleResId) {
        return setNegativeButton(titleResId, Message.obtain(null, MSG_NEGATIVE));
    }

    @NonNull
    public <T extends Fad7> T setNegativeButton(int titleResId, @Nullable Message msg) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON_TITLE, titleResId);
        getArguments().putParcelable(EXTRA_NEGATIVE_BUTTON_MESSAGE, msg);
        return (T) this;
    }

    /**
     * @param checkedItems the checked states, or {@code null} for none; the live states are kept in
     *                     {@link #EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS}.
     * @param msg          sent on each click, or {@code null}.
     */
    @NonNull
    public <T extends Fad7> T setMultiChoiceItems(@NonNull CharSequence[] items, @Nullable boolean[] checkedItems,
                                                  @Nullable Message msg) {
        getArguments().putCharSequenceArray(EXTRA_MULTI_CHOICE_ITEMS, items);
        getArguments().putBooleanArray(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS,
                                       checkedItems != null ? checkedItems.clone() : new boolean[items.length]);
        getArguments().putParcelable(EXTRA_MULTI_CHOICE_ITEMS_MESSAGE, msg);
        return (T) this;
    }

    /**
     * @param checkedItem the checked item, -1 for none; the live one is kept in
     *                    {@link #EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM}.
     * @param msg         sent on each click, or {@code null}.
     */
    @NonNull
    public <T extends Fad7> T setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem,
                                                   @Nullable Message msg) {
        getArguments().putCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS, items);
        getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
        getArguments().putParcelable(EXTRA_SINGLE_CHOICE_ITEMS_MESSAGE, msg);
        return (T) this;
    }

    @NonNull
    public <T extends Fad7> T setCancellable(boolean cancellable) {
        getArguments().putBoolean(EXTRA_CANCELLABLE, cancellable);
        // Applied now, and stored so that onCreate() applies it again after recreation.
        setCancelable(cancellable);
        return (T) this;
    }

    /**
     * @param msg sent when the dialog is dismissed.
     */
    @NonNull
    public <T extends Fad7> T setOnDismissListener(@Nullable Message msg) {
        getArguments().putParcelable(EXTRA_ON_DISMISS_MESSAGE, msg);
        return (T) this;
    }

    /**
     * Adds providers. This fragment itself, its activity and other fragments are remembered by their role, so they
     * are found again after recreation.
     */
    @NonNull
    public <T extends Fad7> T addMessengerProviders(@NonNull MessengerProvider... providers) {
        final Bundle args = getArguments();
        for (final MessengerProvider provider : providers) {
            // Self and any Activity are stored as flags only. An Activity is always resolved as
            // getActivity() at send time, not as the object given.
            if (provider == this)
                args.putBoolean(INTERNAL_EXTRA_PROVIDER_SELF, true);
            else if (provider instanceof Activity)
                args.putBoolean(INTERNAL_EXTRA_PROVIDER_PARENT_ACTIVITY, true);
            else if (provider != null && !messengerProviders.contains(provider)) {
                messengerProviders.add(provider);
                ArrayList<String> classes = args.getStringArrayList(INTERNAL_EXTRA_PROVIDER_CLASSES);
                if (classes == null)
                    args.putStringArrayList(INTERNAL_EXTRA_PROVIDER_CLASSES, classes = new ArrayList<>());
                if (!classes.contains(provider.getClass().getName()))
                    classes.add(provider.getClass().getName());
            }
        }
        return (T) this;
    }

    /**
     * Makes this fragment (which must implement {@link MessengerProvider}) a provider of itself.
     */
    @NonNull
    public <T extends Fad7> T addMessengerProviderAsSelf() {
        getArguments().putBoolean(INTERNAL_EXTRA_PROVIDER_SELF, true);
        return (T) this;
    }

    //*********************************************************************************************
    //***** SHOWING
    //*********************************************************************************************

    /**
     * Shows this fragment as a dialog.
     */
    public void show(@NonNull FragmentManager manager) {
        show(manager, null);
    }

    /**
     * Checks whether {@code inflater} is the one given to {@code onCreateView()} to make the alert dialog's view.
     * While shown as a dialog, a subclass returns its view only for that inflater.
     */
    protected boolean isUsedForAlertDialog(@Nullable LayoutInflater inflater) {
        // Compared by identity: only the very inflater made in onCreateDialog() matches.
        return inflater != null && inflater == alertDialogInflater;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored setting wins over the default on every creation, including after recreation.
        if (getArguments().containsKey(EXTRA_CANCELLABLE))
            setCancelable(getArguments().getBoolean(EXTRA_CANCELLABLE));

        final IntentFilter filter = shouldUseGi3();
        if (filter != null) {
            gi3Receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
                }
            };
            // The application context is registered and kept, so the receiver holds no activity
            // and is unregistered with the same context.
            gi3Context = getContext().getApplicationContext();
            Gi3.registerReceiver(gi3Context, gi3Receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (gi3Receiver != null) {
            try {
                // A failed unregister is logged, not thrown, so onDestroy() still reaches super.
                Gi3.unregisterReceiver(gi3Context, gi3Receiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            gi3Receiver = null;
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final CharSequence title = getArgText(args, EXTRA_TITLE);
        if (title != null)
            builder.setTitle(title);
        final CharSequence message = getArgText(args, EXTRA_MESSAGE);
        if (message != null)
            builder.setMessage(message);
        if (args.containsKey(EXTRA_ICON))
            builder.setIcon(args.getInt(EXTRA_ICON));

        final CharSequence[] singleChoiceItems = args.getCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS);
        if (singleChoiceItems != null)
            builder.setSingleChoiceItems(singleChoiceItems, args.getInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1),
                                         (dialog, which) -> {
                                             // Stored in the arguments, which are saved with the
                                             // fragment, so the choice survives recreation.
                                             args.putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                                             final Message msg = cloneMessage(EXTRA_SINGLE_CHOICE_ITEMS_MESSAGE);
                                             if (msg != null) {
                                                 msg.arg1 = which;
                                                 sendMsg(msg);
                                             }
                                             // Without a positive button, a choice is the answer.
                                             if (!args.containsKey(EXTRA_POSITIVE_BUTTON_TITLE))
                                                 dialog.dismiss();
                                         });

        final CharSequence[] multiChoiceItems = args.getCharSequenceArray(EXTRA_MULTI_CHOICE_ITEMS);
        if (multiChoiceItems != null) {
            final boolean[] checkedItems = args.getBooleanArray(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS);
            builder.setMultiChoiceItems(multiChoiceItems, checkedItems, (dialog, which, isChecked) -> {
                // The array is the one in the arguments, changed in place and stored again, so the
                // checked states outlive recreation.
                checkedItems[which] = isChecked;
                args.putBooleanArray(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
                final Message msg = cloneMessage(EXTRA_MULTI_CHOICE_ITEMS_MESSAGE);
                if (msg != null) {
                    msg.arg1 = which;
                    msg.arg2 = isChecked ? 1 : 0;
                    sendMsg(msg);
                }
            });
        }

        // The message is queued before the dialog dismisses itself.
        if (args.containsKey(EXTRA_POSITIVE_BUTTON_TITLE))
            builder.setPositiveButton(getArgText(args, EXTRA_POSITIVE_BUTTON_TITLE),
                                      (dialog, which) -> sendMsg(cloneMessage(EXTRA_POSITIVE_BUTTON_MESSAGE)));
        if (args.containsKey(EXTRA_NEGATIVE_BUTTON_TITLE))
            builder.setNegativeButton(getArgText(args, EXTRA_NEGATIVE_BUTTON_TITLE),
                                      (dialog, which) -> sendMsg(cloneMessage(EXTRA_NEGATIVE_BUTTON_MESSAGE)));

        // The subclass's own view goes into the dialog, and gets onViewCreated() from here.
        alertDialogInflater = LayoutInflater.from(builder.getContext()).cloneInContext(builder.getContext());
        final View view = onCreateView(alertDialogInflater, null, savedInstanceState);
        if (view != null)
            builder.setView(view);

        final AlertDialog dialog = builder.create();
        // The dialog's own cancelable flag follows the fragment's, as set from the arguments in
        // onCreate().
        dialog.setCancelable(isCancelable());
        if (view != null)
            onViewCreated(view, savedInstanceState);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // With no activity, the dismiss message is still sent.
        final Activity activity = getActivity();
        // A dialog closed only to be made again for a configuration change is not dismissed by the user.
        if (activity == null || !activity.isChangingConfigurations())
            sendMsg(cloneMessage(EXTRA_ON_DISMISS_MESSAGE));
        super.onDismiss(dialog);
    }

    @Nullable
    private CharSequence getArgText(@NonNull Bundle args, @NonNull String key) {
        final Object value = args.get(key);
        // An Integer is a string resource id; any other value must be a CharSequence, or this
        // throws ClassCastException. A missing key gives null.
        return value instanceof Integer ? getResources().getText((Integer) value) : (CharSequence) value;
    }

    //*********************************************************************************************
    //***** MESSAGES
    //*********************************************************************************************

    /**
     * Clones the message template stored in the arguments under {@code argKey}.
     *
     * @return the clone, or {@code null} if there is no template.
     */
    @Nullable
    public Message cloneMessage(@NonNull String argKey) {
        final Message template = getArguments().getParcelable(argKey);
        // Only clones are sent. The template stays in the arguments, and a sent message is
        // recycled once handled.
        return template != null ? Message.obtain(template) : null;
    }

    /**
     * Sends a clone of the message template stored under {@code argKey}, if any.
     */
    public void sendMsg(@NonNull String argKey) {
        sendMsg(cloneMessage(argKey));
    }

    /**
     * Sends a clone of the message template stored under {@code argKey}, if any, with {@code arg1}.
     */
    public void sendMsg(@NonNull String argKey, int arg1) {
        final Message msg = cloneMessage(argKey);
        if (msg != null) {
            msg.arg1 = arg1;
            sendMsg(msg);
        }
    }

    public void sendMsg(int what, int arg1, int arg2) {
        sendMsg(Message.obtain(null, what, arg1, arg2));
    }

    /**
     * Sends a copy of {@code msg}, with {@code obj} set to this fragment, to each provider's messenger.
     */
    public void sendMsg(@Nullable Message msg) {
        if (msg == null)
            return;
        for (final MessengerProvider provider : getMessengerProviders()) {
            final Messenger messenger = provider.getMessenger(this);
            if (messenger == null)
                continue;
            // A Message cannot be sent twice, so each messenger gets its own copy.
            final Message copy = Message.obtain(msg);
            // A fragment is not Parcelable, so these messages suit only messengers in this
            // process.
            copy.obj = this;
            try {
                messenger.send(copy);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Finds the providers: the live ones, and those remembered by role (self, parent activity, and by class name
     * among the parent fragments, the fragments of the same manager and the activity).
     */
    @NonNull
    private List<MessengerProvider> getMessengerProviders() {
        final Bundle args = getArguments();
        final List<MessengerProvider> result = new ArrayList<>();
        final Activity activity = getActivity();
        // The self flag counts only when this subclass implements MessengerProvider.
        if (args.getBoolean(INTERNAL_EXTRA_PROVIDER_SELF) && this instanceof MessengerProvider)
            addProvider(result, this);
        if (args.getBoolean(INTERNAL_EXTRA_PROVIDER_PARENT_ACTIVITY))
            addProvider(result, activity);

        // The class-name lookup runs only when no live provider is known, as after recreation.
        if (!messengerProviders.isEmpty()) {
            for (final MessengerProvider provider : messengerProviders)
                addProvider(result, provider);
        } else {
            final List<String> classes = args.getStringArrayList(INTERNAL_EXTRA_PROVIDER_CLASSES);
            if (classes != null) {
                final List<Object> candidates = new ArrayList<>();
                // Candidates are searched in order: parent fragments from nearest, then fragments
                // of this manager, then the activity. The first match of each class is used.
                for (Fragment f = getParentFragment(); f != null; f = f.getParentFragment())
                    candidates.add(f);
                final FragmentManager fm = getFragmentManager();
                if (fm != null && fm.getFragments() != null)
                    candidates.addAll(fm.getFragments());
                candidates.add(activity);
                for (final String name : classes)
                    for (final Object candidate : candidates)
                        if (candidate != null && candidate.getClass().getName().equals(name)) {
                            addProvider(result, candidate);
                            break;
                        }
            }
        }
        return result;
    }

    private static void addProvider(@NonNull List<MessengerProvider> list, @Nullable Object provider) {
        if (!(provider instanceof MessengerProvider))
            return;
        // Compared by identity, so an object found both by role and by class is added once.
        for (final MessengerProvider p : list)
            if (p == provider)
                return;
        list.add((MessengerProvider) provider);
    }

    //*********************************************************************************************
    //***** OTHERS
    //*********************************************************************************************

    /**
     * Gets the settings shared by every fragment with the same {@link #getSettingsId()}. They outlive this
     * fragment, for the life of the process.
     */
    @NonNull
    public Bundle getSettings() {
        final Object id = getSettingsId();
        // The map is static and shared; only its access is synchronized, not the Bundle returned.
        synchronized (SETTINGS) {
            Bundle settings = SETTINGS.get(id);
            if (settings == null)
                SETTINGS.put(id, settings = new Bundle());
            return settings;
        }
    }

    /**
     * @return the id of {@link #getSettings()}; the class name by default.
     */
    @NonNull
    protected Object getSettingsId() {
        // All instances of one class share their settings unless a subclass returns another id.
        return getClass().getName();
    }

    /**
     * Gets a value of this fragment by {@code id}; subclasses define their ids.
     *
     * @return the value, 0 by default.
     */
    public long getLongValue(int id) {
        return 0;
    }

    /**
     * Called by the activity when the user presses back.
     *
     * @return {@code true} if this fragment handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void finishActivity() {
        final Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    public void finishActivity(int resultCode, @Nullable Intent data) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * Returns a filter to receive app-internal broadcasts ({@link Gi3}) with, from {@code onCreate()} to
     * {@code onDestroy()}; they come to {@link #onReceiveGi3Broadcast(BroadcastReceiver, Intent, String, Uri)}.
     *
     * @return the filter, or {@code null} (default) to receive none.
     */
    @Nullable
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    /**
     * Called for each broadcast received as asked by {@link #shouldUseGi3()}, even while this fragment is not
     * resumed.
     */
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data) {/* Empty */}

}// Fad7
