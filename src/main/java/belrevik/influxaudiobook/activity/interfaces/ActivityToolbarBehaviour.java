/*
 * Contract for the host screen's toolbar title, player visibility and menu toggle.
 */
package belrevik.influxaudiobook.activity.interfaces;

public interface ActivityToolbarBehaviour {

	void setToolbarTitle(final String tilte);

	void setToolbarTitle(final int resTitle);

	void showHidePlayer(boolean show);

    void toggleMenu();
}
