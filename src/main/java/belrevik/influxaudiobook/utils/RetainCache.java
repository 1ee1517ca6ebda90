/*
 * Lazily creates one process-wide holder whose public AudioCache field lasts as long as the static
 * reference.
 */
package belrevik.influxaudiobook.utils;

public class RetainCache {

	public AudioCache mAudioRetainedCache = null;
	private static RetainCache sSingleton = null;

	public static RetainCache getOrCreateRetainableCache() {
		if (RetainCache.sSingleton == null) {
			RetainCache.sSingleton = new RetainCache();

		}
		return RetainCache.sSingleton;
	}
	
}
