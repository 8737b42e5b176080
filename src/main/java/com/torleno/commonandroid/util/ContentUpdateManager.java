package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.db.BaseDaoImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Asks the content server for the newest content of the app's metadata version and content set,
 * and downloads it into the app's databases directory. The server url is the default preference
 * "content_server_url".
 * <p>
 * Protocol: GET {url}/latest?metadataVersion=..&amp;contentSetId=.. answers "update=name" and
 * "expiration=yyyy-MM-dd" lines (404: no content for that set); GET {url}/content/{name} with the
 * same query answers the content package, a zip whose entries are the database files.
 */
public abstract class ContentUpdateManager {

	static final String KEY_SERVER_URL = "content_server_url";
	static final String DEFAULT_SERVER_URL = "https://content.vendor.example/";

	/** Update name and expiration of the last download, recorded through the DAO by ContentMetadataUtil. */
	static final String KEY_DOWNLOADED_UPDATE = "downloaded_update_name";
	static final String KEY_DOWNLOADED_EXPIRATION = "downloaded_update_expiration";

	/** The key under which the content DAO keeps its last update in BaseDaoImpl.PREFS_NAME. */
	static final String DAO_KEY_LAST_UPDATE = "last_update";

	static final int CONNECT_TIMEOUT_MS = 15000;
	static final int READ_TIMEOUT_MS = 60000;

	protected Context context;

	public ContentUpdateManager(Context context) {
		this.context = context;
	}

	public abstract String getMetadataVersion();

	public abstract String getMetadataContentSetId();

	public Context getContext() {
		return context;
	}

	String getServerUrl() {
		String url = PrefUtil.getStringValue(context, KEY_SERVER_URL);
		if (url == null) {
			url = DEFAULT_SERVER_URL;
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * @return the server's answer for the newest content, or null when it has none for this set
	 */
	Properties fetchLatest() throws IOException {
		HttpURLConnection connection = open(getServerUrl() + "/latest?" + query());
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			Properties latest = new Properties();
			latest.load(new InputStreamReader(checked(connection), "UTF-8"));
			if (latest.getProperty("update") == null) {
				throw new IOException("no update name in the server's answer");
			}
			return latest;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @return true when the server's newest content is neither the last update the DAO recorded nor
	 *         the last one downloaded
	 */
	public boolean isNewUpdateAvailable() throws IOException {
		Properties latest = fetchLatest();
		String lastUpdate = context.getSharedPreferences(BaseDaoImpl.PREFS_NAME, Context.MODE_PRIVATE).getString(DAO_KEY_LAST_UPDATE, null);
		Log.i(getClass().getSimpleName(), String.format("newest content: %s, last update: %s", latest, lastUpdate));
		return latest != null && !latest.getProperty("update").equals(lastUpdate)
				&& !latest.getProperty("update").equals(PrefUtil.getStringValue(context, KEY_DOWNLOADED_UPDATE));
	}

	/**
	 * Downloads the newest content and unpacks it into the databases directory; its update name and
	 * expiration are kept for ContentMetadataUtil.updateExpirationDate.
	 */
	public void downloadContent() throws IOException {
		Properties latest = fetchLatest();
		if (latest == null) {
			throw new IOException("no content on the server");
		}
		String update = latest.getProperty("update");
		Log.i(getClass().getSimpleName(), "download " + update);
		HttpURLConnection connection = open(getServerUrl() + "/content/" + URLEncoder.encode(update, "UTF-8") + "?" + query());
		try {
			unpack(checked(connection));
		} finally {
			connection.disconnect();
		}
		PrefUtil.setValue(context, KEY_DOWNLOADED_UPDATE, update);
		PrefUtil.setValue(context, KEY_DOWNLOADED_EXPIRATION, latest.getProperty("expiration"));
	}

	/**
	 * Each entry goes to a temporary file first and then replaces the database file of its name.
	 */
	void unpack(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		int count = 0;
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File target = context.getDatabasePath(new File(entry.getName()).getName());
				target.getParentFile().mkdirs();
				File temp = new File(target.getPath() + ".download");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[StreamToFileWriter.BUFFER_SIZE];
					int n;
					while ((n = zip.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
				if (!temp.renameTo(target)) {
					temp.delete();
					throw new IOException("could not replace " + target);
				}
				Log.i(getClass().getSimpleName(), "unpacked " + target);
				++count;
			}
		} finally {
			zip.close();
		}
		if (count == 0) {
			throw new IOException("empty content package");
		}
	}

	String query() throws IOException {
		return "metadataVersion=" + URLEncoder.encode(getMetadataVersion(), "UTF-8")
				+ "&contentSetId=" + URLEncoder.encode(getMetadataContentSetId(), "UTF-8");
	}

	HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		return connection;
	}

	InputStream checked(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("content server answered " + code + " for " + connection.getURL());
		}
		return connection.getInputStream();
	}
}
