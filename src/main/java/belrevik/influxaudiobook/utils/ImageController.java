/*
 * Keeps downloaded images as files in a private app directory, each named after the last path
 * segment of its URL, and reads them back. Non-GIF images arrive as bitmaps from Universal Image
 * Loader and are re-encoded by writeOnDisk. GIFs are fetched as raw bytes by a background
 * DownloadGifTask, stored unchanged, and reported to listeners on the main thread. getImage and
 * getGif derive the same file from the URL, so a read finds only what a write under the same URL
 * stored.
 */
package belrevik.influxaudiobook.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;

public class ImageController {
	/**
	 * Passed to Context.getDir, which creates the directory on first use.
	 */
	private static final String DIR_IMAGES = "audiobook_images";
	private String path = null;
	private static DownloadGifTask asyncDownloadGif;
	
	/**
	 * Called from onPostExecute, so on the main thread; gifData is the whole downloaded body.
	 */
	public interface ListenerDownloadGif {
		public void onSuccess(String url, byte[] gifData);
		public void onError(String url, IOException ex);
	}
	
	public ImageController(String path) {
		super();
		this.path = path;
	}

	/**
	 * With a null bitmap it calls loadImageSync, which blocks the caller until the image loads. An
	 * existing file is overwritten, and any exception is rethrown after the stream is closed.
	 */
	public static void writeOnDisk(String url, Bitmap imageGeneral) throws IOException {
		Bitmap image = imageGeneral;
		if (imageGeneral == null) {
			image = ImageLoader.getInstance().loadImageSync(url);
		}
		
		// Obtem o diretorio onde as imagens serao salvas
		File mPath = getImageDir();

		// Cria um arquivo respesentando a imagem
		File mFile = new File(mPath, getImageName(url));
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mFile);
			
			// Salva a imagem na pasta
			if (url.toLowerCase().endsWith("png")) {
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			else if (url.toLowerCase().endsWith("jpeg") || url.toLowerCase().endsWith("jpg")) {
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			else {
				// Any other name is kept as PNG, which decodes whatever the name says.
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Unlike the bitmap overload, this never overwrites: it returns true only when the file did
	 * not exist and was created and written. Null data, an existing file or an I/O error all give
	 * false.
	 */
	public static boolean writeOnDisk(String url, byte[] data) {
		if (data == null) {
			return false;
		}
		
		// Obtem o diretorio onde as imagens serao salvas
		File mPath = getImageDir();
		
		// Cria um arquivo respesentando a imagem
		File mFile = new File(mPath, getImageName(url));

		boolean sucess = false;
		
		if (!mFile.exists()) {
			try {
				sucess = mFile.createNewFile();
				
				if (sucess) {
					FileOutputStream fos = null;
					BufferedOutputStream bos = null;
					
					try {
						fos = new FileOutputStream(mFile);
						bos = new BufferedOutputStream(fos);
						
						bos.write(data);
						bos.flush();
						
						bos.close();
						
						return true;
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} finally {
						if (fos != null) {
							fos.close();
						}
						if (bos != null) {
							bos.close();
						}
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return false;
	}

	/**
	 * The result keeps the dot: "cover.png" gives ".png". A name with no dot makes substring(-1)
	 * throw StringIndexOutOfBoundsException.
	 */
	public static String getImageExtension(String fileName) {
		int i = fileName.lastIndexOf(".");
		String ext = fileName.substring(i);

		return ext;
	}

	/**
	 * Returns null when no file exists; BitmapFactory.decodeFile also returns null for a file it
	 * cannot decode.
	 */
	public static Bitmap getImage(String url) {
		// Obtem o diretorio onde as imagens serao salvas
		File mPath = getImageDir();

		// Cria um arquivo respesentando a imagem
		File mFile = new File(mPath, getImageName(url));
		if (mFile.exists()) {
			return BitmapFactory.decodeFile(mFile.getAbsolutePath());
		}

		return null;
	}

	/**
	 * Returns null when the file is missing or reading fails. The array is sized to the file
	 * length and filled with a single read call.
	 */
	public byte[] getGif(String imgUrl) {
		// Obtem o diretorio onde as imagens serao salvas
		File mPath = getImageDir();

		// Cria um arquivo respesentando a imagem
		File mFile = new File(mPath, getImageName(imgUrl));
		if (!mFile.exists()) {
			return null;
		}
		
		byte[] bFile = null;
		FileInputStream fileInputStream = null;
		try {
			// converting file into byte array
			fileInputStream = new FileInputStream(mFile);
			bFile = new byte[(int) mFile.length()];
			fileInputStream.read(bFile);
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return bFile;
	}
	
	/**
	 * Uses the application context, so the directory does not depend on any activity's lifetime.
	 */
	public static File getImageDir() {
		ContextWrapper cw = new ContextWrapper(InfluxAudioBookApplication.getAppContext());

		// A pasta esta dentro do armazenamento do app
        return cw.getDir(DIR_IMAGES, Context.MODE_PRIVATE); 
	}
	
	/**
	 * Keeps the left part at full height. A 1200-pixel-wide image with screenWidth 1080 gives
	 * width = 120 and a 1080-wide result. An 800-wide image gives width = 0 and is kept whole.
	 */
	public Bitmap crop(Bitmap img, int screenWidth) {
		int width = img.getWidth();
		width = width > screenWidth ? img.getWidth() - screenWidth : 0;
		Bitmap sub = Bitmap.createBitmap(img, 0, 0, img.getWidth() - width, img.getHeight());

		return sub;
	}
	
	private static String getImageName(String url) {
		String result = null;
		
		if (url != null) {
			int index = url.lastIndexOf("/");
			if (index >= 0) {
				result = url.substring(index + 1, url.length());
			}
		}
		
		return result;
	}
	
	/**
	 * Each call starts a new task, and a null listener is dropped by addListener.
	 */
	public static void downloadGifData(final String gifPath, final ListenerDownloadGif listenerDownloadGif) {
		DownloadGifTask task = new DownloadGifTask();
		task.addListener(listenerDownloadGif);
		task.execute(gifPath);
	}
	
	/**
	 * Files ending in ".gif", in any case, take the raw-byte path with no listener, so they are
	 * only saved. Other images load asynchronously and are written as bitmaps. Load failures are
	 * ignored, and write errors are only logged.
	 */
	public static void downloadMediaAsync(final String imgUrl) {
		if (!imgUrl.toLowerCase().endsWith(".gif")) {
			ImageLoader.getInstance().loadImage(imgUrl,
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) { }
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							try {
								ImageController.writeOnDisk(imgUrl, loadedImage);
							} catch (Exception e) {
								Log.e(InfluxAudioBookApplication.TAG, "Erro ao baixar imagem.", e);
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) { }
					});
		}
		else {
			ImageController.downloadGifData(imgUrl, null);
		}
	}
	
	/**
	 * doInBackground fills baos and sets gifPath and error. onPostExecute then reads them;
	 * AsyncTask runs it after doInBackground returns.
	 */
	private static class DownloadGifTask extends AsyncTask<String, Integer, Boolean> {
		private final ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		private String gifPath;
		private IOException error;
		private List<ListenerDownloadGif> listeners = new ArrayList<ListenerDownloadGif>();
		
		public void addListener(ListenerDownloadGif l) {
			if (l != null) {
				listeners.add(l);
			}
		}
		public void removeListener(ListenerDownloadGif l) {
			listeners.remove(l);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Exactly one URL is expected; otherwise listeners get onError with a null exception.
			if (params.length != 1) {
				return false;
			}
			
			gifPath = params[0];
			
			int count;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(gifPath);
				
				connection = (HttpURLConnection) url.openConnection();
				InputStream input = connection.getInputStream();

				BufferedInputStream buf = new BufferedInputStream(input);
				
				// Reads one byte at a time; the BufferedInputStream keeps each read from reaching
				// the socket.
				while ((count = buf.read()) != -1) {
					baos.write(count);
				}
				
				// The download counts as successful even if the file was already on disk
				ImageController.writeOnDisk(gifPath, baos.toByteArray());
				return true;
			} catch (IOException ex) {
				error = ex;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Each listener is told either onSuccess with the downloaded bytes or onError with the
			// stored IOException.
			for (ListenerDownloadGif l : listeners) {
				if (result != null && result)
					l.onSuccess(gifPath, baos.toByteArray());
				else
					l.onError(gifPath, error);
			}
		}
		
	}

}
