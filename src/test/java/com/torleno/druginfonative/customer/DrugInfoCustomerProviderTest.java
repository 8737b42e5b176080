/*
 * A single Robolectric test of DrugInfoCustomerProvider: it builds a database holding only drugs 7
 * and 12, registers the provider, and queries it with a comma-separated id list as the selection.
 * The cursor must hold exactly the listed ids that exist in the database.
 */
package com.torleno.druginfonative.customer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torleno.druginfonative.TestContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrugInfoCustomerProviderTest {

	static final String AUTHORITY = "com.torleno.druginfonative.customer.DrugInfoCustomerProvider";

	/** The provider keeps its database open for the process, so this is the only test that queries it. */
	@Test
	public void queryGivesTheListedIdsTheDatabaseHolds() {
		Context context = RuntimeEnvironment.getApplication();
		// No SAMPLE here: only drugs 7 and 12 exist, so any other id in the query has to be
		// dropped.
		TestContent.build(context.getDatabasePath(TestContent.DB_FILE_NAME), "insert into drug_idx values (7, 'Bayer Low Dose'), (12, 'Heparin')");
		Robolectric.setupContentProvider(DrugInfoCustomerProvider.class, AUTHORITY);

		// The list has a space after a comma, an empty item and id 3, which the database lacks;
		// only 7 and 12 should come back.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY), null, "12, 7,,3", null, null);
		List<Long> ids = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		// Sorted because the test does not depend on the order of rows in the cursor.
		Collections.sort(ids);
		assertEquals(asList(7L, 12L), ids);
	}
}
