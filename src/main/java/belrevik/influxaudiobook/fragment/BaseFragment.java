/*
 * Base for the app's fragments: after the inherited view is created, the host is kept as a toolbar
 * controller when it implements ActivityToolbarBehaviour, and the title and player helpers forward
 * to it, doing nothing otherwise. View creation also makes the window resize for the soft
 * keyboard; if any step throws, the login screen is opened instead.
 */
package belrevik.influxaudiobook.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.activity.interfaces.ActivityToolbarBehaviour;
import belrevik.influxaudiobook.model.base.AbstractFragment;

public abstract class BaseFragment extends AbstractFragment {

    /**
     * Null when the host lacks ActivityToolbarBehaviour or view creation failed; each forwarding
     * helper checks it first.
     */
    private ActivityToolbarBehaviour activityToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (activityBehaviour instanceof ActivityToolbarBehaviour) {
                activityToolbar = (ActivityToolbarBehaviour) activityBehaviour;
            }
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            return view;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the user is sent to LoginActivity and a null view is returned.
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
        return null;
    }


    protected void setToolbarTitle(String tilte) {
        if (activityToolbar != null) {
            activityToolbar.setToolbarTitle(tilte);
        }
    }

    protected void setToolbarTitle(final int resTitle) {
        if (activityToolbar != null) {
            activityToolbar.setToolbarTitle(resTitle);
        }
    }

    protected void setSoftInptMode(int mode) {
        getActivity().getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a request; the runtime may ignore it.
        System.gc();
    }

    /**
     * Broadcasts an action named notificationName with the extra named by extra set to true;
     * LocalBroadcastManager keeps delivery within the app.
     */
    protected void notificationCenter(final String notificationName, final String extra) {
        Intent broadcast = new Intent(notificationName);
        broadcast.putExtra(extra, true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
    }

    protected void showHidePlayer(boolean show) {
        if (activityToolbar != null) {
            activityToolbar.showHidePlayer(show);
        }
    }
}
