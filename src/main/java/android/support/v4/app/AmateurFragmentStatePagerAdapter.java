package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A {@link PagerAdapter} whose pages are fragments from {@link #getItem(int)}. A page's fragment is added to the
 * pager through the given {@link FragmentManager} when the page is needed, and removed when the page leaves; its
 * saved state is kept and handed to the next fragment made for that page.
 * 
 */
public abstract class AmateurFragmentStatePagerAdapter extends PagerAdapter {

	/**
	 * One transaction is shared by every add and remove between startUpdate() and finishUpdate(),
	 * and it is committed once in finishUpdate(); it is null outside an update.
	 */
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	/**
	 * Indexed by page position; a null slot means the page has no saved state yet, so its next
	 * fragment starts fresh.
	 */
	private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
	/**
	 * Indexed by page position; a null slot means the page has no live fragment. The list grows
	 * with nulls and never shrinks.
	 */
	private final ArrayList<Fragment> fragments = new ArrayList<>();
	private Fragment primaryItem;

	public AmateurFragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/**
	 * Makes the fragment of a page.
	 * 
	 * @param position the page.
	 * @return a new fragment.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		// The fragments are added into the container by its id.
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A page already made is returned as is, with no transaction, so a second call for the
		// same position adds nothing.
		if (fragments.size() > position && fragments.get(position) != null)
			return fragments.get(position);

		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		// After the activity is recreated, the FragmentManager has restored the page's fragment: that one is the page.
		final String tag = "android:pager:" + container.getId() + ":" + position;
		// The tag holds the container id and the position, so a fragment restored by the
		// FragmentManager is found again. Such a fragment is neither re-added nor given the kept
		// state.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			if (savedStates.size() > position && savedStates.get(position) != null)
				fragment.setInitialSavedState(savedStates.get(position));
			transaction.add(container.getId(), fragment, tag);
		}
		// Pads with nulls so that set(position) below can't go out of range.
		while (fragments.size() <= position)
			fragments.add(null);
		// Only the primary page shows its menu and counts as visible.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		fragments.set(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		final Fragment fragment = (Fragment) object;
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		while (savedStates.size() <= position)
			savedStates.add(null);
		// Only an added fragment has state to save. One removed before its add was committed
		// leaves a null slot, so its page starts fresh.
		savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		if (fragments.size() > position)
			fragments.set(position, null);
		transaction.remove(fragment);
		if (fragment == primaryItem)
			primaryItem = null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		final Fragment fragment = (Fragment) object;
		if (fragment == primaryItem)
			return;
		if (primaryItem != null) {
			primaryItem.setMenuVisibility(false);
			primaryItem.setUserVisibleHint(false);
		}
		fragment.setMenuVisibility(true);
		fragment.setUserVisibleHint(true);
		primaryItem = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// Committed now, so the fragments' views exist when the ViewPager matches them in
			// isViewFromObject(). Allowing state loss keeps updates after onSaveInstanceState()
			// from throwing.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A fragment whose view isn't created yet returns null and matches no view.
		return ((Fragment) object).getView() == view;
	}

}
