/*
 * Checks that backing out of the password screen ends start-up. With sample content and terms
 * already agreed, MainActivityCustomer opens the splash; its OK result leads to the password
 * screen. That screen's cancel result is fed back to start-up, which then finishes.
 */
package com.torleno.druginfonative.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginfonative.TestContent;
import com.torleno.druginfonative.customer.MainActivityCustomer.DrugInfoCustomerPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordStepTest {

	@Before
	public void setUp() throws InterruptedException {
		// A content-check thread left by an earlier test is joined and cleared, so this start-up
		// runs a check of its own.
		TestContent.resetContentCheck();
	}

	@Test
	public void startUpEndsWhenPasswordScreenIsCancelled() {
		Context context = RuntimeEnvironment.getApplication();
		// Content and the agreed-terms flag are both present, so start-up skips the download
		// screen; the server URL points at local port 1.
		TestContent.buildSample(context);
		PrefUtil.setValue(context, "eula_show_needed_key", true);
		PrefUtil.setValue(context, "content_server_url", "http://127.0.0.1:1");
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		// The first request is the splash; returning OK moves start-up on.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		// fresh install: no password stored, so the password screen comes before search
		Intent passwordIntent = shadow.getNextStartedActivity();
		assertEquals(DrugInfoCustomerPasswordActivity.class.getName(), passwordIntent.getComponent().getClassName());
		assertFalse(main.isFinishing());

		DrugInfoCustomerPasswordActivity screen = Robolectric.buildActivity(DrugInfoCustomerPasswordActivity.class, passwordIntent).setup().get();
		// Back gives RESULT_CANCELED, and that result is handed to start-up as the password
		// request's answer.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadow.receiveResult(passwordIntent, shadowOf(screen).getResultCode(), null);
		assertTrue(main.isFinishing());
	}
}
