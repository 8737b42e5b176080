/*
 * Drives the institution password screen under Robolectric on sample content. A blank, an unknown
 * and an expired password each show their own error and leave the screen open. The screen stays
 * needed after these attempts, and also after an expired password is stored through the customer
 * DAO.
 */
package com.torleno.commonandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.druginfonative.TestContent;
import com.torleno.druginfonative.customer.MainActivityCustomer.CustomerDrugsDaoImpl;
import com.torleno.druginfonative.customer.MainActivityCustomer.DrugInfoCustomerPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerPasswordActivityTest {

	@Test
	public void emptyWrongAndExpiredPasswordsAreRefused() {
		Context context = RuntimeEnvironment.getApplication();
		TestContent.buildSample(context);
		CustomerPasswordActivity screen = Robolectric.buildActivity(DrugInfoCustomerPasswordActivity.class).setup().get();
		assertEquals("Enter your institution password", ((TextView) screen.findViewById(R.id.entry_label)).getText().toString());
		TextView error = screen.findViewById(R.id.error_text);
		// The error line starts hidden and only shows once a submit fails.
		assertEquals(View.GONE, error.getVisibility());

		// Each row holds the typed text and the error it must show; the first row is only spaces,
		// so whitespace alone must count as no password.
		String[][] cases = {
			{ "  ", "Please enter your institution password." },
			{ "wrong-pass", "The password is not valid. Please check it and try again." },
			{ "expired-pass", "This password has expired. Please ask your institution for its current password." },
		};
		for (String[] c : cases) {
			((EditText) screen.findViewById(R.id.editTextPassword)).setText(c[0]);
			screen.findViewById(R.id.btn_submit).performClick();
			assertEquals(c[1], error.getText().toString());
			assertEquals(View.VISIBLE, error.getVisibility());
			assertFalse(screen.isFinishing());
		}
		// None of the refused attempts may mark the screen as no longer needed.
		assertTrue(screen.activityNeeded(context));

		// a stored password that the content lists as expired still needs the screen
		CustomerDrugsDaoImpl dao = new CustomerDrugsDaoImpl();
		dao.setContext(context);
		dao.persistCurrentPassword("expired-pass");
		assertTrue(screen.activityNeeded(context));
	}
}
