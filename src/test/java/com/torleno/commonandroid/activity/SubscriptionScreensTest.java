/*
 * Drives the subscription screens under Robolectric through a caller subclass whose DAO keeps one
 * SubscriptionDetails in a static field. Each test starts a SubscriptionServer on a free local
 * port and points a SubscriptionServiceClient at it to set up accounts directly, then clicks
 * through the main, register, restore and forgot screens. Requests run off the main thread, so
 * awaitAnswer polls the main looper until a result dialog or finish() shows up.
 * rotateDuringRequest recreates a screen while its request is still pending. The
 * expired-subscription test needs no server answer, because billing reports that it is
 * unsupported.
 */
package com.torleno.commonandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.druginfonative.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.SubscriptionServer;

/** The subscription screens, run by a caller's subclass against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreensTest {

	/** The caller's subscription screen. */
	public static class Caller extends GoogleSubscriptionActivity {
		public String getAppPublicKey() { return "test-public-key"; }
		public String getSubscriptionAppName() { return "DrugInfo"; }
		/**
		 * Returns the DAO class, not an instance, so the test sees what the screens store only
		 * through MemoryDao's static field.
		 */
		public Class getSubscriptionDaoFactory() { return MemoryDao.class; }
		public String getPurchaseItemId() { return "annual_subscription"; }
		public String getSupportUrl() { return "http://127.0.0.1/support"; }
		public boolean getPurchaseRequiredAfterRegistration() { return true; }
		public int getLeftSplashResource() { return R.drawable.header_logo_1; }
		public int getRightSplashResource() { return R.drawable.header_logo_2; }
	}

	/** The caller's DAO, kept in memory. */
	public static class MemoryDao implements SubscriptionDao {
		/**
		 * Shared by every DAO instance and reset before each test; null means nothing has been
		 * stored yet.
		 */
		static SubscriptionDetails stored;
		public void setContext(Context context) { }
		/**
		 * A missing record reads as an empty SubscriptionDetails, never as null.
		 */
		public SubscriptionDetails fetchSubscription() { return stored != null ? stored : new SubscriptionDetails(); }
		public void persistSubscription(SubscriptionDetails details) { stored = details; }
	}

	SubscriptionServer server;
	SubscriptionServiceClient client;

	@Before
	public void startServer() throws Exception {
		MemoryDao.stored = null;
		// Port 0 asks for any free port, which getPort reads back for the client url.
		server = new SubscriptionServer("127.0.0.1", 0);
		// This client talks to the server directly to create or activate accounts before a screen
		// runs; the screens use their own clients.
		client = new SubscriptionServiceClient(RuntimeEnvironment.getApplication());
		client.setServerUrl("http://127.0.0.1:" + server.getPort() + "/mcds");
	}

	@After
	public void stopServer() {
		// Stopped after each test so the next test starts its own server.
		server.stop();
	}

	/** Waits for the background request to end in a dialog other than the wait dialog, or in finish(). */
	static AlertDialog awaitAnswer(Activity activity) throws InterruptedException {
		// The wait dialog is a ProgressDialog, so the answer has come once the latest dialog is
		// some other kind or the activity is finishing.
		BooleanSupplier done = () -> activity.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		// Runs up to 1000 rounds of 10 ms, about ten seconds, and idles the main looper each round
		// so callbacks posted by the background request run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if neither happened within the limit.
		assertTrue(done.getAsBoolean());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void press(AlertDialog dialog, int button) {
		// Idling after the click runs whatever the button's handler posted to the main looper.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Rotates the screen while the server holds its request, then lets the answer reach the old
	 * screen. Its wait dialog must be closed and no answer shown.
	 */
	void rotateDuringRequest(ActivityController<? extends Activity> screen, View button, SubscriptionServiceClient old) throws InterruptedException {
		// The click and recreate() both happen inside this block, so the old screen's request is
		// already sent when it is replaced.
		synchronized (server) {
			button.performClick();
			screen.recreate();
		}
		// Loops until the old client has a response message and a task is queued on the main
		// looper, meaning the answer is on its way to the old screen; idle() then delivers it.
		for (int i = 0; i < 1000 && (old.getResponseCodeMessage() == null || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is still the old screen's wait dialog, so no success or error dialog
		// followed, and the wait dialog has been closed.
		assertTrue(last instanceof ProgressDialog);
		assertFalse(last.isShowing());
	}

	Intent next(Activity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		// Returns the intent the click started for a result, so the test can build the next screen
		// from it as the real flow would.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void registerChecksInputThenStoresAccountThroughDao() throws Exception {
		// Takes this user name first, so the register screen later gets the user-exists answer.
		client.registerAccount("takenuser", "other", "", "DrugInfo");
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		assertTrue(caller.activityNeeded(caller));
		Intent registerIntent = next(caller, SubscriptionActivity.VIEW_ID_CREATEFLOW_BUTTON);
		SubscriptionRegisterActivity register = Robolectric.buildActivity(SubscriptionRegisterActivity.class, registerIntent).setup().get();

		// "abcd" is refused as a user name, while "takenuser" passes and moves the check on to the
		// password.
		register.editUsername.setText("abcd");
		register.registerButton.performClick();
		assertEquals(SubscriptionRegisterActivity.MESSAGE_NO_USERNAME, register.statusMessage.getText().toString());
		register.editUsername.setText("takenuser");
		register.registerButton.performClick();
		assertEquals(SubscriptionRegisterActivity.MESSAGE_NO_PASSWORD, register.statusMessage.getText().toString());

		// no email: the question comes; "Yes" goes back to the form
		register.editPassword.setText("secret");
		register.registerButton.performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(SubscriptionRegisterActivity.MESSAGE_EMAIL_CONFIRM, message(question));
		press(question, DialogInterface.BUTTON_POSITIVE);
		assertFalse(question.isShowing());
		// "Yes" only dismisses the question and starts no request, so no wait dialog appears.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		register.editEmail.setText("me@mail.example");
		register.registerButton.performClick();
		// With an email filled in, no question is asked and the request goes straight out; the
		// server's refusal of a taken name comes back as a dialog.
		AlertDialog error = awaitAnswer(register);
		assertEquals(SubscriptionRegisterActivity.MESSAGE_USER_EXISTS, message(error));
		press(error, DialogInterface.BUTTON_POSITIVE);
		// After the error the form stays open for another try.
		assertFalse(register.isFinishing());

		// "No" to the email question registers without one
		register.editUsername.setText("newuser");
		register.editEmail.setText("");
		register.registerButton.performClick();
		// The click only raises the question, so it is the latest dialog here.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		awaitAnswer(register);
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("newuser", MemoryDao.stored.getUsername());
		assertEquals("secret", MemoryDao.stored.getPassword());
		assertFalse(MemoryDao.stored.calcIsActive()); // registered only: the purchase is still to come

		// Passing RESULT_OK back to the caller, as the register screen set it, makes the caller
		// finish.
		shadowOf(caller).receiveResult(registerIntent, Activity.RESULT_OK, null);
		assertTrue(caller.isFinishing());
	}

	@Test
	public void restoreChecksInputAndCredentials() throws Exception {
		client.registerAccount("paiduser", "right", "", "DrugInfo");
		client.activateSubscription("paiduser", "right", "DrugInfo", new Date()); // paid, by the test
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		Intent restoreIntent = next(caller, SubscriptionActivity.VIEW_ID_RESTOREFLOW_BUTTON);
		SubscriptionRestoreActivity restore = Robolectric.buildActivity(SubscriptionRestoreActivity.class, restoreIntent).setup().get();

		restore.validateButton.performClick();
		assertEquals(SubscriptionRestoreActivity.MESSAGE_NO_USERNAME, restore.statusMessage.getText().toString());
		restore.editUsername.setText("paiduser");
		restore.validateButton.performClick();
		assertEquals(SubscriptionRestoreActivity.MESSAGE_NO_PASSWORD, restore.statusMessage.getText().toString());

		// "#changeurl" in both fields opens the server url picker instead of sending a request,
		// and clears the user name field.
		restore.editUsername.setText("#changeurl");
		restore.editPassword.setText("#changeurl");
		restore.validateButton.performClick();
		AlertDialog urls = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Url", shadowOf(urls).getTitle().toString());
		assertEquals("", restore.editUsername.getText().toString());
		urls.dismiss();

		restore.editUsername.setText("paiduser");
		restore.editPassword.setText("wrong");
		restore.validateButton.performClick();
		AlertDialog error = awaitAnswer(restore);
		assertEquals(SubscriptionRestoreActivity.MESSAGE_USER_WRONG, message(error));
		press(error, DialogInterface.BUTTON_POSITIVE);

		// A second screen built from the same intent, so the rotation case leaves "restore"
		// untouched.
		ActivityController<SubscriptionRestoreActivity> screen = Robolectric.buildActivity(SubscriptionRestoreActivity.class, restoreIntent).setup();
		screen.get().editUsername.setText("paiduser");
		screen.get().editPassword.setText("wrong");
		// The old screen's client is passed in, because recreate() makes a new activity with its
		// own client.
		rotateDuringRequest(screen, screen.get().validateButton, screen.get().subscriptionClient);

		restore.editPassword.setText("right");
		restore.validateButton.performClick();
		awaitAnswer(restore);
		assertTrue(restore.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
		// The active state came from the server's answer and was stored through the DAO.
		assertTrue(MemoryDao.stored.calcIsActive());

		// an active restored subscription ends the caller's screen
		shadowOf(caller).receiveResult(restoreIntent, Activity.RESULT_OK, null);
		assertTrue(caller.isFinishing());
		assertFalse(caller.activityNeeded(caller));
	}

	@Test
	public void forgotPasswordByUserIdOrEmail() throws Exception {
		// One account has an email and one has none, so both the success path and the mail error
		// path can be reached.
		client.registerAccount("mailuser", "old", "mailuser@mail.example", "DrugInfo");
		client.registerAccount("nomailuser", "old", "", "DrugInfo");
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		SubscriptionRestoreActivity restore = Robolectric.buildActivity(SubscriptionRestoreActivity.class,
				next(caller, SubscriptionActivity.VIEW_ID_RESTOREFLOW_BUTTON)).setup().get();
		Intent forgotIntent = next(restore, SubscriptionRestoreActivity.VIEW_ID_FORGOT_BUTTON);

		SubscriptionForgotActivity forgot = Robolectric.buildActivity(SubscriptionForgotActivity.class, forgotIntent).setup().get();
		forgot.resetButton.performClick();
		assertEquals(SubscriptionForgotActivity.MESSAGE_FORGOT_REQUIRED, forgot.statusMessage.getText().toString());

		// Each row holds a user name, an email and the expected message; the second row finds the
		// account by its address written in other letter case, and the last row has no address to
		// send mail to.
		String[][] cases = {
				{"mailuser", "", SubscriptionForgotActivity.MESSAGE_SUCCESS},
				{"", "MailUser@mail.example", SubscriptionForgotActivity.MESSAGE_SUCCESS},
				{"nobody", "", SubscriptionForgotActivity.MESSAGE_NOT_FOUND},
				{"nomailuser", "", SubscriptionForgotActivity.MESSAGE_MAIL_ERROR}};
		for (String[] c : cases) {
			// A fresh screen for each case, because earlier cases finish theirs.
			forgot = Robolectric.buildActivity(SubscriptionForgotActivity.class, forgotIntent).setup().get();
			forgot.editUsername.setText(c[0]);
			forgot.editEmail.setText(c[1]);
			forgot.resetButton.performClick();
			AlertDialog answer = awaitAnswer(forgot);
			assertEquals(c[2], message(answer));
			press(answer, DialogInterface.BUTTON_POSITIVE);
			// not found sends the user to this screen's Visit Support button
			assertEquals(c[2] != SubscriptionForgotActivity.MESSAGE_NOT_FOUND, forgot.isFinishing());
			// The mail error closes the screen yet leaves RESULT_CANCELED; only success sets
			// RESULT_OK.
			assertEquals(c[2].equals(SubscriptionForgotActivity.MESSAGE_SUCCESS) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					shadowOf(forgot).getResultCode());
		}

		ActivityController<SubscriptionForgotActivity> screen = Robolectric.buildActivity(SubscriptionForgotActivity.class, forgotIntent).setup();
		screen.get().editUsername.setText("mailuser");
		rotateDuringRequest(screen, screen.get().resetButton, screen.get().subscriptionClient);
	}

	@Test
	public void expiredSubscriptionStartsPurchaseWhichBillingAnswersUnsupported() {
		SubscriptionDetails expired = new SubscriptionDetails();
		expired.setUsername("olduser");
		expired.setPassword("pw");
		// An end date one day, 86,400,000 ms, in the past makes the stored subscription expired.
		expired.setEndDate(new Date(System.currentTimeMillis() - 86400000L));
		MemoryDao.stored = expired;

		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		// Idling lets the purchase attempt for the expired account post billing's answer.
		shadowOf(Looper.getMainLooper()).idle();
		// With an account already stored, the create-account button is hidden.
		assertEquals(View.INVISIBLE, caller.createFlowButton.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(SubscriptionActivity.MESSAGE_BILLING_UNSUPPORTED, message(dialog));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(caller.isFinishing());
		// Finishing without a purchase leaves the screen still needed.
		assertTrue(caller.activityNeeded(caller));
	}
}
