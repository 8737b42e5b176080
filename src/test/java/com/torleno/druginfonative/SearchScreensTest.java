/*
 * Robolectric tests of search by name, search by class, drug detail and monograph screens, all run
 * against the sample content database. Before each test the cached DAO data is cleared, the
 * content server URL is pointed at a local port, and the database is rebuilt. Helpers start
 * CustomerSearchActivity with the DAO class extra, run pending main-looper work after each action,
 * read row names, and capture the intent a click starts. OtherAppProvider and installApp make the
 * IV compatibility and drug interactions apps look present by registering a content provider and a
 * launcher activity. The static sample and click helpers are also used by the Info and
 * opened-by-other-app tests.
 */
package com.torleno.druginfonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginfonative.customer.MainActivityCustomer;
import com.torleno.druginfonative.db.CachedDrugsDaoImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search by name and by class, drug detail, monograph. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

	/**
	 * Package names of the two companion apps; installApp registers launcher activities under
	 * these packages.
	 */
	static final String IV_APP = DrugInfoConstants.IV_COMPATIBILITY_PACKAGE_NAME;
	static final String INTERACTIONS_APP = DrugInfoConstants.DRUG_INTERACTIONS_FREE_PACKAGE_NAME;
	/**
	 * The unfiltered list in name order, each row being "name (generic name)"; indexes 0 to 3
	 * match drug ids 3, 7, 12 and 20.
	 */
	static final List<String> ALL = Arrays.asList("Aspirin (acetylsalicylic acid)", "Bayer Low Dose (aspirin)",
			"Heparin (heparin sodium)", "Warfarin (warfarin sodium)");

	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The DAO caches data statically, so without this a test could read what the previous
		// test's database held.
		CachedDrugsDaoImpl.clearCachedData();
		// Sends any server call to port 1 on the local machine, which normally has no listener,
		// rather than to a real content server.
		PrefUtil.setValue(context, "content_server_url", "http://127.0.0.1:1");
		sample(context);
	}

	/** TestContent's sample content plus statements. */
	public static void sample(Context context, String... more) {
		// The array is grown to hold both parts and the extras are copied in after SAMPLE's 12
		// statements, so one extra runs as statement 13; because extras run last, they can add to
		// sample tables or delete from them.
		String[] all = Arrays.copyOf(TestContent.SAMPLE, TestContent.SAMPLE.length + more.length);
		System.arraycopy(more, 0, all, TestContent.SAMPLE.length, more.length);
		TestContent.build(context.getDatabasePath(TestContent.DB_FILE_NAME), all);
	}

	static void idle() {
		// Advances the main looper's clock by one second, running posted tasks that fall due in
		// that window, so results that arrive on the main thread are in place before asserting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The search screen as start-up opens it, or as the intent given opens it. */
	SearchActivity search(Intent... intent) {
		// Without an argument this is the screen start-up opens; a given intent, such as one from
		// a class row click, is used as it is. The activity class is always the customer search
		// screen.
		Intent start = intent.length > 0 ? intent[0] : new Intent(context, MainActivityCustomer.CustomerSearchActivity.class)
				.putExtra(SearchActivity.DRUGS_DAO_CLASS, MainActivityCustomer.CustomerDrugsDaoImpl.class);
		SearchActivity search = Robolectric.buildActivity(MainActivityCustomer.CustomerSearchActivity.class, start).setup().get();
		idle();
		return search;
	}

	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row must be a DrugSummaryInfoView, including class rows on the class tab, or
			// the cast fails.
			names.add(((DrugSummaryInfoView) list.getAdapter().getView(i, null, list)).nameView.getText().toString());
		}
		return names;
	}

	static void type(SearchActivity search, String text) {
		// The filter runs on text change; idle() lets its posted work finish.
		search.searchFilter.setText(text);
		idle();
	}

	static boolean emptyMessageShown(SearchActivity search) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches case-insensitive substrings, so this holds only when exactly
		// one such view exists and is visible.
		search.getWindow().getDecorView().findViewsWithText(found, "No Data Available", View.FIND_VIEWS_WITH_TEXT);
		return found.size() == 1 && found.get(0).getVisibility() == View.VISIBLE;
	}

	static Intent click(Activity activity, ListView list, int position) {
		// Position-based click with a null view and id 0; the returned intent is taken off the
		// shadow's queue, and is null if nothing was started.
		list.performItemClick(null, position, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void searchByNameListsPrefixMatchesFirstAndClears() {
		SearchActivity search = search();
		assertEquals(ALL, rows(search.searchResultsView));
		assertFalse(emptyMessageShown(search));

		// names that start with the text come first, then names that contain it
		type(search, "ASP");
		// Rows 0 and 1 match, because matching ignores case and row 1's generic name is "aspirin".
		assertEquals(ALL.subList(0, 2), rows(search.searchResultsView));
		type(search, "w");
		// Warfarin starts with w, so it comes first; row 1 follows only because its name contains
		// a w.
		assertEquals(Arrays.asList(ALL.get(3), ALL.get(1)), rows(search.searchResultsView));
		type(search, "zzz");
		assertEquals(0, rows(search.searchResultsView).size());
		assertTrue(emptyMessageShown(search));

		// Clearing restores the full list and hides the empty message again.
		search.clearSearchButton.performClick();
		idle();
		assertEquals(ALL, rows(search.searchResultsView));
		assertFalse(emptyMessageShown(search));
	}

	@Test
	public void classTabListsClassesAndAClassOpensItsDrugs() {
		SearchActivity search = search();
		// Switches both the hint and the list to drug classes, sorted by name even though
		// Analgesics has the higher class id.
		search.searchByClass.performClick();
		idle();
		assertEquals("Enter Drug Class", search.searchFilter.getHint().toString());
		assertEquals(Arrays.asList("Analgesics", "Anticoagulants"), rows(search.searchResultsView));
		type(search, "COAG");
		assertEquals(Arrays.asList("Anticoagulants"), rows(search.searchResultsView));
		type(search, "none");
		assertTrue(emptyMessageShown(search));
		// Leaves Anticoagulants as the only row, so position 0 below is that class.
		type(search, "coag");

		// The class click's intent opens a second search screen scoped to class 1, whose drugs are
		// ids 12 and 20.
		SearchActivity classScreen = search(click(search, search.searchResultsView, 0));
		assertEquals("Anticoagulants", classScreen.getTitle().toString());
		// A class-scoped screen never creates the class tab button.
		assertNull(classScreen.searchByClass);
		assertEquals(ALL.subList(2, 4), rows(classScreen.searchResultsView));
		// Filtering applies only within the class, so a name from another class gives the empty
		// message.
		type(classScreen, "asp");
		assertTrue(emptyMessageShown(classScreen));
	}

	/** Plays the IV compatibility and drug interactions apps: both know drug 3 only. */
	public static class OtherAppProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "name", "agent_id", "value_id", "iv_id" });
			if ("3".equals(selection)) cursor.addRow(new Object[] { "Aspirin", 5, "v9", 77 });
			return cursor;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	void installApp(String pkg) throws Exception {
		// Registers a MAIN/LAUNCHER activity named pkg + ".Main", so the package manager can find
		// a launchable activity for that package.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	DrugDetailActivity detail(SearchActivity search, int position) {
		// Clicks a search row and builds the detail screen from the started intent, then idles so
		// its loading finishes.
		DrugDetailActivity detail = Robolectric.buildActivity(DrugDetailActivity.class, click(search, search.searchResultsView, position)).setup().get();
		idle();
		return detail;
	}

	static Intent clickGroup(DrugDetailActivity detail, int group) {
		// performItemClick takes flat positions, so the group index goes through a packed position
		// and then a flat one; with group 0 expanded and holding two children, group 1 sits at
		// flat position 3.
		detail.drugDetailView.performItemClick(null, detail.drugDetailView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		return shadowOf(detail).getNextStartedActivity();
	}

	static List<String> groups(DrugDetailActivity detail) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < detail.drugDetailAdapter.getGroupCount(); i++) {
			// Builds each group view fresh and reads its name label.
			names.add(((DrugDetailSectionView) detail.drugDetailAdapter.getGroupView(i, false, null, detail.drugDetailView)).nameView.getText().toString());
		}
		return names;
	}

	@Test
	public void detailGroupsSectionsAndUsesTheOtherApps() throws Exception {
		// Gives drug 3's pediatric dosing sub-section text, which SAMPLE leaves empty, so Dosing
		// shows two child rows.
		sample(context, "insert into drug_mono values (3, 11, '<p>Child dose</p>')");
		// Only the IV authority is registered here; the interactions authority is added later in
		// the test.
		Robolectric.setupContentProvider(OtherAppProvider.class, Uri.parse(DrugInfoConstants.IVCOMPATIBILITY_CONTENT_URI).getAuthority());
		SearchActivity search = search();

		// Heparin: unknown to the IV app, no boxed warning, so dosing is opened
		DrugDetailActivity heparin = detail(search, 2);
		// Heparin has only Dosing and Uses text, so only those groups appear, and group 0 is
		// expanded.
		assertEquals(Arrays.asList("Dosing", "Uses"), groups(heparin));
		assertTrue(heparin.drugDetailView.isGroupExpanded(0));

		// Aspirin: known to the IV app, whose row comes before the third section
		DrugDetailActivity aspirin = detail(search, 0);
		assertEquals("acetylsalicylic acid (Aspirin)", aspirin.getTitle().toString());
		// The title combines the generic name and the name; the IV row is inserted at index 2, and
		// the Generic Names section has no group.
		assertEquals(Arrays.asList("Dosing", "Boxed Warning", "IV Compatibility", "Uses", "Drug Interactions"), groups(aspirin));
		// With a boxed warning present, the warning group at index 1 is the one expanded.
		assertTrue(aspirin.drugDetailView.isGroupExpanded(1));
		// The adult and pediatric dosing rows are the two children of group 0.
		assertEquals(2, aspirin.drugDetailAdapter.getChildrenCount(0));
		// a section of one detail has no child rows, so its own row shows the detail's text
		assertEquals("Pain", ((DrugDetailSectionView) aspirin.drugDetailAdapter.getGroupView(3, false, null, null)).summaryView.getText().toString());
		// A section with child rows hides its own summary.
		assertEquals(View.GONE, ((DrugDetailSectionView) aspirin.drugDetailAdapter.getGroupView(0, false, null, null)).summaryView.getVisibility());

		// This click shows the full drug title in an alert dialog.
		aspirin.findViewById(106).performClick();
		assertEquals("acetylsalicylic acid (Aspirin)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// IV app not installed: the monograph instead; installed: the app with the drug's ids
		assertEquals(MonographActivity.class.getName(), clickGroup(aspirin, 2).getComponent().getClassName());
		installApp(IV_APP);
		// Once installed, the app is launched with the provider row's ids as string extras, plus
		// the drug id as a string.
		Intent iv = clickGroup(aspirin, 2);
		assertEquals(IV_APP, iv.getComponent().getPackageName());
		assertEquals("77", iv.getStringExtra("IvId"));
		assertEquals("5", iv.getStringExtra("AgentId"));
		assertEquals("3", iv.getStringExtra("DrugId"));

		// interactions app knows the drug and is installed: its row opens it
		Robolectric.setupContentProvider(OtherAppProvider.class, Uri.parse(DrugInfoConstants.DRUG_INTERACTIONS_CUSTOMER_CONTENT_URI).getAuthority());
		installApp(INTERACTIONS_APP);
		Intent interactions = clickGroup(aspirin, 4);
		assertEquals(INTERACTIONS_APP, interactions.getComponent().getPackageName());
		assertEquals(3L, interactions.getLongExtra("DrugId", 0));
	}

	@Test
	public void searchAndDetailScreensWithoutExtrasFinish() {
		// create() only, with no extras: both screens finish at once instead of running without a
		// DAO or a drug.
		assertTrue(Robolectric.buildActivity(MainActivityCustomer.CustomerSearchActivity.class).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(DrugDetailActivity.class).create().get().isFinishing());
	}

	@Test
	public void detailRowsOpenTheMonographAtTheirSection() {
		sample(context, "insert into drug_mono values (3, 11, '<p>Child dose</p>')");
		SearchActivity search = search();
		DrugDetailActivity aspirin = detail(search, 0);

		aspirin.drugDetailView.expandGroup(0);
		// After expanding group 0, flat position 0 is the group, 1 is Adult Dosing and 2 is
		// Pediatric Dosing.
		aspirin.drugDetailView.performItemClick(null, 2, 0);
		assertEquals("Pediatric Dosing", shadowOf(aspirin).getNextStartedActivity().getStringExtra(MonographActivity.SECTION));

		// No IV provider is registered in this test, so group 2 is Uses, and the intent names its
		// sub-section, Indications.
		Intent uses = clickGroup(aspirin, 2);
		assertEquals("Indications", uses.getStringExtra(MonographActivity.SECTION));

		MonographActivity monograph = Robolectric.buildActivity(MonographActivity.class, uses).setup().get();
		WebView web = monograph.monographView;
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Each section header is a div whose id is the section or sub-section name, so the page
		// can scroll to it by id.
		assertTrue(html, html.contains("<div id=\"Black Box Warning\"><p >Boxed Warning</p></div>"));
		assertTrue(html, html.contains("<div id=\"Indications\"><b >Indications</b></div><p>Pain</p>"));
		// A page-finished callback makes the screen load JavaScript that scrolls to the requested
		// section.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		assertEquals("javascript: document.getElementById('Indications').scrollIntoView(true)", shadowOf(web).getLastLoadedUrl());

		// The monograph header gives the same title dialog as the detail screen.
		monograph.findViewById(MonographActivity.VIEW_ID_HEADER).performClick();
		assertEquals("acetylsalicylic acid (Aspirin)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
