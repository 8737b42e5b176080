/*
 * End-to-end start-up tests against a local content update server that serves zipped content
 * databases from a temporary packages folder. Before each test a server starts on a free port and
 * the content server URL points at it. MainActivityCustomer is driven through splash, terms and
 * download, password and search by feeding activity results to its shadow. Work that runs on other
 * threads is awaited with waitFor, which polls a condition while running main-looper tasks. The
 * static content check is reset before and after each test, so a check thread never outlives its
 * test.
 */
package com.torleno.druginfonative.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.activity.ContentDownloadActivity;
import com.torleno.commonandroid.activity.SplashActivity;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginfonative.InfoActivity;
import com.torleno.druginfonative.TestContent;
import com.torleno.druginfonative.util.DrugInfoContentUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ContentUpdateServer;

/** Start-up, terms, content download, expiry, update offer and the debug command. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();
	ContentUpdateServer server;
	File packages;

	@Before
	public void startServer() throws Exception {
		TestContent.resetContentCheck();
		packages = tmp.newFolder("packages");
		// Port 0 lets the system pick a free port; getPort() reports the one actually bound.
		server = ContentUpdateServer.start("127.0.0.1", 0, packages);
		PrefUtil.setValue(app, "content_server_url", "http://127.0.0.1:" + server.getPort() + "/");
	}

	@After
	public void stopServer() throws Exception {
		// Joins any content check still running before the server stops, so the next test does not
		// inherit it.
		TestContent.resetContentCheck();
		server.stop();
	}

	@Test
	public void startUpShowsTermsThenDownloadsContent() throws Exception {
		// Publishes the sample as the only package on the server; the returned zip's modification
		// time sets the expected expiration.
		File zip = publish("2026.05", TestContent.SAMPLE);
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class).setup().get();
		// Without content, the screen after the splash is the terms and download screen.
		Intent download = afterSplash(main);

		ContentDownloadActivity activity = Robolectric.buildActivity(ContentDownloadActivity.class, download).setup().get();
		String terms = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview_eula)).getLastLoadDataWithBaseURL().data;
		assertTrue(terms.contains("Terms and Conditions") && terms.contains("&copy; " + Calendar.getInstance().get(Calendar.YEAR)));
		activity.findViewById(R.id.btn_agree).performClick();
		// Agreeing sets this flag to true; the disagree test shows it stays false otherwise.
		assertTrue(PrefUtil.getBooleanValue(app, "eula_show_needed_key"));
		assertEquals(app.getString(com.torleno.druginfonative.R.string.content_download_message), text(activity, R.id.status_message));
		assertEquals(com.torleno.druginfonative.R.drawable.img_appicon,
				shadowOf(((ImageView) activity.findViewById(R.id.img_appicon)).getDrawable()).getCreatedFromResId());
		// The download runs off the main thread; the screen finishes with RESULT_OK when it
		// completes.
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Set once the download completes and cleared later by search's preload, which is awaited
		// below.
		assertTrue(PrefUtil.getBooleanValue(app, "expiration_date_needs_update_key"));
		shadowOf(main).receiveResult(download, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult password = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivityCustomer.DrugInfoCustomerPasswordActivity.class.getName(), password.intent.getComponent().getClassName());
		// the content just downloaded is not offered again before search records it; a newer package is
		ContentDownloadActivity.activityNeeded();
		assertFalse(PrefUtil.getBooleanValue(app, "new_update_available"));
		publish("2026.06", TestContent.SAMPLE);
		ContentDownloadActivity.activityNeeded();
		assertTrue(PrefUtil.getBooleanValue(app, "new_update_available"));

		// behind the password screen start-up goes on to search, whose preload records the update and expiration
		shadowOf(main).receiveResult(password.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivityCustomer.CustomerSearchActivity.class.getName(), search.intent.getComponent().getClassName());
		// Search's preload runs in the background; once the flag clears, the last update and the
		// expiration are stored.
		waitFor(() -> !PrefUtil.getBooleanValue(app, "expiration_date_needs_update_key"));
		MainActivityCustomer.CustomerDrugsDaoImpl dao = new MainActivityCustomer.CustomerDrugsDaoImpl();
		dao.setContext(app);
		assertEquals(4, dao.fetchDrugSummary().size());
		assertEquals("2026.05", dao.fetchLastUpdate());
		// The expiration is 365 days after the zip's modification time: 365L * 24 * 3600 * 1000 is
		// 31,536,000,000 ms, which needs long arithmetic because it is larger than the int maximum
		// of 2,147,483,647.
		assertEquals(day(zip.lastModified() + 365L * 24 * 3600 * 1000), dao.fetchExpiration());

		// back from search ends start-up
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void startUpEndsWithoutContentOnDisagreeOrFailedDownload() throws Exception {
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class).setup().get();
		Intent download = afterSplash(main);
		ContentDownloadActivity terms = Robolectric.buildActivity(ContentDownloadActivity.class, download).setup().get();
		// Disagreeing cancels at once and leaves the terms flag false, and start-up ends.
		terms.findViewById(R.id.btn_disagree).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
		assertFalse(PrefUtil.getBooleanValue(app, "eula_show_needed_key"));
		shadowOf(main).receiveResult(download, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());

		// agreed, but the server can't be reached: a message and a way out
		PrefUtil.setValue(app, "content_server_url", "http://127.0.0.1:" + closedPort() + "/");
		ContentDownloadActivity failed = Robolectric.buildActivity(ContentDownloadActivity.class, download).setup().get();
		failed.findViewById(R.id.btn_agree).performClick();
		// On failure a continue button appears; waiting for it shows the download attempt has
		// ended.
		waitFor(() -> failed.findViewById(R.id.btn_continue).getVisibility() == View.VISIBLE);
		assertTrue(text(failed, R.id.status_message).startsWith("The content could not be downloaded"));
		failed.findViewById(R.id.btn_continue).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		// A failed download leaves the app without content.
		assertFalse(new ContentMetadataUtil().isAppHasContent(app));
	}

	@Test
	public void expiredContentGoesToDownloadWithExpiredMessage() throws Exception {
		// A database with only an expiration row in the past and no drugs, so start-up treats the
		// content as expired.
		TestContent.build(app.getDatabasePath(TestContent.DB_FILE_NAME), "insert into drug_about values ('expiration', '2001-01-01')");
		PrefUtil.setValue(app, "eula_show_needed_key", true);
		publish("2026.05", TestContent.SAMPLE);
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class).setup().get();
		ContentDownloadActivity activity = Robolectric.buildActivity(ContentDownloadActivity.class, afterSplash(main)).setup().get();
		assertEquals(app.getString(com.torleno.druginfonative.R.string.update_after_content_has_expared_message), text(activity, R.id.status_message));
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The new download replaces the expired content.
		assertFalse(new ContentMetadataUtil().hasContentExpired(app));
	}

	@Test
	public void unreachableServerKeepsUnexpiredContentInUse() throws Exception {
		TestContent.buildSample(app);
		PrefUtil.setValue(app, "eula_show_needed_key", true);
		PrefUtil.setValue(app, "content_server_url", "http://127.0.0.1:" + closedPort() + "/");
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class).setup().get();
		// With content that has not expired and no server reachable, start-up goes straight to the
		// password screen.
		assertEquals(MainActivityCustomer.DrugInfoCustomerPasswordActivity.class.getName(), afterSplash(main).getComponent().getClassName());
		assertFalse(PrefUtil.getBooleanValue(app, "content_should_download_key"));
		assertFalse(PrefUtil.getBooleanValue(app, "has_content_check_error_key"));
		// A failed connection is not flagged as an error and still records today's day of the year
		// as the last check.
		assertEquals(DateUtil.getDayOfYear(), PrefUtil.getIntValue(app, "last_server_connection_datestamp_key"));
	}

	@Test
	public void newerContentOnServerTurnsInfoUpdateRowOn() throws Exception {
		TestContent.buildSample(app);
		MainActivityCustomer.CustomerDrugsDaoImpl dao = new MainActivityCustomer.CustomerDrugsDaoImpl();
		dao.setContext(app);
		// Records an older update name, so the published package is newer than the stored one.
		dao.persistLastUpdate("2026.01");
		publish("2026.05", TestContent.SAMPLE);
		PrefUtil.setValue(app, "eula_show_needed_key", true);
		// the app's start-up check ran on another day; the search screen asks again
		PrefUtil.setValue(app, "last_server_connection_datestamp_key", DateUtil.getDayOfYear() % 365 + 1);
		Robolectric.buildActivity(MainActivityCustomer.CustomerSearchActivity.class, daoIntent(MainActivityCustomer.CustomerSearchActivity.class)).setup();
		// The check runs in the background; it is done once the stored day equals today.
		waitFor(() -> PrefUtil.getIntValue(app, "last_server_connection_datestamp_key") == DateUtil.getDayOfYear());
		assertTrue(PrefUtil.getBooleanValue(app, "new_update_available"));

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, daoIntent(InfoActivity.class)).setup().get();
		ListView list = findList((ViewGroup) info.findViewById(android.R.id.content));
		// The update row is the last row in the Info list.
		int row = list.getAdapter().getCount() - 1;
		assertTrue(texts(list.getAdapter().getView(row, null, list)).contains("New content update is available"));
		shadowOf(list).performItemClick(row);
		Intent update = shadowOf(info).getNextStartedActivity();
		assertEquals(InfoActivity.InfoUpdateContentActivity.class.getName(), update.getComponent().getClassName());
		// Building this screen sets update_content and relaunches MainActivityCustomer.
		InfoActivity.InfoUpdateContentActivity updater = Robolectric.buildActivity(InfoActivity.InfoUpdateContentActivity.class, update).setup().get();
		assertTrue(PrefUtil.getBooleanValue(app, "update_content"));
		Intent relaunch = shadowOf(updater).getNextStartedActivity();
		assertEquals(MainActivityCustomer.class.getName(), relaunch.getComponent().getClassName());

		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class, relaunch).setup().get();
		// Because update_content is set, the relaunched start-up goes to the download screen after
		// the splash.
		assertEquals(ContentDownloadActivity.class.getName(), afterSplash(main).getComponent().getClassName());

		// the update already recorded is not offered again
		dao.persistLastUpdate("2026.05");
		ContentDownloadActivity.activityNeeded();
		assertFalse(PrefUtil.getBooleanValue(app, "new_update_available"));
	}

	@Test
	public void debugCommandSetsContentServerUrl() throws Exception {
		TestContent.buildSample(app);
		publish("2026.05", TestContent.SAMPLE);
		String url = "http://127.0.0.1:" + server.getPort() + "/";
		PrefUtil.setValue(app, "content_server_url", "http://127.0.0.1:" + closedPort() + "/");
		MainActivityCustomer.CustomerSearchActivity search = Robolectric.buildActivity(MainActivityCustomer.CustomerSearchActivity.class,
				daoIntent(MainActivityCustomer.CustomerSearchActivity.class)).setup().get();
		// The views with ids 100 and 104 are the search filter and the results list.
		EditText filter = search.findViewById(100);
		filter.setText("$debug url=" + url);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The command text does not filter the list: all 4 drugs still show.
		assertEquals(4, ((ListView) search.findViewById(104)).getAdapter().getCount());
		filter.setText("$debug other");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The URL from the first command is kept after a different command, and a check against it
		// finds the published package newer than the stored content.
		assertEquals(url, PrefUtil.getStringValue(app, "content_server_url"));
		assertTrue(new DrugInfoContentUpdateManager(app).isNewUpdateAvailable());
	}

	/** Checks the splash screen, ends it, and returns the intent of the screen started next. */
	Intent afterSplash(MainActivityCustomer main) {
		// The splash gets its layout as an extra and shows an ImageView; two idle seconds let it
		// finish itself, and its OK result is then forwarded so start-up can move on.
		ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
		assertEquals(com.torleno.druginfonative.R.layout.splash_screen, splash.intent.getIntExtra("extra.splash", 0));
		SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash.intent).setup().get();
		assertEquals(ImageView.class, ((ViewGroup) ((ViewGroup) splashActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).getClass());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(splashActivity.isFinishing());
		shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** Zips a content database built from the schema as the stand-in's newest package of set 1/100. */
	File publish(String update, String... statements) throws Exception {
		// Each call builds in a new temporary folder, so earlier databases are untouched; update
		// "X" becomes packages/1/100/X.zip, holding a single entry named like the app's database
		// file.
		File db = TestContent.build(new File(tmp.newFolder(), TestContent.DB_FILE_NAME), statements);
		File zip = new File(packages, "1/100/" + update + ".zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); FileInputStream in = new FileInputStream(db)) {
			out.putNextEntry(new ZipEntry(TestContent.DB_FILE_NAME));
			in.transferTo(out);
		}
		return zip;
	}

	Intent daoIntent(Class<?> activity) {
		// Screens opened this way read content through the customer DAO class given as an extra.
		return new Intent(app, activity).putExtra(InfoActivity.DRUGS_DAO_CLASS, MainActivityCustomer.CustomerDrugsDaoImpl.class);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds and runs main-looper tasks each round, so results
		// posted by background threads reach the UI; it fails with "timed out" past the limit.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int closedPort() throws Exception {
		// Binds a free local port and closes the socket, returning a port that most likely has no
		// listener, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	static String day(long millis) {
		// Formats a day as yyyy-MM-dd in the US locale, the form fetchExpiration returns.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String texts(View view) {
		// Collects text depth-first, one line per TextView; a view that is neither TextView nor
		// ViewGroup adds nothing.
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	static ListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Depth-first search for the first ListView; null if the tree holds none.
			ListView found = child instanceof ListView ? (ListView) child : child instanceof ViewGroup ? findList((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
