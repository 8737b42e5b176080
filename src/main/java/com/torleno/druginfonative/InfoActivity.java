/*
 * Builds the app's information screens as lists of ContentItem entries handed to
 * NavContentListActivity: a top menu, a help list, an about list with version and content
 * metadata, and two extra screens. The top menu links to the help and about lists by class, to the
 * privacy policy by URL and to local .htm pages. It adds an update entry that opens
 * InfoUpdateContentActivity only when the new_update_available preference is set. The about list
 * needs the DRUGS_DAO_CLASS extra to build a ContentMetadataDao by reflection.
 * InfoUpdateContentActivity flags a content update and relaunches the app's main activity in a
 * fresh task.
 */
package com.torleno.druginfonative;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.util.PrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InfoActivity extends NavContentListActivity {

	/**
	 * Intent extra key whose value is a Class; AboutActivity reads it to build its DAO, and
	 * MainActivity sets it on the search and drug detail intents.
	 */
	public static final String DRUGS_DAO_CLASS = "extra.drugs.dao.class";
	private static final String PRIVACY_POLICY_URL_LINK = "https://www.vendor.example/privacy";
	private static final String NEW_UPDATE_AVAILABLE = "New content update is available";
	private static final String NO_NEW_UPDATE = "Content is up to date";
	private static final String PRIVACY_POLICY = "Privacy Policy";

	/**
	 * The last entry depends on a stored flag. With new_update_available true, the entry opens
	 * InfoUpdateContentActivity; otherwise it shows only the up-to-date text and has no target.
	 * The list is rebuilt on each call, so the flag is read once per onCreate.
	 */
	protected void initItems() {
		List<ContentItem> list = new ArrayList<ContentItem>();
		list.add(new ContentItem("Help", null, HelpActivity.class, null, null,
				null));

		list.add(new ContentItem("About", null, AboutActivity.class, null,
				null, null));

		// The privacy URL goes in the last ContentItem slot rather than a class or a local page.
		list.add(new ContentItem(PRIVACY_POLICY, null, null, null,
				null,PRIVACY_POLICY_URL_LINK));
		list.add(new ContentItem("Third Party Notices", null, null, "ThirdPartyNoticesAndroid.htm", null, null));

		
		if (PrefUtil.getBooleanValue(getBaseContext(),"new_update_available")) {
			list.add(new ContentItem(NEW_UPDATE_AVAILABLE, null, InfoUpdateContentActivity.class, null,
					null, null));	
		}
		else {
			list.add(new ContentItem(NO_NEW_UPDATE, null, null, null,
					null, null));		
		}	
		
		setItems(list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The icon and items are set before super.onCreate, so both are in place by the time the
		// base class's onCreate runs.
		NavContentListActivity.setMoreIconResource(R.drawable.chevron_right);
		initItems();
		
		super.onCreate(savedInstanceState);		

	}

	/**
	 * Static list of help topics, each opening a bundled .htm page; the items are set before
	 * super.onCreate, as in the outer activity.
	 */
	public static class HelpActivity extends NavContentListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			List<ContentItem> list = new ArrayList<ContentItem>();
			list
					.add(new ContentItem("General navigation tips", null, null,
							"General Navigation Tips.htm", null, null));
			list.add(new ContentItem("Search for a drug by name", null, null,
					"Search by Name.htm", null, null));
			list.add(new ContentItem("Search for a drug by class", null, null,
					"Search by Class.htm", null, null));
			list.add(new ContentItem("Frequently asked questions", null, null,
					"FAQ.htm", null, null));
			list
					.add(new ContentItem("Contact support", null, null,
							"Contact Information.htm", null, null));
			list.add(new ContentItem("Updates and expiration", null, null,
					"Update Content Help.htm", null, null));
			setItems(list);

			super.onCreate(savedInstanceState);
		}
	}

	public static class AboutActivity extends NavContentListActivity {
		private static final String PRIVACY_POLICY = "Privacy Policy";

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Unlike the other lists, super.onCreate runs first here and the items are applied
			// afterwards with resetListAdapter.
			super.onCreate(savedInstanceState);

			String version = "";
			int versionCode = 0;
			// If the package lookup fails, the name stays empty and the code stays 0, so the entry
			// reads " (0)".
			try {
				version = getPackageManager().getPackageInfo(getPackageName(),
						0).versionName;
				versionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			ContentMetadataDao dao = null;
			// The launching intent must carry DRUGS_DAO_CLASS with a ContentMetadataDao class that
			// has an accessible no-argument constructor; reflection failures are rethrown as
			// RuntimeException.
			Bundle bundle = getIntent().getExtras();
			Class dbClass = (Class) bundle.get(DRUGS_DAO_CLASS);
			try {
				dao = (ContentMetadataDao) dbClass.newInstance();
				dao.setContext(this);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("dao creation", e);
			} catch (InstantiationException e) {
				throw new RuntimeException("dao creation", e);
			}

			List<ContentItem> list = new ArrayList<ContentItem>();
			list.add(new ContentItem("Application version", version + " ("
					+ versionCode + ")", null, null, null, null));
			ContentItem eula = new ContentItem("Terms and Conditions", null,
					null, "Eula_Disclaimer.htm", null, null);
			list.add(eula);
			// Each ,,CURRENT_YEAR,, token in the terms page is replaced with the current calendar
			// year as a decimal string.
			eula.addTokenReplacement(",,CURRENT_YEAR,,",String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

			list.add(new ContentItem("Content version", dao.fetchVersion(),
					null, null, null, null));
			list.add(new ContentItem("Content expiration", dao
					.fetchExpiration(), null, null, null, null));
			List<String> added = dao.fetchWhatsNewAdded();
			List<String> deleted = dao.fetchWhatsNewDeleted();
			list.add(new ContentItem("What's new", null, null, null,
					makeWhatsNew(added, deleted), null));
			resetListAdapter(list);
		}

		/**
		 * Builds an HTML page that lists added and removed names under their own headings. For
		 * example, added ["A", "B"] and deleted [] gives the added heading followed by two li
		 * items and no removed section. Only when both lists are empty is the fixed
		 * no-new-documents paragraph written instead.
		 */
		String makeWhatsNew(List<String> added, List<String> deleted) {
			StringBuilder builder = new StringBuilder();
			
			builder
					.append("<html>")
					.append("  <head><head>")
					.append("<style>@font-face {font-family: 'IBM Plex Sans';src: url('ibmplexsans_regular.ttf');}body {font-family: 'IBM Plex Sans';src: url('ibmplexsans_regular.ttf');}</style></head>")
					.append("    <title>What's New</title>")
					.append("  </head>").append("  <body>");
					
			if (added.size() > 0) {
				builder
						.append("    <p>Drug information documents and drug trade names added in this update:");
				for (final String name : added) {
					builder.append("    <li>").append(name).append("</li>");
				}
			}
			if (deleted.size() > 0) {
				builder
						.append("    <p>Drug information documents and drug trade names removed in this update:");

				for (final String name : deleted) {
					builder.append("    <li>").append(name).append("</li>");
				}
			}
			if (added.size() == 0 && deleted.size() == 0) {
					builder.append("    <p> Although content within the existing documents has been updated based on current literature, no new drug information documents or drug trade names are included in this update.");
			}
			builder
					
			.append("  </body></html>");					
			return builder.toString();
		}

	}

	/**
	 * Sets update_content and starts the main activity of the app build that is running, picked by
	 * comparing the package name without regard to case. The customer package launches
	 * MainActivityCustomer; any other package launches the paid MainActivityPaid.
	 */
	public static class InfoUpdateContentActivity extends Activity {

		private static final String APP_PACKAGE_NAME = "com.torleno.druginfonative.customer";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			PrefUtil.setValue(getApplicationContext(), "update_content", true);

			String packageName = getApplicationContext().getPackageName();

			String mainActivityPackageName = APP_PACKAGE_NAME;
			String componentNameString = null;
			if (!packageName.equalsIgnoreCase(APP_PACKAGE_NAME)) {
				componentNameString = "com.torleno.druginfonative.paid.MainActivityPaid";
				mainActivityPackageName = "com.torleno.druginfonative.paid";
			} else
				componentNameString = "com.torleno.druginfonative.customer.MainActivityCustomer";

			Intent activityIntent = new Intent();

			activityIntent.setComponent(new ComponentName(
					mainActivityPackageName, componentNameString));

			// CLEAR_TASK takes effect only together with NEW_TASK.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(activityIntent);

		}

	}

	/**
	 * Shows the privacy policy URL in an embedded WebView with JavaScript enabled.
	 */
	public static class PrivacyPolicy extends NavContentListActivity {
		WebView webviewPrivacyPolicy;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(com.torleno.commonandroid.R.layout.activity_privacy_policy);
			webviewPrivacyPolicy = findViewById(com.torleno.commonandroid.R.id.webview_privacypolicy);
			webviewPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
			webviewPrivacyPolicy.loadUrl(PRIVACY_POLICY_URL_LINK);
			this.setTitle(PRIVACY_POLICY);
			// Returning false keeps links followed on the page loading inside this WebView instead
			// of handing them to another app.
			webviewPrivacyPolicy.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});


		}
	}
}
