/*
 * All configuration is held in static fields shared by every instance and by activityNeeded.
 * setContentUpdateManager must therefore run before activityNeeded or startDownload, or the null
 * manager throws a NullPointerException. The screen picks the terms page or the download from the
 * "eula_show_needed_key" preference. The download runs on a worker thread, and its outcome returns
 * to the UI thread. A successful download sets "expiration_date_needs_update_key", which
 * ContentMetadataUtil.updateExpirationDate clears once it records the downloaded update.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.StreamToFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Shows the terms until they are agreed to, then downloads the content with the update manager
 * and ends with RESULT_OK. Disagreeing, or leaving after a failed download, ends with
 * RESULT_CANCELED.
 */
public class ContentDownloadActivity extends Activity {

	static final String EULA_ASSET = "Eula_Disclaimer.htm";
	static final String YEAR_TOKEN = ",,CURRENT_YEAR,,";
	static final String DOWNLOAD_FAILED_MESSAGE = "The content could not be downloaded. Please check the network connection and try again later.";

	/**
	 * Null until setContentUpdateManager is called.
	 */
	static ContentUpdateManager contentUpdateManager;
	static int splashResource;
	/**
	 * Resource ids that startDownload shows; they stay 0 if their setters are never called.
	 */
	static int appIconResource;
	static int downloadMessageResource;

	public static void setContentUpdateManager(ContentUpdateManager manager) {
		contentUpdateManager = manager;
	}

	/** The splash image; the splash screen itself is SplashActivity's. */
	public static void setSplashResource(int id) {
		splashResource = id;
	}

	public static void setAppIconResource(int id) {
		appIconResource = id;
	}

	public static void setDownloadMessageResource(int id) {
		downloadMessageResource = id;
	}

	/**
	 * Asks the content server whether newer content exists and records it in
	 * "new_update_available".
	 *
	 * @return true when there is no content or "update_content" asks for a download
	 * @throws IOException when the content server can't be reached
	 */
	public static boolean activityNeeded() throws IOException {
		// The server request runs synchronously on the calling thread.
		Context context = contentUpdateManager.getContext();
		// The flag is recorded, but the returned decision rests only on local state. For example,
		// with content present and "update_content" false, the result is false even when the
		// server has newer content.
		PrefUtil.setValue(context, "new_update_available", contentUpdateManager.isNewUpdateAvailable());
		return !new ContentMetadataUtil().isAppHasContent(context) || PrefUtil.getBooleanValue(context, "update_content");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		// The key holds true once the terms were agreed to, so a true value goes straight to the
		// download.
		if (PrefUtil.getBooleanValue(this, "eula_show_needed_key")) {
			startDownload();
		} else {
			showEula();
		}
	}

	void showEula() {
		setContentView(R.layout.eula_display_screen);
		String page;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new StreamToFileWriter().write(getAssets().open(EULA_ASSET), bytes);
			// The whole asset is read into memory and decoded as UTF-8. Every occurrence of the
			// year token is replaced by the current calendar year.
			page = bytes.toString("utf-8").replace(YEAR_TOKEN, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		} catch (IOException e) {
			// If the asset can't be read, the exception message itself becomes the page shown.
			page = e.getMessage();
		}
		((WebView) findViewById(R.id.webview_eula)).loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
		findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Agreement is stored before the download starts, so even a failed download skips
				// the terms on the next launch.
				PrefUtil.setValue(ContentDownloadActivity.this, "eula_show_needed_key", true);
				startDownload();
			}
		});
		findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(ContentDownloadActivity.this.getClass().getSimpleName(), "terms declined");
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Shows the app icon and download message while a background thread downloads. Success sets
	 * "expiration_date_needs_update_key" and clears "update_content".
	 */
	void startDownload() {
		setContentView(R.layout.contentdownload_activity);
		((ImageView) findViewById(R.id.img_appicon)).setImageResource(appIconResource);
		((TextView) findViewById(R.id.status_message)).setText(downloadMessageResource);
		// The worker thread writes preferences through the application context.
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					// This blocks the worker until the download ends. The three flags are written
					// only after it returns normally, so a failed download leaves "update_content"
					// unchanged and activityNeeded still asks for the screen.
					contentUpdateManager.downloadContent();
					PrefUtil.setValue(context, "expiration_date_needs_update_key", true);
					PrefUtil.setValue(context, "update_content", false);
					PrefUtil.setValue(context, "new_update_available", false);
					// Setting the result and finishing are posted back to the UI thread, because
					// this code runs on the worker.
					runOnUiThread(new Runnable() {
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (IOException e) {
					Log.e(ContentDownloadActivity.this.getClass().getSimpleName(), "download failed: " + e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							showDownloadFailed();
						}
					});
				}
			}
		}).start();
	}

	void showDownloadFailed() {
		((TextView) findViewById(R.id.status_message)).setText(DOWNLOAD_FAILED_MESSAGE);
		// btn_continue becomes visible only after a failure and always ends the screen with
		// RESULT_CANCELED.
		View close = findViewById(R.id.btn_continue);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
