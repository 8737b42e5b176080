/*
 * Checks that a launch from another app carrying isDrugInfoAvailable, a drug id and a name skips
 * search. After the splash and password steps, start-up opens that drug's detail screen and
 * finishes itself. The detail intent carries the id as a long and the name as the database holds
 * it, not as the caller sent it.
 */
package com.torleno.druginfonative.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginfonative.DrugDetailActivity;
import com.torleno.druginfonative.SearchScreensTest;
import com.torleno.druginfonative.db.CachedDrugsDaoImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A launch by another app with isDrugInfoAvailable goes straight to that drug's detail. */
@RunWith(RobolectricTestRunner.class)
public class OpenedByOtherAppTest {

	@Test
	public void launchWithDrugGoesStraightToItsDetail() {
		Context context = RuntimeEnvironment.getApplication();
		// Same preparation as the search tests: clear the static DAO cache, use a local server
		// URL, rebuild the sample database.
		CachedDrugsDaoImpl.clearCachedData();
		PrefUtil.setValue(context, "content_server_url", "http://127.0.0.1:1");
		SearchScreensTest.sample(context);
		// The id is sent as a string and the name differs from the database's; the assertions
		// below show the id converted to a long and the name replaced by the stored one.
		Intent launch = new Intent(context, MainActivityCustomer.class).putExtra("isDrugInfoAvailable", true)
				.putExtra("DrugId", "3").putExtra("DrugName", "ASA 81 mg");
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class, launch).setup().get();
		// Consumes the splash request from the shadow queue, so the next started activity read
		// below is the detail screen.
		shadowOf(main).getNextStartedActivityForResult(); // the splash

		// start-up has passed the password screen, which returns OK
		shadowOf(main).callOnActivityResult(MainActivityCustomer.PASSWORD_REQUEST, Activity.RESULT_OK, null);
		Intent detailIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(DrugDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		assertEquals(3L, detailIntent.getLongExtra("DrugId", 0));
		assertEquals("Aspirin", detailIntent.getStringExtra("DrugName"));
		// The detail screen replaces start-up rather than opening on top of it.
		assertTrue(main.isFinishing());

		Activity detail = Robolectric.buildActivity(DrugDetailActivity.class, detailIntent).setup().get();
		// Built from the forwarded intent, the title uses the generic name and the name from the
		// database.
		assertEquals("acetylsalicylic acid (Aspirin)", detail.getTitle().toString());
	}
}
