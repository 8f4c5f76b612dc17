package com.renrilin.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file.
 */
public class DownloadUtility {
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 60000;

	/**
	 * @param proxy the proxy to go through; null for the system's choice
	 * @throws IOException when the download fails or the server answers with an error status; a
	 *             partly written file is deleted
	 */
	public void download(URL url, File file, Proxy proxy) throws IOException {
		URLConnection c = proxy != null ? url.openConnection(proxy) : url.openConnection();
		c.setConnectTimeout(CONNECT_TIMEOUT_MS);
		c.setReadTimeout(READ_TIMEOUT_MS);
		if (c instanceof HttpURLConnection) {
			int status = ((HttpURLConnection) c).getResponseCode();
			if (status >= 400) {
				((HttpURLConnection) c).disconnect();
				throw new IOException("Download of " + url + " failed with HTTP status " + status);
			}
		}
		boolean done = false;
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
			done = true;
		} finally {
			if (!done) {
				file.delete();
			}
		}
	}
}
