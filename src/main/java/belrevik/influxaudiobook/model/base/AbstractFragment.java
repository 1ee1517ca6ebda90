/*
 * Base for the app's fragments. It inflates the layout named by layoutId and keeps the host
 * activity as an ActivityBehaviour when the host implements that interface. Once the view exists,
 * it runs the subclass hooks initComponent, initData and initListeners in that order. The
 * navigation, keyboard, back-press and intent helpers forward to that host and do nothing when it
 * is absent; backFragment is the one exception. A shared static flag can reduce every transition
 * animation to zero length.
 */
package belrevik.influxaudiobook.model.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import belrevik.influxaudiobook.model.interfaces.ActivityBehaviour;

public abstract class AbstractFragment extends Fragment {

    /**
     * Computed per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected ActivityBehaviour activityBehaviour;
    /**
     * Subclasses must set this before onCreateView runs, because it is passed directly to inflate.
     */
    protected int layoutId;
    protected String name;

    public static final String VALUE_STR = "VALUE_STR";
    public static final String VALUE_LONG = "VALUE_LONG";

    protected abstract void initData();

    protected abstract void initListeners();

    protected abstract void initComponent(final View mainView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        View layoutView = inflater.inflate(layoutId, container, false);
        // If the host is not an ActivityBehaviour, activityBehaviour stays null, and every
        // forwarding helper below checks for that.
        if (getActivity() instanceof ActivityBehaviour) {
            activityBehaviour = (ActivityBehaviour) getActivity();
        }
        return layoutView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs after super so that getView() inside it already returns this view.
        init();
    }

    /**
     * initComponent gets the root view first, so initData and initListeners run only after it has
     * had the chance to look up child views.
     */
    protected void init() {
        initComponent(getView());
        initData();
        initListeners();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With the flag set, each enter or exit transition gets a zero-duration Animation and
        // finishes immediately; otherwise the default animation is used.
        if (FragmentUtils.sDisableFragmentAnimations) {
            // Animation is abstract, so an empty anonymous subclass is enough to get a no-op
            // instance.
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    protected void switchContent(final AbstractFragment fragment) {
        // This overload always passes addStack as false.
        if (activityBehaviour != null) activityBehaviour.switchContent(fragment, false);
    }

    protected void switchContent(final AbstractFragment fragment, final boolean addStack) {
        if (activityBehaviour != null) activityBehaviour.switchContent(fragment, addStack);
    }

    protected void switchContent(final Class<? extends AbstractFragment> fragment) {
        if (activityBehaviour != null) activityBehaviour.switchContent(fragment);
    }

    protected void switchContent(final AbstractFragment fragment, int containerId, boolean addStack) {
        if (activityBehaviour != null)
            activityBehaviour.switchContent(fragment, containerId, addStack);
    }

    protected void switchContent(final AbstractFragment fragment, int containerId, boolean addStack, boolean reverse) {
        if (activityBehaviour != null)
            activityBehaviour.switchContent(fragment, containerId, addStack, reverse);
    }

    protected void switchContent(final Class<? extends AbstractFragment> fragment, final boolean addStack) {
        if (activityBehaviour != null) activityBehaviour.switchContent(fragment, addStack);
    }

    protected void switchContent(final Class<? extends AbstractFragment> fragment, final String extras, final boolean addStack) {
        // The string goes as the third argument with null in the second; what each position means
        // is defined by ActivityBehaviour.
        if (activityBehaviour != null) activityBehaviour.switchContent(fragment, null, extras, addStack);
    }

    protected void switchContent(final Class<? extends AbstractFragment> fragment, final long extras, final boolean addStack) {
        // The long is boxed to Long so it reaches the object-typed extras parameter of the same
        // host method.
        if (activityBehaviour != null) activityBehaviour.switchContent(fragment, null, Long.valueOf(extras), addStack);
    }

    protected void switchContentDelay(final Class<? extends AbstractFragment> fragment, int delayTime, final boolean save, final boolean clear, final boolean keep) {
        if (activityBehaviour != null)
            activityBehaviour.switchContentDelay(fragment, delayTime, save, clear, keep);
    }

    protected void switchContentDelay(final AbstractFragment fragment, int delayTime, final boolean save, final boolean clear, final boolean keep) {
        if (activityBehaviour != null)
            activityBehaviour.switchContentDelay(fragment, delayTime, save, clear, keep);
    }

    protected void clearFragmentStack() {
        if (activityBehaviour != null) activityBehaviour.clearFragmentStack();
    }

    protected void backFragment() {
        // Unlike the other helpers, backFragment goes straight to the host's onBackPressed, so it
        // works even when the host is not an ActivityBehaviour. It does need the fragment to be
        // attached.
        getActivity().onBackPressed();
    }

    protected void activityEffectTransition() {
        if (activityBehaviour != null) activityBehaviour.activityEffectTransition();
    }

    protected void activityEffectTransition(int openRes, int closeRes) {
        if (activityBehaviour != null) activityBehaviour.activityEffectTransition(openRes, closeRes);
    }

    protected void blockOnBackPress(final boolean block) {
        if (activityBehaviour != null) activityBehaviour.blockOnBackPress(block);
    }

    protected void hideKeyboard() {
        if (activityBehaviour != null) activityBehaviour.hideKeyboard();
    }

    protected void showKeyboard() {
        if (activityBehaviour != null) activityBehaviour.showKeyboard();
    }

    protected void executeIntent(final Intent intent, int resPositive, int resBody) {
        if (activityBehaviour != null)
            activityBehaviour.executeIntent(intent, resPositive, resBody);
    }

    // Nested Classes
    //---------------------------------------------------------------------------------------------

    public static class FragmentUtils {

        /**
         * Process-wide and false by default; onCreateAnimation reads it on every transition, so
         * toggling it affects all AbstractFragment instances at once.
         */
        public static boolean sDisableFragmentAnimations;

    }

}
