/*
 * Hosts a region list or a channel list in one child container and switches between them, so that
 * back presses step back from channels to regions. The child fragments report events through
 * fad7Messenger, tagged with a task id and a Message what value, and this class routes them.
 * Region clicks put a channels fragment on the child back stack and are passed on to an optional
 * caller listener Message kept in the arguments; channel clicks are only passed on. The last
 * region shown is saved in settings, so a fresh start reopens its channels on top of the regions
 * list.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.utils.AppSettings;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * This fragment is used to handle {@link RadioRegionsFragment} and {@link RadioChannelsFragment}, and to manage switching between them, to<br>
 * make sure they work properly when back button is pressed.<br>
 */
public final class RadioChannelManagerFragment extends AdsFragment implements MessengerProvider<Fad7> {
    private static final String CLASSNAME = RadioChannelManagerFragment.class.getName();
    private static final String UUID = "d5df1606-1600-4b8c-9a32-46607cd63e77";

    /**
     * Both children use the what values 0 and 1, so the handler must switch on the task id first
     * to tell a region click from a channel click.
     */
    private static final int TASK_ID_RADIO_REGIONS = 0;
    private static final int MSG_RADIO_REGION_CLICKED = 0;
    private static final int MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED = 1;

    private static final int TASK_ID_RADIO_CHANNELS = 1;
    private static final int MSG_RADIO_CHANNEL_CLICKED = 0;
    private static final int MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED = 1;

    /**
     * Saved in getSettings(); -1 means no region is remembered.
     */
    @Param(type = Param.Type.INPUT, dataTypes = long.class)
    private static final String KEY_LAST_SELECTED_RADIO_REGION_ID = CLASSNAME + ".LAST_SELECTED_RADIO_REGION_ID";

    /**
     * Expect: {@code long}
     */
    public static final @Param(type = Param.Type.OUTPUT,
                               dataTypes = long.class)
    String EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".RADIO_CHANNEL_ID";
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = CLASSNAME + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";
    /**
     * Expect: {@code long}
     */
    public static final @Param(type = Param.Type.OUTPUT,
                               dataTypes = long.class)
    String EXTRA_RADIO_REGION_ID = CLASSNAME + ".RADIO_REGION_ID";
    /**
     * Expect: {@code CharSequence}
     */
    public static final @Param(type = Param.Type.OUTPUT,
                               dataTypes = CharSequence.class)
    String EXTRA_RADIO_REGION_NAME = CLASSNAME + ".RADIO_REGION_NAME";
    private static final String EXTRA_ON_RADIO_REGION_CLICK_LISTENER = CLASSNAME + ".ON_RADIO_REGION_CLICK_LISTENER";

    /**
     * A null listener removes the key, so channel clicks are no longer passed on. The cast to T
     * only serves chaining; a caller that picks the wrong subtype gets a ClassCastException.
     */
    @NonNull
    public <T extends RadioChannelManagerFragment> T setOnRadioChannelClickedListener(@Nullable Message listener) {
        if (listener != null)
            getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, listener);
        else
            getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        return (T) this;
    }

    /**
     * Same rules as the channel listener; a null listener removes the stored region listener.
     */
    @NonNull
    public <T extends RadioChannelManagerFragment> T setOnRadioRegionClickedListener(@Nullable Message listener) {
        if (listener != null)
            getArguments().putParcelable(EXTRA_ON_RADIO_REGION_CLICK_LISTENER, listener);
        else
            getArguments().remove(EXTRA_ON_RADIO_REGION_CLICK_LISTENER);
        return (T) this;
    }

    @Override
    protected Object getSettingsId() {
        return CLASSNAME + "." + UUID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__radio_channel_manager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On re-creation the child fragment manager restores the children and their back stack
        // itself, so building them again would stack duplicates.
        if (savedInstanceState == null) {
            if (getResources().getBoolean(R.bool.fragment__radio_channel_manager__show_channels_only)) {
                // Channels-only layout: region -1 shows all channels, and without a back stack
                // entry a back press goes straight to super.onBackPressed().
                switchToRadioChannelsFragment(-1, false);
            } else {
                // The regions list is the root child, so it is committed without a back stack
                // entry and the channel screens can be popped back to it.
                RadioRegionsFragment radioRegionsFragment =
                        new RadioRegionsFragment()
                                .setOnRegionClickedListener(Message.obtain(null, MSG_RADIO_REGION_CLICKED))
                                .setTaskId(TASK_ID_RADIO_REGIONS)
                                .addMessengerProviders(this);
                radioRegionsFragment.getArguments().putParcelable(RadioRegionsFragment.EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER,
                                                                  Message.obtain(null, MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED));
                // Passes this fragment's EXTRA_INDEX (or -1) on to the child.
                radioRegionsFragment.getArguments().putInt(EXTRA_INDEX,
                                                           getArguments().getInt(EXTRA_INDEX, -1));
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment__radio_channel_manager__sub_fragment, radioRegionsFragment)
                        .commit();

                // The key is removed before the switch, which then stores the same id again. For
                // example, if region 42 was saved, a fresh start shows regions and then pushes the
                // channels of region 42 above it.
                long lastSelectedRegionId = getSettings().getLong(KEY_LAST_SELECTED_RADIO_REGION_ID, -1);
                if (lastSelectedRegionId != -1) {
                    getSettings().remove(KEY_LAST_SELECTED_RADIO_REGION_ID);
                    switchToRadioChannelsFragment(lastSelectedRegionId, true);
                }
            }// not show channels only
        }
    }

    /**
     * Receives the child fragments' events; the callers registered it through
     * addMessengerProviders(this).
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(@NonNull Fad7 fad7, int taskId, @NonNull Message msg) {
            super.handleMessage(fad7, taskId, msg);

            switch (taskId) {
                case TASK_ID_RADIO_REGIONS:
                    switch (msg.what) {
                        case MSG_RADIO_REGION_CLICKED:
                            long regionId = msg.getData().getLong(RadioRegionsFragment.EXTRA_REGION_ID);
                            CharSequence regionName = msg.getData().getCharSequence(RadioRegionsFragment.EXTRA_REGION_NAME);

                            // The channels fragment is shown first, then the caller's listener
                            // gets a copy of its Message carrying the region id and name.
                            switchToRadioChannelsFragment(regionId, true);

                            Message listener = cloneMessage(EXTRA_ON_RADIO_REGION_CLICK_LISTENER);
                            if (listener != null) {
                                Bundle data = new Bundle();
                                data.putLong(EXTRA_RADIO_REGION_ID, regionId);
                                data.putCharSequence(EXTRA_RADIO_REGION_NAME, regionName);
                                listener.setData(data);
                                sendMsg(listener);
                            }// listener != null
                            break;// MSG_RADIO_REGION_CLICKED

                        case MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED:
                            // arg1 == 0 shows the banner ad container and any other value hides
                            // it, so the ad gives way while the child's soft input is up.
                            showBannerAdContainer(msg.arg1 == 0);
                            break;// MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED
                    }
                    break;// TASK_ID_RADIO_REGIONS

                case TASK_ID_RADIO_CHANNELS:
                    switch (msg.what) {
                        case MSG_RADIO_CHANNEL_CLICKED:
                            // Channel clicks do not change the screen; the id is copied into the
                            // caller's listener under EXTRA_RADIO_CHANNEL_ID.
                            Message listener = cloneMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
                            if (listener != null) {
                                Bundle data = new Bundle();
                                data.putLong(EXTRA_RADIO_CHANNEL_ID,
                                             msg.getData().getLong(RadioChannelsFragment.EXTRA_CHANNEL_ID));
                                listener.setData(data);
                                sendMsg(listener);
                            }// listener != null
                            break;// MSG_RADIO_CHANNEL_CLICKED

                        case MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED:
                            showBannerAdContainer(msg.arg1 == 0);
                            break;// MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED
                    }
                    break;// TASK_ID_RADIO_CHANNELS
            }// switch
        }
    });

    @Override
    public @Nullable Messenger getMessenger(@NonNull Fad7 fad7) {
        return fad7Messenger;
    }

    @Override
    public boolean onBackPressed() {
        // -1 is kept when there is no activity or the intent lacks the extra, and then back
        // presses are left to super.
        int parentActivityCurrentTabIndex = -1;
        {
            FragmentActivity activity = getActivity();
            if (activity != null) parentActivityCurrentTabIndex = activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1);
        }

        // The fragment must also be added, attached, not being removed and resumed, so a hidden or
        // dying instance does not pop anything.
        if (parentActivityCurrentTabIndex == 0
                && isAdded() && !isDetached() && !isRemoving() && isResumed()) {
            // Only process back-press if this is the tab 0.

            AppSettings.setUserLastWorkingRadioRegionId(getContext(), -1);
            getSettings().putLong(KEY_LAST_SELECTED_RADIO_REGION_ID, -1L);

            final FragmentManager fragmentManager = getChildFragmentManager();
            // Popping goes from channels back to regions and uses up the press; with nothing to
            // pop, super decides.
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return true;
            }
        }

        return super.onBackPressed();
    }

    /**
     * Switches to fragment {@link RadioChannelsFragment}.<br>
     * If {@code regionId} is {@code -1}, it shows all radio channels.
     *
     * @param regionId        the region ID. If this is {@code -1}, it
     *                        shows all radio channels.
     * @param addToBackStack  whether to add the transaction to the back stack.
     */
    private void switchToRadioChannelsFragment(long regionId, boolean addToBackStack) {
        RadioChannelsFragment fragment =
                new RadioChannelsFragment()
                        .setRegionId(regionId)
                        .setOnRadioChannelClickedListener(Message.obtain(null, MSG_RADIO_CHANNEL_CLICKED))
                        .setTaskId(TASK_ID_RADIO_CHANNELS)
                        .addMessengerProviders(this);
        fragment.getArguments().putInt(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX, -1));
        fragment.getArguments().putParcelable(RadioChannelsFragment.EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER,
                                              Message.obtain(null, MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED));
        try {
            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            // Only region-driven switches are added to the back stack; the channels-only root is
            // not, so there is nothing below it to pop back to.
            if (addToBackStack) fragmentTransaction.addToBackStack(null);
            fragmentTransaction
                    .replace(R.id.fragment__radio_channel_manager__sub_fragment, fragment)
                    .commit();
        } catch (Throwable t) {
            Log.e("RUY_BED2569D_153", t.getMessage(), t);
            return;
        }

        AppSettings.setUserLastWorkingRadioRegionId(getContext(), regionId);
        getSettings().putLong(KEY_LAST_SELECTED_RADIO_REGION_ID, regionId);
    }// switchToRadioChannelsFragment()

}
