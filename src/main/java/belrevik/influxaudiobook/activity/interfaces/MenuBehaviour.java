/*
 * Contract to open an item's content menu, open or close the menu, and log off.
 */
package belrevik.influxaudiobook.activity.interfaces;

import belrevik.influxaudiobook.model.base.BasicItem;

public interface MenuBehaviour {

	void openContentMenu(final BasicItem item);

	void openMenu();

	void closeMenu();

    void logOff();
}
