/*
 * Declares the navigation and input contract that a hosting screen offers its fragments. It covers
 * showing and hiding the keyboard and swapping in a fragment by class, instance or item, with an
 * optional delay or back-stack entry. It also covers launching intents with enter and exit
 * animations and controlling the back button and the fragment stack. The overloads differ only in
 * which options the caller passes, so each implementation chooses the defaults for the options
 * left out.
 */
package belrevik.influxaudiobook.model.interfaces;

import android.content.Intent;
import android.os.Bundle;

import belrevik.influxaudiobook.model.base.AbstractFragment;
import belrevik.influxaudiobook.model.base.BasicItem;

public interface ActivityBehaviour {
	void showKeyboard();
	void hideKeyboard();
	/**
	 * This overload and the next one differ only in the type of keyAddBundle, String or Long, so
	 * the argument's static type picks the overload.
	 */
	void switchContent(final Class<? extends AbstractFragment> clsFragment, final String fragmentName,
					   final String keyAddBundle, final boolean addToBackStack);

	void switchContent(final Class<? extends AbstractFragment> clsFragment, final String fragmentName,
					   final Long keyAddBundle, final boolean addToBackStack);

	void switchContent(final Class<? extends AbstractFragment> clsFragment);

	void switchContent(final Class<? extends AbstractFragment> clsFragment, final String fragmentName);

	void switchContent(final Class<? extends AbstractFragment> clsFragment, final boolean addToBackStack);

	void switchContent(final Class<? extends AbstractFragment> clsFragment, final String fragmentName,
					   final boolean addToBackStack);

	void switchContent(final Class<? extends AbstractFragment> clsFragment, final String fragmentName, final boolean isOnLock,
					   final Bundle bundleAddTeacherCode);

	/**
	 * clearStack and addToBackStack are separate flags, so a caller can clear the stack and still
	 * record the new fragment on it.
	 */
	void switchContentDelay(final Class<? extends AbstractFragment> clsFragment, final int totalTimeDelay,
							final boolean isFromSplash, final boolean addToBackStack, boolean clearStack);

	void switchContentDelay(final AbstractFragment fragment, final int totalTimeDelay,
							final boolean isFromSplash, final boolean addToBackStack, boolean clearStack);
	void switchContent(final BasicItem clsItem, final boolean isOnLock);

	void switchContent(final BasicItem clsItem);
	void switchContent(final AbstractFragment changedFragment, int viewId, boolean removeAllFragments);

	void switchContent(final AbstractFragment changedFragment, int viewId, boolean removeAllFragments, boolean addToBackStack);

	void switchContent(final AbstractFragment changedFragment, boolean addToBackStack);

    void activityEffectTransition();
    void activityEffectTransition(int enterAnim, int exitAnim);

	void executeIntent(final Intent allIntents, int effectEnter, int effectExit);

	void blockOnBackPress(final boolean fBlockOnBackPress);

	void clearFragmentStack();
}
