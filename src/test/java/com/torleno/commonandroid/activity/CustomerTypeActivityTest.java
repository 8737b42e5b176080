/*
 * Runs the customer type screen through a subclass that supplies an in-memory DAO, two header
 * images and an app name. It checks each choice button in turn: the click stores its type and
 * finishes the screen with RESULT_OK, and after that the screen is no longer needed.
 */
package com.torleno.commonandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.torleno.commonandroid.db.CustomerTypeDao;
import com.torleno.druginfonative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The customer type screen, run by a caller's subclass with its DAO. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTypeActivityTest {

	/** The caller's customer type screen. */
	public static class Caller extends CustomerTypeActivity {
		protected Class getDaoFactory() { return MemoryDao.class; }
		protected int getLeftSplashResource() { return R.drawable.header_logo_1; }
		protected int getRightSplashResource() { return R.drawable.header_logo_2; }
		protected String getAppNameForType() { return "DrugInfo"; }
	}

	/** The caller's DAO, kept in memory. */
	public static class MemoryDao implements CustomerTypeDao {
		/**
		 * Static, so the value outlives each activity the test builds and the test can read it
		 * directly.
		 */
		static String type;
		public void setContext(Context context) { }
		public String fetchCustomerType() { return type; }
		public void persistCustomerType(String customerType) { type = customerType; }
	}

	@Test
	public void eachButtonStoresItsTypeAndEndsOk() {
		int[] buttons = {CustomerTypeActivity.VIEW_ID_SUBSCRIBE_BUTTON, CustomerTypeActivity.VIEW_ID_PASSWORD_BUTTON};
		String[] types = {"subscription", "password"};
		for (int i = 0; i < buttons.length; i++) {
			// Clearing the type makes activityNeeded true again, since the previous pass left a
			// stored type.
			MemoryDao.type = null;
			Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
			assertTrue(caller.activityNeeded(caller));
			caller.findViewById(buttons[i]).performClick();
			assertEquals(types[i], MemoryDao.type);
			assertTrue(caller.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
			// A stored type is what ends the need for the screen.
			assertFalse(caller.activityNeeded(caller));
		}
	}
}
