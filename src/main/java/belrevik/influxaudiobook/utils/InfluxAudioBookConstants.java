/*
 * Holds shared constants: an HTTP timeout, a folder name, webservice node names and routes, and
 * string keys for stored login values and for notifications about audio, images, menu, login and
 * playback. Most values equal their constant names. The exceptions are the webservice values,
 * INIT_DATA and NOTIFY_IMAGES_CHANGED, whose value has a package-style prefix.
 */
package belrevik.influxaudiobook.utils;

public interface InfluxAudioBookConstants {
	/**
	 * 60000, which is one minute when read as milliseconds.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 60000;
	public static final String FOLDER_NAME = "INFLUXAUDIOBOOK";
	
	/*
	 * Webservice nodes
	 */
	public static final String WEBSERVICE_NODE_DEFAULT = "data";
	/**
	 * Node name checked in webservice responses, alongside the default "data" node.
	 */
	public static final String WEBSERVICE_DEVICEID_CHECK = "device";
	
	/*
	 * Webservice routes
	 */
	public static final String WEBSERVICE_ROUTE_REGISTER = "v1/device";
	/**
	 * Relative route. Unlike the register route, it has no "v1/" prefix.
	 */
	public static final String WEBSERVICE_ROUTE_USER = "auth";
	public static final String WEBSERVICE_ROUTE_BOOK = "book";	
	
	public static final String INIT_DATA = "init_data";
	
	/**
	 * Name of the app's notification channel of events.
	 */
	public static final String NOTIFICATION_CENTER_INFLUXAUDIOBOOK = "NOTIFICATION_CENTER_INFLUXAUDIOBOOK";
	/**
	 * Keys for stored login values; the constants hold only key names.
	 */
	public static final String LOGIN_USER_DEVICEID_LAST_CHECK = "LOGIN_USER_DEVICEID_LAST_CHECK";
	public static final String LOGIN_USER_DEVICEID = "LOGIN_USER_DEVICEID";
	public static final String LOGIN_USER_EMAIL = "LOGIN_USER_EMAIL";
	public static final String LOGIN_USER_PASSWORD = "LOGIN_USER_PASSWORD";
	public static final String LOGIN_USER_TOKEN = "LOGIN_USER_TOKEN";
	
	/*
	 * NOTIFICATION CENTER
	 */
	// Audio Controls
	public static final String NOTIFY_AUDIO_PLAY = "NOTIFY_AUDIO_PLAY";
	public static final String NOTIFY_AUDIO_PAUSE = "NOTIFY_AUDIO_PAUSE";
	public static final String NOTIFY_AUDIO_PLAYING = "NOTIFY_AUDIO_PLAYING";
	public static final String NOTIFY_AUDIO_END = "NOTIFY_AUDIO_END";
	public static final String NOTIFY_AUDIO_DOWNLOAD = "NOTIFY_AUDIO_DOWNLOAD";
	public static final String NOTIFY_AUDIO_UPDATE_AUDIO_LIST = "NOTIFY_AUDIO_UPDATE_AUDIO_LIST";
	public static final String NOTIFY_AUDIO_DELETE = "NOTIFY_AUDIO_DELETE";
	// Images download/theme
	public static final String NOTIFY_IMAGES_CHANGED = "br.com.belrevik.audiobook.NOTIFY_IMAGES_CHANGED";
	/**
	 * Unlike NOTIFY_IMAGES_CHANGED, this value has no package prefix.
	 */
	public static final String NOTIFY_PHOTO_DOWNLOAD = "NOTIFY_PHOTO_DOWNLOAD";
	// Menu
	public static final String NOTIFY_CLOSE_MENU = "NOTIFY_CLOSE_MENU";
	public static final String NOTIFY_OPEN_MENU_TO_LOGIN = "NOTIFY_OPEN_MENU_TO_LOGIN";
	
	// LOGIN/OFF
	public static final String LOGIN_RESPONSE = "LOGIN_RESPONSE";
	public static final String LOGIN_RESPONSE_ERROR = "LOGIN_RESPONSE_ERROR";
	public static final String LOGIN_LOGGED = "LOGIN_LOGGED";
	public static final String NOTIFY_LOGOFF = "NOTIFY_LOGOFF";
	public static final String NOTIFY_LOGIN = "NOTIFY_LOGIN";
	public static final String NOTIFY_LOGIN_AFTER_SIGNUP = "NOTIFY_LOGIN_AFTER_SIGNUP";
	
	public static final String NOTIFY_REQUEST_BOOKS = "NOTIFY_REQUEST_BOOKS";
	public static final String BOOKS_RESPONSE = "BOOKS_RESPONSE";
	
	public static final String NOTIFY_SET_SCREEN_DATA = "NOTIFY_SET_SCREEN_DATA";
	
	/**
	 * Playback command names whose values equal their names.
	 */
	public static final String PLAY = "PLAY";
	public static final String PAUSE = "PAUSE";
	public static final String PREVIOUS = "PREVIOUS";
	public static final String NEXT = "NEXT";
	
	
}
