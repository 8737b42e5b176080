/*
 * Drives app startup as a chain of child activities linked by request codes. onCreate launches the
 * splash screen and a background content check, and each onActivityResult maps the finished
 * request to the next one: from splash to either content download or search, and from download to
 * search. The check thread writes preferences that are read after the splash, and the static
 * contentCheckThread is joined before that decision. Before search, a background thread fills the
 * cached DAO and, once per day, another logs activity. Subclasses supply the search activity
 * class, the DAO class and the logging call.
 */
package com.torleno.druginfonative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.FrameLayout;

import com.torleno.commonandroid.activity.ContentDownloadActivity;
import com.torleno.commonandroid.activity.SplashActivity;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginfonative.db.CachedDrugsDaoImpl;
import com.torleno.druginfonative.db.DrugSummaryInfo;
import com.torleno.druginfonative.db.DrugsDao;
import com.torleno.druginfonative.db.DrugsDaoImpl;
import com.torleno.druginfonative.util.DrugInfoContentUpdateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MainActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult; handleActivityCompletion also returns them
	 * as the next step, with -1 meaning none.
	 */
	protected static final int SPLASH_REQUEST = 1;
	protected static final int SEARCH_REQUEST = 2;
	protected static final int DOWNLOAD_REQUEST = 3;

	/**
	 * Saved-state key; when it is present, onCreate skips the splash and the content check, so a
	 * recreated activity does not start the chain again.
	 */
	static final String KEY_STARTED = "started";

	/**
	 * Static, so it outlives an activity instance. A check that is running, or finished but not
	 * yet joined, blocks a second one; handleSplashCompletion joins it and resets it to null.
	 */
	static Thread contentCheckThread;

	/**
	 * Cached DAO set by initDatabase during onCreate; getDrugSummaryInfo reads through it.
	 */
	DrugsDao drugsDao;

	@Override
	protected void onCreate(Bundle bundle) {
		Log.i(getClass().getSimpleName(), "onCreate");
		super.onCreate(bundle);
		setContentView(new FrameLayout(this));

		initCommonActivities();
		initDatabase();

		if (bundle != null && bundle.getBoolean(KEY_STARTED)) {
			Log.i(getClass().getSimpleName(), "already started");
		} else {
			startBackgroundContentUpdateCheck();
			startSplashActivity();
		}
	}

	/**
	 * Overridable factory; initCommonActivities hands a new instance to ContentDownloadActivity on
	 * each onCreate.
	 */
	protected ContentUpdateManager getContentUpdateManager() {
		return new DrugInfoContentUpdateManager(getApplicationContext());
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		Log.i(getClass().getSimpleName(), "save instance state");
		super.onSaveInstanceState(bundle);
		bundle.putBoolean(KEY_STARTED, true);
	}

	void initCommonActivities() {
		ContentDownloadActivity.setContentUpdateManager(getContentUpdateManager());
		ContentDownloadActivity.setSplashResource(R.drawable.splash);
		ContentDownloadActivity.setAppIconResource(R.drawable.img_appicon);
		ContentDownloadActivity.setDownloadMessageResource(R.string.content_download_message);
	}

	/**
	 * Every finished child activity passes through here. A -1 from handleActivityCompletion
	 * reaches the default branch of startNextActivity and is only logged.
	 */
	@Override
	protected void onActivityResult(int requestId, int resultCode, Intent data) {
		Log.i(getClass().getSimpleName(), String.format("activity completed, requestId= %d, resultCode= %d", requestId, resultCode));
		startNextActivity(handleActivityCompletion(requestId, resultCode, data));
	}

	/**
	 * Splash leads to whatever step handleSplashCompletion picks. Closing search clears the cache,
	 * finishes, and returns -1. Download returns search only on RESULT_OK; any other result
	 * finishes this activity and returns -1.
	 */
	protected int handleActivityCompletion(int requestId, int resultCode, Intent data) {
		int nextRequest = -1;
		switch (requestId) {
		case SPLASH_REQUEST:
			nextRequest = handleSplashCompletion();
			break;
		case SEARCH_REQUEST:
			unloadDatabase();
			finish();
			break;
		case DOWNLOAD_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				nextRequest = SEARCH_REQUEST;
			} else {
				finish();
			}
			break;
		}
		return nextRequest;
	}

	protected void startNextActivity(int nextRequest) {
		switch (nextRequest) {
		case SEARCH_REQUEST:
			startPrerequisitesForSearchActivity();
			break;
		case DOWNLOAD_REQUEST:
			startDownloadActivity();
			break;
		default:
			Log.e(getClass().getSimpleName(), "unknown next request: " + nextRequest);
		}
	}

	/**
	 * Starts the preload thread and, if not yet done today, the logging thread, clears the
	 * download flag, then opens search without waiting for either thread.
	 */
	private void startPrerequisitesForSearchActivity() {
		startBackgroundPreloadDatabase();
		if (shouldLogActivity()) {
			startBackgroundLogActivity();
		}
		PrefUtil.clearShouldDownload(getApplicationContext());
		startSearchActivity();
	}

	/**
	 * Blocks the calling thread, here the UI thread, until the content check ends. Search is
	 * chosen only when content_should_download_key is false and eula_show_needed_key is true. For
	 * example, a check that found current content still leads to the download screen if
	 * eula_show_needed_key is false.
	 */
	int handleSplashCompletion() {
		Log.i(getClass().getSimpleName(), "wait for content check");
		try {
			if(contentCheckThread != null){
				contentCheckThread.join();
				contentCheckThread = null;
			}
		} catch (InterruptedException e) {
			Log.d(getClass().getSimpleName(), "interrupted", e);
		}
		int nextRequest;
		if (!PrefUtil.getBooleanValue(getApplicationContext(), "content_should_download_key") 
				&& PrefUtil.getBooleanValue(this, "eula_show_needed_key")) {
			nextRequest = SEARCH_REQUEST;
		} else {
			nextRequest = DOWNLOAD_REQUEST;
		}
		return nextRequest;
	}

	/**
	 * The lifecycle overrides below only log before delegating.
	 */
	@Override
	protected void onStart() {
		Log.i(getClass().getSimpleName(), "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i(getClass().getSimpleName(), "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(getClass().getSimpleName(), "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.i(getClass().getSimpleName(), "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.i(getClass().getSimpleName(), "onStop");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Log.i(getClass().getSimpleName(), "onBackPressed");
		super.onBackPressed();
	}

	/**
	 * Checks cases in order and writes content_should_download_key for handleSplashCompletion. The
	 * cases are: no content; a database not working with the new key, which also sets
	 * update_content and update_content_if_db_key_error; expired content, which switches the
	 * download message; otherwise, the result of ContentDownloadActivity.activityNeeded().
	 */
	void startBackgroundContentUpdateCheck() {
		if (contentCheckThread != null) {
			Log.i(getClass().getSimpleName(), "content check already started");
			return;
		}
		contentCheckThread = new Thread(new Runnable() {
			public void run() {
				try {
					if(!new ContentMetadataUtil().isAppHasContent(getApplicationContext())){
						PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);						
					}
			     else if (!new ContentMetadataUtil().isDbWorkingWithNewKey(getBaseContext())) {
						PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
						PrefUtil.setValue(getApplicationContext(), "update_content", true);
						PrefUtil.setValue(getApplicationContext(), "update_content_if_db_key_error", true);
					}
					else if (new ContentMetadataUtil().hasContentExpired(getApplicationContext())) {					
						Log.i(getClass().getSimpleName(), "content has expired");
						PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
						ContentDownloadActivity.setDownloadMessageResource(R.string.update_after_content_has_expared_message);
						ContentDownloadActivity.activityNeeded();
					} 
					else {
						PrefUtil.setValue(getApplicationContext(), "content_should_download_key",
								ContentDownloadActivity.activityNeeded());
					}


				} catch (IOException e) {
					// After an I/O failure, a download is forced and has_content_check_error_key
					// is set only when there is no content or it has expired; otherwise false is
					// written so the existing content keeps being used.
					if (!new ContentMetadataUtil().isAppHasContent(getApplicationContext()) || new ContentMetadataUtil().hasContentExpired(getApplicationContext())) { 
						PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
						PrefUtil.setValue(getApplicationContext(), "has_content_check_error_key", true);

					}
					else {
						PrefUtil.setValue(getApplicationContext(), "content_should_download_key", false);
					}
					Log.e(getClass().getSimpleName(), "io exception during checking for update" + e.getMessage());	
				} catch (Exception x) {
					// Any other exception is only logged, leaving content_should_download_key at
					// its earlier stored value.
					Log.i(getClass().getSimpleName(), "exception during checking for update" + x.getMessage());	
				}
				
				// Reached after every branch, including both catch blocks, so the connection day
				// is stored even when the check threw.
				Log.i(getClass().getSimpleName(), "done content check");

				// record the day of the last server connection
				PrefUtil.setValue(getApplicationContext(), "last_server_connection_datestamp_key", DateUtil.getDayOfYear());
				Log.i(getClass().getSimpleName(), "last server connection timestamp is saved ");
			}

		});
		contentCheckThread.start();
	}

	/**
	 * Builds an uncached DAO from getDrugsDaoClass by reflection; the class must be a DrugsDaoImpl
	 * with an accessible no-argument constructor.
	 */
	protected DrugsDaoImpl newDaoInstance() {
		DrugsDaoImpl dao;
		try {
			dao = (DrugsDaoImpl) getDrugsDaoClass().newInstance();
			dao.setContext(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("dao creation", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("dao creation", e);
		}
		return dao;
	}

	/**
	 * Compares day-of-year numbers, so activity is logged at most once per stored day; for
	 * example, a stored 41 with today at 42 returns true.
	 */
	boolean shouldLogActivity() {
		int day = DateUtil.getDayOfYear();
		int lastLogDay = PrefUtil.getIntValue(getApplicationContext(), "last_log_activity_key");
		return lastLogDay != day;
	}

	void startBackgroundLogActivity() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.i(getClass().getSimpleName(), "thread log activity");
				// The stored day advances only on success, so a failed log is tried again the next
				// time search is set up.
				if (MainActivity.this.logAppActivity()) {
					Log.i(getClass().getSimpleName(), "activity logged");
					PrefUtil.setValue(getApplicationContext(), "last_log_activity_key", DateUtil.getDayOfYear());
					Log.i(getClass().getSimpleName(), "activity recorded");
				} else {
					Log.i(getClass().getSimpleName(), "activity not logged");
				}
			}
		});
		t.start();
	}

	void startBackgroundPreloadDatabase() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.i(getClass().getSimpleName(), "thread preload");
				preloadDatabase();
			}
		});
		t.start();
	}

	/**
	 * Runs off the UI thread with its own DAO pair. Fetching the drug and class summaries through
	 * the cached DAO warms it before search needs it. The expiration date is then updated only
	 * when the preference asks for it.
	 */
	void preloadDatabase() {
		DrugsDaoImpl dao = newDaoInstance();
		CachedDrugsDaoImpl cachedDrugsDao = new CachedDrugsDaoImpl();
		cachedDrugsDao.setSourceDao(dao);
		cachedDrugsDao.fetchDrugSummary();
		cachedDrugsDao.fetchClassSummary();
		if (isExpDateNeedsUpdate(getApplicationContext())) {
			new ContentMetadataUtil().updateExpirationDate(getApplicationContext(), cachedDrugsDao);
		}
	}

	/**
	 * Clears the cache through the class-level clearCachedData, dropping what preloadDatabase
	 * loaded.
	 */
	void unloadDatabase() {
		CachedDrugsDaoImpl.clearCachedData();
	}

	void startSplashActivity() {
		Log.i(getClass().getSimpleName(), "startSplashActivity");
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("extra.splash", R.layout.splash_screen);
		startActivityForResult(intent, SPLASH_REQUEST);
	}

	void startSearchActivity() {
		// A launching intent with isDrugInfoAvailable set opens the drug detail screen directly
		// instead of search.
		if (getIntent().getBooleanExtra("isDrugInfoAvailable", false)) {
			startDrugDetailActivityWithExtras(null);
		} else {
			Log.i(getClass().getSimpleName(), "startSearchActivity");
			Intent intent = new Intent(this, getSearchActivityClass());
			intent.putExtra(InfoActivity.DRUGS_DAO_CLASS, getDrugsDaoClass());
			startActivityForResult(intent, SEARCH_REQUEST);
		}
	}

	
	/**
	 * Reads DrugId, DrugName and DrugGenericName from the launching intent, and DrugId must parse
	 * as an int. The detail screen starts in a new cleared task, with IV compatibility extras
	 * added when a match is found, and this activity finishes.
	 */
	private void startDrugDetailActivityWithExtras(Intent intent) {
		final int drugId = Integer
				.valueOf(this.getIntent().getStringExtra("DrugId"));
		String drugName = this.getIntent().getStringExtra("DrugName");
		String drugGenericName = this.getIntent().getStringExtra(
				"DrugGenericName");

		final Intent intentDrugDetail = new Intent(this,
				DrugDetailActivity.class);

		intentDrugDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Default value; getModifiedIntentForIVCompatibility overwrites it with true when a
		// matching IV drug exists.
		intentDrugDetail.putExtra("isIVCompatibilityAvailable", false);

		DrugSummaryInfo values = getDrugSummaryInfo(drugId, drugName,
				drugGenericName, intentDrugDetail);

		intentDrugDetail.putExtra("DrugId", values.getId());
		intentDrugDetail.putExtra("DrugName", values.getName());
		intentDrugDetail.putExtra("DrugGenericName", values.getGenericName());
		intentDrugDetail.putExtra(InfoActivity.DRUGS_DAO_CLASS,
				getDrugsDaoClass());

		final Intent intentDrugDetailForCompatibility = getModifiedIntentForIVCompatibility(
				intentDrugDetail, drugId, drugName);

		intentDrugDetailForCompatibility.putExtra(
				"extra.drug.info", values);

		finish();

		startActivity(intentDrugDetailForCompatibility);
	}

	/**
	 * Looks the id up through drugsDao. With several summaries, the last one whose name is
	 * contained in drugName wins: drugName "Foo 10 mg" with summaries "Foo" and "Bar" gives "Foo",
	 * and if none match, the passed names stay. With exactly one summary, its names replace the
	 * passed ones; with none, the passed ones are kept.
	 */
	private DrugSummaryInfo getDrugSummaryInfo(int drugId, String drugName,
			String drugGenericName, Intent intentDrugDetailThis) {

		List<DrugSummaryInfo> drugSummaries = new ArrayList<DrugSummaryInfo>();
		List<Long> drugIds = new ArrayList<Long>();

		DrugSummaryInfo values = new DrugSummaryInfo();

		values.setId(drugId);

		drugIds.add((long) drugId);
		drugSummaries.addAll(drugsDao.fetchDrugSummaryById(drugIds));
		if (drugSummaries.size() > 1) {
			for (int i = 0; i < drugSummaries.size(); i++) {
				if (drugName
						.contains(drugSummaries.get(i)
								.getName())) {
					drugName = drugSummaries.get(i)
							.getName();
					drugGenericName = drugSummaries
							.get(i).getGenericName();
				}
			}
		} else if (drugSummaries.size() != 0) {
			drugName = drugSummaries.get(0).getName();
			drugGenericName = drugSummaries.get(0)
					.getGenericName();
		}
		values.setName(drugName);
		values.setGenericName(drugGenericName);

		return values;
	}

	/**
	 * Only the first match from DrugInfoHelper is used; its name and ids are copied into the
	 * intent, which is changed in place and returned.
	 */
	private Intent getModifiedIntentForIVCompatibility(Intent intent,
			final int drugId, String drugName) {

		final List<DrugSummaryInfo> ivDrugs = DrugInfoHelper.checkDrugWithCP(this,
				String.valueOf(drugId), drugName);

		List<DrugSummaryInfo> matchingIvDrugs = DrugInfoHelper
				.checkWithDrugInfoApp(ivDrugs, drugName);
		

		if (!matchingIvDrugs.isEmpty() && matchingIvDrugs.size() > 0) {

			final DrugSummaryInfo summaryInfo = matchingIvDrugs.get(0);

			intent.putExtra("IVDrugName", summaryInfo.getName());
			intent.putExtra("AgentId", summaryInfo.getAgentId());
			intent.putExtra("ValueId", summaryInfo.getValueId());
			intent.putExtra("IvId", summaryInfo.getIvId());
			intent.putExtra("isIVCompatibilityAvailable", true);
		}

		return intent;
	}

	void startDownloadActivity() {
		Log.i(getClass().getSimpleName(), "startDownloadActivity");
		Intent intent = new Intent(this, ContentDownloadActivity.class);
		// Started for a result, so its completion comes back here as DOWNLOAD_REQUEST.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, DOWNLOAD_REQUEST);
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}	

	private boolean isExpDateNeedsUpdate(Context ctx) {
		return PrefUtil.getBooleanValue(ctx, "expiration_date_needs_update_key");
	}		

	/**
	 * Search screen launched for SEARCH_REQUEST.
	 */
	protected abstract Class getSearchActivityClass();

	/**
	 * Must name a DrugsDaoImpl type with an accessible no-argument constructor; it is also passed
	 * on as the DRUGS_DAO_CLASS extra.
	 */
	protected abstract Class getDrugsDaoClass();	

	/**
	 * Called on a background thread; returning true stores today's day so logging is not repeated
	 * that day.
	 */
	protected abstract boolean logAppActivity();
	
	/**
	 * Wraps a new uncached DAO in a CachedDrugsDaoImpl and stores it in drugsDao; reflection
	 * failures surface as RuntimeException.
	 */
	void initDatabase() {
		DrugsDaoImpl dao = null;
		CachedDrugsDaoImpl cachedDao = null;
		try {
			dao = (DrugsDaoImpl) getDrugsDaoClass().newInstance();
			cachedDao = new CachedDrugsDaoImpl();
			dao.setContext(this);
			cachedDao.setSourceDao(dao);
			drugsDao = cachedDao;
		} catch (IllegalAccessException e) {
			throw new RuntimeException("dao creation", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("dao creation", e);
		}
	}

}
