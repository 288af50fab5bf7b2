package com.mivorio.dev722938.app833312;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download of a URL to a file. The body goes to the file name plus TEMP_SUFFIX and is renamed
 * to the file once complete, so an existing file is always a whole one.
 */
public final class DownloadUtils {

	static final String TEMP_SUFFIX = ".part";

	public interface ProgressCallback {
		/** Bytes between two onProgress calls. */
		int getProgressStep();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		/** The length the server announced, or -1. */
		void setTotalBytes(long totalBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Fails on a status other than 200 and on a content type listed in unacceptableMimeTypes. A
	 * download stopped by the callback leaves no file behind and returns normally.
	 */
	public static void download(String fromUri, File file, String acceptHeader,
	                            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File temp = new File(file.getPath() + TEMP_SUFFIX);
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim();
				for (String refused : unacceptableMimeTypes) {
					if (refused.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType);
					}
				}
			}
			callback.setTotalBytes(connection.getContentLength());
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				long bytes = 0;
				long reported = 0;
				int n;
				while (!stopped && (n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes - reported >= callback.getProgressStep()) {
						reported = bytes;
						stopped = callback.onProgress(bytes);
					}
				}
				if (!stopped && reported != bytes) {
					stopped = callback.onProgress(bytes);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!stopped && !temp.renameTo(file)) {
				throw new IOException("Unable to rename " + temp + " to " + file);
			}
		} finally {
			connection.disconnect();
			if (temp.exists()) {
				temp.delete();
			}
		}
	}
}
