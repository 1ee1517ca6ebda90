/*
 * Builds a screen and swaps fragments into a container view. The layout is set before the init
 * hooks run, so views exist before fragments, data and listeners use them. Every switchContent and
 * switchContentDelay variant ends in the private show method. show replaces the fragment in a
 * container, optionally puts it on the back stack, and applies the transition animations when
 * useTransitionAnimation is on. The blockOnBackPress flag, written by blockOnBackPress and the
 * locked switchContent variant, decides whether the back key does anything.
 */
package belrevik.influxaudiobook.model.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import belrevik.influxaudiobook.model.interfaces.ActivityBehaviour;

/**
 * Sets the layout, then runs initComponents, initFragments, initData and initListeners. Fragments
 * are shown in the container viewContentId unless a call names another one.
 */
public abstract class AbstractActivity extends AppCompatActivity implements ActivityBehaviour {

    /**
     * Passed to setContentView in onCreate.
     */
    protected final int layoutId;
    /**
     * The container that fragments replace by default; BaseActivity passes 0 for screens without
     * one.
     */
    protected final int viewContentId;

    /**
     * When true, show sets the four transition animations below on each fragment transaction, and
     * activityEffectTransition applies the enter and exit pair. Each animation is 0 until a
     * subclass sets it.
     */
    protected boolean useTransitionAnimation = false;
    protected int transitionAnimationEnter = 0;
    protected int transitionAnimationExit = 0;
    protected int transitionAnimationPopEnter = 0;
    protected int transitionAnimationPopExit = 0;

    /**
     * While true, onBackPressed does nothing.
     */
    private boolean blockOnBackPress = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * delayed switches run their transactions on that thread.
     */
    private final Handler handler = new Handler();

    public AbstractActivity(int layoutId, int viewContentId) {
        this.layoutId = layoutId;
        this.viewContentId = viewContentId;
    }

    protected abstract void initComponents();

    protected abstract void initFragments(Bundle savedInstanceState);

    protected abstract void initData();

    protected abstract void initListeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initComponents so the hooks can find the layout's views.
        // savedInstanceState is non-null when the activity is recreated.
        setContentView(layoutId);
        initComponents();
        initFragments(savedInstanceState);
        initData();
        initListeners();
    }

    @Override
    public void onBackPressed() {
        // With the lock on, the back key neither pops fragments nor finishes the activity.
        if (!blockOnBackPress) {
            super.onBackPressed();
        }
    }

    public boolean hasBackStack() {
        // True as soon as one entry exists; clearFragmentStack uses this to skip popping an empty
        // stack.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void showKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            // Does nothing when no view has focus, since the input method needs a target view.
            inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            // Passes the focused view's window token; with no focused view, the keyboard is left
            // as it is.
            inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment, String fragmentName, String keyAddBundle, boolean addToBackStack) {
        Bundle bundle = new Bundle();
        // The text goes under AbstractFragment.VALUE_STR, the same key BasicItem uses, so the
        // fragment reads it the same way in both cases.
        bundle.putString(AbstractFragment.VALUE_STR, keyAddBundle);
        show(newFragment(clsFragment, fragmentName, bundle), viewContentId, addToBackStack);
    }

    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment, String fragmentName, Long keyAddBundle, boolean addToBackStack) {
        Bundle bundle = new Bundle();
        // The number goes under VALUE_LONG, the key BasicItem also uses for its group id.
        bundle.putLong(AbstractFragment.VALUE_LONG, keyAddBundle);
        show(newFragment(clsFragment, fragmentName, bundle), viewContentId, addToBackStack);
    }

    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment) {
        // Delegates with no name and no back stack entry.
        switchContent(clsFragment, null, false);
    }

    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment, String fragmentName) {
        switchContent(clsFragment, fragmentName, false);
    }

    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment, boolean addToBackStack) {
        switchContent(clsFragment, null, addToBackStack);
    }

    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment, String fragmentName, boolean addToBackStack) {
        // Null arguments mean newFragment leaves the fragment's arguments unset.
        show(newFragment(clsFragment, fragmentName, null), viewContentId, addToBackStack);
    }

    /**
     * A locked content blocks the back key until blockOnBackPress(false).
     */
    @Override
    public void switchContent(Class<? extends AbstractFragment> clsFragment, String fragmentName, boolean isOnLock, Bundle bundleAddTeacherCode) {
        // Writes the lock before the transaction, so a false isOnLock also clears a lock left by
        // an earlier screen. This variant always adds the fragment to the back stack.
        blockOnBackPress(isOnLock);
        show(newFragment(clsFragment, fragmentName, bundleAddTeacherCode), viewContentId, true);
    }

    @Override
    public void switchContentDelay(final Class<? extends AbstractFragment> clsFragment, int totalTimeDelay, boolean isFromSplash, boolean addToBackStack, boolean clearStack) {
        // The fragment is created at once, and only its display waits for the delay.
        switchContentDelay(newFragment(clsFragment, null, null), totalTimeDelay, isFromSplash, addToBackStack, clearStack);
    }

    /**
     * Coming from the splash, the content appears without the transition animation.
     */
    @Override
    public void switchContentDelay(final AbstractFragment fragment, int totalTimeDelay, final boolean isFromSplash, final boolean addToBackStack, final boolean clearStack) {
        // The delay is in milliseconds. Even 0 defers the switch until the posted message runs.
        handler.postDelayed(() -> {
            if (clearStack) {
                // Clearing first leaves the new fragment as the only entry when it is stacked.
                clearFragmentStack();
            }
            // The flag is saved and restored around show, so a splash switch suppresses animation
            // for this one transaction only. For example, with animations on and isFromSplash
            // true, show runs with false, and the flag is true again afterward.
            boolean animate = useTransitionAnimation;
            useTransitionAnimation = animate && !isFromSplash;
            show(fragment, viewContentId, addToBackStack);
            useTransitionAnimation = animate;
        }, totalTimeDelay);
    }

    @Override
    public void switchContent(BasicItem clsItem, boolean isOnLock) {
        // The item's name becomes the fragment tag, and its own arguments bundle is handed over
        // directly. The content is always stacked, as in the locked variant.
        switchContent(clsItem.getFragmentClass(), clsItem.getName(), isOnLock, clsItem.getArguments());
    }

    @Override
    public void switchContent(BasicItem clsItem) {
        switchContent(clsItem, false);
    }

    @Override
    public void switchContent(AbstractFragment changedFragment, int viewId, boolean removeAllFragments) {
        switchContent(changedFragment, viewId, removeAllFragments, false);
    }

    @Override
    public void switchContent(AbstractFragment changedFragment, int viewId, boolean removeAllFragments, boolean addToBackStack) {
        if (removeAllFragments) {
            // Clearing happens before the new fragment is shown, so it cannot pop the fragment
            // just added.
            clearFragmentStack();
        }
        show(changedFragment, viewId, addToBackStack);
    }

    @Override
    public void switchContent(AbstractFragment changedFragment, boolean addToBackStack) {
        show(changedFragment, viewContentId, addToBackStack);
    }

    @Override
    public void activityEffectTransition() {
        if (useTransitionAnimation) {
            // Uses the enter and exit pair only; the pop animations apply to fragment transactions
            // alone.
            overridePendingTransition(transitionAnimationEnter, transitionAnimationExit);
        }
    }

    @Override
    public void activityEffectTransition(int enterAnim, int exitAnim) {
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void executeIntent(Intent allIntents, int effectEnter, int effectExit) {
        startActivity(allIntents);
        // Called right after startActivity, so the animation applies to this start.
        overridePendingTransition(effectEnter, effectExit);
    }

    @Override
    public void blockOnBackPress(boolean fBlockOnBackPress) {
        this.blockOnBackPress = fBlockOnBackPress;
    }

    @Override
    public void clearFragmentStack() {
        if (hasBackStack()) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private AbstractFragment newFragment(Class<? extends AbstractFragment> clsFragment, String fragmentName, Bundle arguments) {
        try {
            // Needs a no-argument constructor; a missing or inaccessible one ends in
            // IllegalArgumentException wrapping the reflective error.
            AbstractFragment fragment = clsFragment.getDeclaredConstructor().newInstance();
            // The name later serves as both the fragment tag and the back stack entry name.
            fragment.setName(fragmentName);
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Fragment sem construtor padrão: " + clsFragment, e);
        }
    }

    private void show(AbstractFragment fragment, int viewId, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (useTransitionAnimation) {
            transaction.setCustomAnimations(transitionAnimationEnter, transitionAnimationExit,
                    transitionAnimationPopEnter, transitionAnimationPopExit);
        }
        // replace removes whatever fragments were in the container. A null name gives an untagged
        // fragment and back stack entry.
        transaction.replace(viewId, fragment, fragment.getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getName());
        }
        // Allows the switch even after the activity has saved its state, for example when a
        // delayed switch fires. If the activity is then restored, this transaction may be lost.
        transaction.commitAllowingStateLoss();
    }
}
