/*
 * Robolectric tests of the Info screen and the screens its rows open, run against the sample
 * content database that is rebuilt before each test. Each test starts InfoActivity with the
 * customer DAO class as an extra, then clicks list rows to reach child screens. The static helpers
 * do most of the work: a depth-first view search, reading rows back as text, clicking a row and
 * building the started activity after checking its class, and pulling the HTML that a child
 * HtmlActivity loaded. The tests check the menu rows, help and notice headings, the privacy page
 * URL, the back arrow, and the About rows with What's new both filled and empty.
 */
package com.torleno.druginfonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.druginfonative.customer.MainActivityCustomer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Info menu and its Help, About, Privacy Policy and Third Party Notices screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	/**
	 * The Robolectric application; the sample database path is resolved through it.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Deletes and recreates the database file each time, so rows a previous test inserted or
		// deleted do not carry over.
		SearchScreensTest.sample(context);
	}

	/**
	 * The first ListView found depth-first under the decor view; a screen without one gives null,
	 * and the caller then throws.
	 */
	static ListView list(Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// Pre-order: the view itself is checked before its children, so an outer match wins over a
		// nested one, and null comes back only when no view in the subtree has the type.
		if (type.isInstance(view)) return (T) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Each row as "left" or "left: right". */
	static List<String> rows(Activity activity) {
		// Each row is built with a null convertView, so every call inflates a fresh row; the right
		// text is appended only while visible, so a row such as Help with a hidden right part
		// reads just "Help".
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView right = row.findViewById(R.id.right_text);
			rows.add(((TextView) row.findViewById(R.id.left_text)).getText()
					+ (right.getVisibility() == View.VISIBLE ? ": " + right.getText() : ""));
		}
		return rows;
	}

	/**
	 * The intent the click started is passed on unchanged, so the child screen gets the same
	 * extras it would in the app; setup() runs create, start and resume.
	 */
	static <T extends Activity> T open(Activity from, int row, Class<T> type) {
		Intent intent = SearchScreensTest.click(from, list(from), row);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String page(Activity from, int row) {
		// Fails at the class check unless the row opens an HtmlActivity; the page is the data of
		// the last loadDataWithBaseURL call, not a URL.
		Activity html = open(from, row, NavContentListActivity.HtmlActivity.class);
		WebView web = find(html.getWindow().getDecorView(), WebView.class);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	InfoActivity info() {
		// The DAO class travels as an extra so the screen reads the sample database through the
		// customer DAO.
		Intent intent = new Intent(context, InfoActivity.class)
				.putExtra(InfoActivity.DRUGS_DAO_CLASS, MainActivityCustomer.CustomerDrugsDaoImpl.class);
		return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
	}

	@Test
	public void infoMenuOpensHelpPagesNoticesAndPrivacyPolicy() {
		InfoActivity info = info();
		// The last row reports no pending update, because these tests never publish newer content.
		assertEquals(Arrays.asList("Help", "About", "Privacy Policy", "Third Party Notices", "Content is up to date"), rows(info));

		Activity help = open(info, 0, InfoActivity.HelpActivity.class);
		assertEquals("Help", help.getTitle().toString());
		String[] titles = { "General Navigation Tips", "Search by Name", "Search by Class", "Frequently Asked Questions",
				"Contact Information", "Updates and Expiration" };
		for (int i = 0; i < titles.length; i++) {
			// The row's own text is the failure message, so a wrong heading names the help row
			// that opened it.
			assertTrue(rows(help).get(i), page(help, i).contains("<h1>" + titles[i] + "</h1>"));
		}
		// Row 3 of the Info menu opens an HtmlActivity directly rather than a list.
		assertTrue(page(info, 3).contains("<h1>Third Party Notices</h1>"));

		Activity privacy = open(info, 2, InfoActivity.PrivacyPolicy.class);
		assertEquals("Privacy Policy", privacy.getTitle().toString());
		// Unlike the help pages, this screen loads a URL into its own WebView, so the shadow's
		// last loaded URL is checked instead of loaded data.
		WebView web = privacy.findViewById(R.id.webview_privacypolicy);
		assertEquals("https://www.vendor.example/privacy", shadowOf(web).getLastLoadedUrl());

		// the back arrow ends a screen
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsVersionsExpirationAndWhatsNew() {
		// Adds a second what's new row next to the sample's added and deleted rows, so the page
		// lists two added names.
		SearchScreensTest.sample(context, "insert into drug_whats_new values ('Vitamin B1 + B6', 'added')");
		InfoActivity.AboutActivity about = open(info(), 1, InfoActivity.AboutActivity.class);
		assertEquals(Arrays.asList("Application version: 4.6.5 (905)", "Terms and Conditions", "Content version: 2026.4",
				"Content expiration: 2099-12-31", "What's new"), rows(about));
		// the list shown given again keeps its rows
		about.resetListAdapter(about.getItems());
		assertEquals(5, rows(about).size());
		String whatsNew = page(about, 4);
		// Added names follow the heading as list items in insertion order, and the removed drug
		// gets its own list.
		assertTrue(whatsNew, whatsNew.contains("added in this update:    <li>Vitamin B1 + B6</li>    <li>Warfarin</li>"));
		assertTrue(whatsNew, whatsNew.contains("removed in this update:    <li>Oldrug</li>"));

		// Empties the table; a fresh About screen is then built so it reads the emptied content.
		SearchScreensTest.sample(context, "delete from drug_whats_new");
		about = open(info(), 1, InfoActivity.AboutActivity.class);
		whatsNew = page(about, 4);
		assertTrue(whatsNew, whatsNew.contains("no new drug information documents or drug trade names are included"));
		assertTrue(!whatsNew.contains("<li>"));
	}
}
