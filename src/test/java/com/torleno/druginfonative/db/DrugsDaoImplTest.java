package com.torleno.druginfonative.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.druginfonative.TestContent;
import com.torleno.druginfonative.customer.MainActivityCustomer.CustomerDrugsDaoImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DrugsDaoImplTest {

	Context context = RuntimeEnvironment.getApplication();
	DrugsDaoImpl dao;

	@Before
	public void setUp() {
		CachedDrugsDaoImpl.clearCachedData();
		dao = new CustomerDrugsDaoImpl();
		dao.setContext(context);
	}

	static List<Long> ids(List<DrugSummaryInfo> summaries) {
		List<Long> ids = new ArrayList<Long>();
		for (DrugSummaryInfo summary : summaries) {
			ids.add(summary.getId());
		}
		return ids;
	}

	@Test
	public void readsSampleContent() {
		TestContent.buildSample(context);
		List<DrugSummaryInfo> all = dao.fetchDrugSummary();
		assertEquals(asList(3L, 7L, 12L, 20L), ids(all));
		assertEquals("acetylsalicylic acid", all.get(0).getGenericName());
		assertEquals(asList(3L, 20L), ids(dao.fetchDrugSummaryById(asList(20L, 99L, 3L))));
		assertEquals(0, dao.fetchDrugSummaryById(new ArrayList<Long>()).size());

		List<DrugClassSummaryInfo> classes = dao.fetchClassSummary();
		assertEquals(2, classes.size());
		assertEquals("Analgesics", classes.get(0).getName());
		assertEquals(asList(3L, 7L), new ArrayList<Long>(new TreeSet<Long>(classes.get(0).getDrugIds())));
		assertEquals("Anticoagulants", classes.get(1).getName());
		assertEquals(asList(12L, 20L), new ArrayList<Long>(new TreeSet<Long>(classes.get(1).getDrugIds())));

		List<String> sections = new ArrayList<String>();
		for (DrugDetail detail : dao.fetchDrugDetail(3)) {
			sections.add(detail.getSubsectionId() + " " + detail.getSectionName() + "/" + detail.getSubsectionName());
		}
		assertEquals(asList("10 Dosing/Adult Dosing", "20 Black Box Warning/Warning", "30 Uses/Indications",
				"40 Drug Interactions/Interactions"), sections);

		assertEquals(asList("Warfarin"), dao.fetchWhatsNewAdded());
		assertEquals(asList("Oldrug"), dao.fetchWhatsNewDeleted());
		assertEquals("2026.4", dao.fetchVersion());
		assertEquals("2099-12-31", dao.fetchExpiration());
		dao.persistExpiration("2100-06-30");
		assertEquals("2100-06-30", dao.fetchExpiration());
	}

	@Test
	public void persistLastUpdateDropsCache() {
		CachedDrugsDaoImpl cached = new CachedDrugsDaoImpl();
		cached.setSourceDao(dao);
		TestContent.buildSample(context);
		assertEquals(4, cached.fetchDrugSummary().size());
		assertEquals(2, cached.fetchClassSummary().size());

		TestContent.build(context.getDatabasePath(TestContent.DB_FILE_NAME),
				"insert into drug_idx values (5, 'Morphine')", "insert into drug_generic_name values (5, 'morphine sulfate')");
		assertEquals(4, cached.fetchDrugSummary().size());
		cached.persistLastUpdate("update-2");
		assertEquals("update-2", cached.fetchLastUpdate());
		assertEquals(asList(5L), ids(cached.fetchDrugSummary()));
		assertEquals(0, cached.fetchClassSummary().size());
	}

	@Test
	public void queryWithoutTablesRaisesDaoException() {
		File file = context.getDatabasePath(TestContent.DB_FILE_NAME);
		file.getParentFile().mkdirs();
		file.delete();
		Runnable[] queries = { () -> dao.fetchDrugSummary(), () -> dao.fetchClassSummary(), () -> dao.fetchDrugDetail(3),
				() -> dao.fetchVersion(), () -> dao.fetchPasswordDetail("any") };
		for (Runnable query : queries) {
			try {
				query.run();
				fail("no exception");
			} catch (DrugsDaoException e) {
				assertNotNull(e.getCause());
			}
		}
	}

	@Test
	public void helperDaosKeepValuesEncrypted() {
		assertNull(dao.fetchCurrentPassword());
		assertNull(dao.fetchSubscription().getUsername());
		assertFalse(dao.wasExpirationTextShownToday(context));

		dao.persistCurrentPassword("abc-123");
		SubscriptionDetails details = new SubscriptionDetails();
		details.setUsername("ann-smith");
		details.setEndDate(new Date(4102444800000L));
		details.setActivated(true);
		dao.persistSubscription(details);
		dao.markExpirationTextShownToday(context);

		String stored = context.getSharedPreferences("DrugsDaoImpl", Context.MODE_PRIVATE).getAll().toString();
		assertFalse(stored, stored.contains("abc-123") || stored.contains("ann-smith"));
		DrugsDaoImpl other = new CustomerDrugsDaoImpl();
		other.setContext(context);
		assertEquals("abc-123", other.fetchCurrentPassword());
		SubscriptionDetails back = other.fetchSubscription();
		assertEquals("ann-smith", back.getUsername());
		assertEquals(details.getEndDate(), back.getEndDate());
		assertTrue(back.hasBeenActivated() && back.calcIsActive());
		assertTrue(other.wasExpirationTextShownToday(context));
	}
}
