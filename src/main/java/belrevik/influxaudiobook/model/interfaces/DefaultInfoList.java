/*
 * Accessors for a list row's title, update count and icon, given by id or URL.
 */
package belrevik.influxaudiobook.model.interfaces;

public interface DefaultInfoList {

	int getTotalUpdates();
	int getIconId();
	String getTitle();
	String getIconUrl();

}
