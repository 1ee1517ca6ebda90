package belrevik.influxaudiobook.requests;

public interface ProgressCallback {
	void showProgress(String message);
	/**
	 * The byte-level form for file transfers: bytesWritten counts up toward totalSize.
	 */
	void showProgress(String fileName, long bytesWritten, long totalSize);
}
