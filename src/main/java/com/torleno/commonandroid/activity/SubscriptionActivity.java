/*
 * Presents a scrolling screen that lets the user either create or restore a user ID and password,
 * launching a separate activity for each. When stored credentials exist but the subscription is no
 * longer active, it runs a purchase-and-activate sequence instead. Subscription records are read
 * and written through a fresh DAO built by reflection from a class the subclass supplies, and
 * subclasses also provide the purchase steps and configuration values. purchaseProcess must run
 * before activateSubscription or finishStorePurchase, because it creates the service client both
 * of them use. Success ends with RESULT_OK and finish; cancelling any dialog finishes without
 * setting a result.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.PurchaseClient;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Handles subscription checking and registering authentication credentials.
 * The user can create new credentials or restore existing ones; an expired
 * subscription starts the purchase process.
 */
public abstract class SubscriptionActivity extends Activity {
	final static String LOGTAG = "SubscriptionActivity";

	//request codes for the started activities
	final static int REGISTER_REQUEST = 1001;
	/**
	 * onActivityResult treats only this code specially: a successful restore is followed by an
	 * expiry check before the screen closes.
	 */
	final static int RESTORE_REQUEST = 1002;
	final static int PURCHASE_REQUEST = 1003;

	//intent extra keys
	final static String EXTRA_SUBSCRIPTION_CONFIG = "extra.subscription.config";
	/**
	 * Carries the boolean from getPurchaseRequiredAfterRegistration to the register activity; the
	 * restore activity receives no such extra.
	 */
	final static String EXTRA_REGISTER_ONLY = "extra.register.only";

	//static buttons and messages
	final static String REGISTER_BUTTON_LABEL="Create User ID and Password";
	final static String RESTORE_BUTTON_LABEL="Restore User ID and Password";

	final static String MESSAGE_PURCHASE = "You need to purchase an annual subscription.  If you previously purchased a subscription, it has expired.  Please click Continue to renew your access.";
	final static String MESSAGE_BILLING_UNSUPPORTED = "Your device does not support purchases.";
	final static String MESSAGE_PURCHASE_ERROR = "Your purchase was not successful.  Please try again later.";
	final static String MESSAGE_ACTIVATE_FAILED = "Error activating your subscription.  Please try again later.";
	/**
	 * Built by concatenating REGISTER_BUTTON_LABEL, so changing the button label also changes the
	 * instruction text; the restore preamble does the same with its label.
	 */
	final static String MESSAGE_REGISTER_PREAMBLE = "Please create a unique personal User ID and password to access this app. "+
			"This process will allow you to load this app on multiple devices, and to restore this app in the event "+
			"that it is inadvertently deleted from this or any authorized device. (Your User ID and password will not "+
			"be required every time you enter the app.)\n\n"+
			"You can also, optionally, provide an email address so that our Customer Support Team can assist "+
			"you in the event you forget your password. If you choose to opt-out of providing an email address, "+
			"you may be required to repurchase this app in the event you forget your password.  "+
			"(We will only use this email address for password retrieval assistance, not for any marketing purposes.)\n\n"+
			"Please memorize your unique User ID and password, as you will not be able to change it at a later time. "+
			"Click \"" + REGISTER_BUTTON_LABEL + "\" to continue.";

	final static String MESSAGE_RESTORE_PREAMBLE = "If you have already created a unique personal User ID and password, "+
			"you can use the Restore process to load this app on multiple devices, and to restore this app in the "+
			"event that it is inadvertently deleted from this or any authorized device. Click \"" + RESTORE_BUTTON_LABEL + "\" to continue.";

	//used internally to track dynamically created views
	static final int VIEW_ID_CREATEFLOW_BUTTON=100;
	/**
	 * These ids let the RelativeLayout BELOW rules in createUi chain each view under the previous
	 * one, so each must differ from the others within the layout.
	 */
	static final int VIEW_ID_RESTOREFLOW_BUTTON=101;
	static final int VIEW_ID_REGISTER_PREAMBLE=102;
	static final int VIEW_ID_RESTORE_PREAMBLE=103;
	static final int VIEW_ID_LEFT_HEADER=104;

	/**
	 * Snapshot of the subclass getters taken in onCreate and passed as a Serializable extra to the
	 * register and restore activities.
	 */
	SubscriptionConfig subscriptionConfig;

	RelativeLayout relativeLayout;
	Button createFlowButton;
	Button restoreFlowButton;
	TextView registerPreamble;
	TextView restorePreamble;

	/**
	 * Non-null only while the wait dialog is showing; showWaitDialog and dismissWaitDialog use it
	 * as their guard.
	 */
	ProgressDialog progressDialog;
	/**
	 * Assigned only in purchaseProcess; activateSubscription and finishStorePurchase call it, so
	 * they depend on that method having run first.
	 */
	SubscriptionServiceClient subscriptionClient;

	ScrollView scrollView;

	PurchaseClient purchaseClient;

	/**
	 * Travels inside an Intent as Serializable, so every field must stay serializable; daoFactory
	 * is a Class, which is.
	 */
	static class SubscriptionConfig implements Serializable {
		String appName;
		Class daoFactory;
		String appPk;
		String purchaseItemId;
		String supportUrl;
		int screenSplashId;
		int rightSplashId;
		int leftSplashId;

		public String getAppName() {
			return appName;
		}
		public Class getDaoFactory() {
			return daoFactory;
		}
		public String getAppPublicKey() {
			return appPk;
		}
		public String getPurchaseItemId() {
			return purchaseItemId;
		}
		public String getSupportUrl() {
			return supportUrl;
		}
		public int getScreenSplashResource() {
			return screenSplashId;
		}
		public int getRightSplashResource() {
			return rightSplashId;
		}
		public int getLeftSplashResource() {
			return leftSplashId;
		}
	}

	/**
	 * Instantiates the subclass-supplied class through its no-argument constructor and gives it
	 * the context. Each call yields a new DAO, so records fetched through different calls are
	 * separate objects. The class must implement SubscriptionDao or the cast fails, and reflective
	 * construction failures are rethrown unchecked.
	 */
	SubscriptionDao newDao( Context context ) {
		SubscriptionDao subscriptionDao;
		try {
			subscriptionDao = (SubscriptionDao) getSubscriptionDaoFactory().newInstance();
			subscriptionDao.setContext(context);
		} catch (InstantiationException e) {
			throw new RuntimeException("factory error", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("factory error", e);
		}
		return subscriptionDao;
	}

	/**
	 * Checks whether this activity is needed: no stored credentials or an inactive subscription.
	 *
	 * @param context
	 * @return true if activity is needed
	 */
	public boolean activityNeeded( Context context ) {
		SubscriptionDao subscriptionDao = newDao(context);
		SubscriptionDetails details = subscriptionDao.fetchSubscription();
		// Conditions are checked left to right, so calcIsActive is reached only when a record with
		// a non-empty username and password exists; any single missing piece makes the screen
		// needed.
		if( details == null || details.getUsername() == null || details.getUsername().equals("") ||
				details.getPassword() == null || details.getPassword().equals("") || !details.calcIsActive() ) {
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logi("onCreate");

		super.onCreate(savedInstanceState);

		// The config is filled before createUi runs, so any click that launches a child activity
		// sends a complete snapshot.
		subscriptionConfig = new SubscriptionConfig();
		subscriptionConfig.appName = getSubscriptionAppName();
		subscriptionConfig.daoFactory = getSubscriptionDaoFactory();
		subscriptionConfig.appPk = getAppPublicKey();
		subscriptionConfig.purchaseItemId = getPurchaseItemId();
		subscriptionConfig.supportUrl = getSupportUrl();
		subscriptionConfig.screenSplashId = getScreenSplashResource();
		subscriptionConfig.rightSplashId = getRightSplashResource();
		subscriptionConfig.leftSplashId = getLeftSplashResource();


		View subscriptionView = createUi();
		setContentView(subscriptionView);

		//if the subscription has expired, start the purchase process
		if( subscriptionExpired() ) {
			// Only the expired case starts work here; with no credentials stored, the screen waits
			// for a create or restore click.
			logi("subscription expired");
			purchaseProcess();
		}
	}

	void purchaseProcess() {
		// Invisible views receive no clicks, so hiding the buttons stops a register or restore
		// flow from starting during the purchase.
		createFlowButton.setVisibility(View.INVISIBLE);
		restoreFlowButton.setVisibility(View.INVISIBLE);
		subscriptionClient = new SubscriptionServiceClient(this);
		showWaitDialog();

		//posting the work lets the wait dialog come up before we block the ui thread
		Handler handler = new Handler();
		// The Handler is bound to the calling thread, so storePurchase runs there after the
		// current message finishes; from onCreate, that is after activity setup returns.
		handler.post(new Runnable(){
			public void run() {
				storePurchase();
			}
		});
	}

	void showWaitDialog() {
		// Repeated calls while a dialog is up do nothing, so at most one spinner exists.
		if( progressDialog != null ) return;

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCanceledOnTouchOutside(false);
		// Neither the back key nor outside touches close it; only dismissWaitDialog does.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	void dismissWaitDialog() {
		if( progressDialog != null ) {
			progressDialog.dismiss();
			// Clearing the field lets the next showWaitDialog build a fresh dialog.
			progressDialog = null;
		}
	}

	boolean activateSubscription() {
		SubscriptionDao subscriptionDao = newDao(this);
		SubscriptionDetails subscriptionDetails = subscriptionDao.fetchSubscription();

		Calendar calendar = Calendar.getInstance();

		// An already-activated record returns true without contacting the service, so activation
		// is sent once per setting of the flag.
		if( subscriptionDetails.hasBeenActivated() ) {
			logi("already activated");
			return true;
		}
		// Zeroes the hour, minute and second of the current time; a call at 14:37:12 yields
		// 00:00:00 of that day. The same value is sent as the activation date and later stored as
		// the start date.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		subscriptionClient.activateSubscription(
				subscriptionDetails.getUsername(),
				subscriptionDetails.getPassword(),
				getSubscriptionAppName(),
				calendar.getTime() );

		// A nonzero code returns false before anything is persisted, leaving the activated flag
		// unset so a later call contacts the service again.
		if( subscriptionClient.getResponseCode() != 0 ) {
			return false;
		}

		// The flag is persisted before the expiration is fetched, so if the process stops between
		// the two writes, the next call takes the already-activated branch and skips the service.
		subscriptionDetails.setActivated(true);
		subscriptionDao.persistSubscription(subscriptionDetails);

		SubscriptionServiceClient.SubscriptionInfo subscriptionInfo = subscriptionClient.fetchActiveSubscription(
				subscriptionDetails.getUsername(),
				subscriptionDetails.getPassword(),
				getSubscriptionAppName() );

		// The second write stores local midnight as the start, the server's expiration as the end,
		// and clears the expired flag.
		subscriptionDetails.setStartDate(calendar.getTime());
		subscriptionDetails.setEndDate(subscriptionInfo.getExpiration());
		subscriptionDetails.setExpired(false);
		subscriptionDao.persistSubscription(subscriptionDetails);
		logi("updated subscription");
		return true;
	}

	void finishStorePurchase() {
		logi("completed activate/consume");
		dismissWaitDialog();

		// Reads the code left by the most recent call on subscriptionClient; on failure the error
		// dialog appears, and closing it finishes the activity without a result.
		if( subscriptionClient.getResponseCode() != 0 ) {
			showPurchaseErrorDialog(MESSAGE_ACTIVATE_FAILED);
		} else {
			//now that we've activated our consumed item, we can reset the activation flag
			SubscriptionDao subscriptionDao = newDao(this);
			SubscriptionDetails subscriptionDetails = subscriptionDao.fetchSubscription();
			// With the flag cleared, the next activateSubscription call contacts the service
			// instead of returning early.
			subscriptionDetails.setActivated(false);
			subscriptionDao.persistSubscription(subscriptionDetails);

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Called through the message posted by purchaseProcess, with the wait dialog already showing
	 * and subscriptionClient set.
	 */
	protected abstract void storePurchase();

	View createUi() {
		int margin = 20;

		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
		this.relativeLayout = relativeLayout;

		// A value of 0, the default from getScreenSplashResource, skips the full-screen image;
		// when present, the image fills the layout and the views added after it are drawn over it.
		if( getScreenSplashResource() > 0 ) {
			ImageView screenSplash = new ImageView(this);
			screenSplash.setImageResource(getScreenSplashResource());
			screenSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(screenSplash,p);
		}

		//logo header at the top of the page
		LogoHeaderCreator headerCreator = new LogoHeaderCreator();
		// The register preamble below is placed under the view with VIEW_ID_LEFT_HEADER, which is
		// the id handed to the header creator here.
		headerCreator.addHeader(this, relativeLayout, VIEW_ID_LEFT_HEADER, getLeftSplashResource(), getRightSplashResource() );

		//create user id and password preamble
		registerPreamble = new TextView(this);
		registerPreamble.setId(VIEW_ID_REGISTER_PREAMBLE);
		registerPreamble.setText(MESSAGE_REGISTER_PREAMBLE);
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(margin, 0, margin, 0);
		p.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
		relativeLayout.addView(registerPreamble,p);

		//add register button to cycle through account creation activities
		int buttonHeightPx = (int) new DeviceUtil().convertDeviceIndependentToPhysical(this, 33F);
		createFlowButton = new TorlenoBlueButton(this);
		createFlowButton.setText(REGISTER_BUTTON_LABEL);
		createFlowButton.setId(VIEW_ID_CREATEFLOW_BUTTON);
		createFlowButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showCreateAccount();
					}});
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				buttonHeightPx);

		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.addRule(RelativeLayout.BELOW, VIEW_ID_REGISTER_PREAMBLE);
		relativeLayout.addView(createFlowButton,p);

		//add restore preamble
		restorePreamble = new TextView(this);
		restorePreamble.setId(VIEW_ID_RESTORE_PREAMBLE);
		restorePreamble.setText(MESSAGE_RESTORE_PREAMBLE);
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(margin, (int)buttonHeightPx, margin, 0);
		p.addRule(RelativeLayout.BELOW, VIEW_ID_CREATEFLOW_BUTTON);
		relativeLayout.addView(restorePreamble,p);

		//add restore button to cycle through account restore activities
		restoreFlowButton = new TorlenoBlueButton(this);
		restoreFlowButton.setText(RESTORE_BUTTON_LABEL);
		restoreFlowButton.setId(VIEW_ID_RESTOREFLOW_BUTTON);
		restoreFlowButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showRestoreAccount();
					}});
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				buttonHeightPx);
		p.setMargins(0, 0, 0, margin);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.addRule(RelativeLayout.BELOW, VIEW_ID_RESTORE_PREAMBLE);
		relativeLayout.addView(restoreFlowButton,p);

		// Wrapping the layout in a ScrollView keeps the long preamble text reachable on short
		// screens; the ScrollView, not the layout, becomes the content view.
		scrollView = new ScrollView(this);
		FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
		scrollView.addView(relativeLayout, f);
		scrollView.setContentDescription("registerOrRestore");

		return scrollView;
	}

	/**
	 * Unlike activityNeeded, this is true only when a record holds a non-empty username and
	 * password and calcIsActive is false; missing credentials count as not expired.
	 */
	boolean subscriptionExpired() {
		SubscriptionDao subscriptionDao = newDao(this);
		SubscriptionDetails info = subscriptionDao.fetchSubscription();
		if( info != null &&
				info.getUsername() != null && !info.getUsername().equals("") &&
				info.getPassword() != null && !info.getPassword().equals("") &&
				!info.calcIsActive() ) {
			return true;
		}
		return false;
	}

	/**
	 * Continue hands off to startConfirmedPurchase, while No Thanks cancels; any cancellation,
	 * including by the back key, finishes the activity.
	 */
	public void showPurchaseDialog() {
		AlertDialog purchaseDialog = new AlertDialog.Builder(this)
				.setMessage(MESSAGE_PURCHASE)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int arg) {
						startConfirmedPurchase();
					}	})
					.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int arg) {
							di.cancel();
						}	})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface di) {
								logi("purchase dialog cancelled");
								finish();
							}	})
							.create();

		purchaseDialog.setCanceledOnTouchOutside(false);
		purchaseDialog.show();
	}

	/**
	 * Invoked when the user presses Continue in the purchase dialog.
	 */
	abstract protected void startConfirmedPurchase();

	public void showPurchaseErrorDialog() {
		showPurchaseErrorDialog(MESSAGE_PURCHASE_ERROR);
	}

	void showPurchaseErrorDialog( String message ) {
		// Dismissing first keeps the non-cancelable spinner from staying up alongside the error.
		dismissWaitDialog();
		AlertDialog purchaseDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int arg) {
						// OK routes through cancel, so the onCancel listener finishes the activity
						// on every close path.
						di.cancel();
					}	})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface di) {
							logi("purchase error dialog cancelled");
							finish();
						}	})
						.create();

		purchaseDialog.setCanceledOnTouchOutside(false);
		purchaseDialog.show();
	}

	abstract protected PurchaseClient getPurchaseClient();

	void showCreateAccount() {
		logi(String.format("starting activity %d",REGISTER_REQUEST ));
		Intent registerActivityIntent = new Intent(this, SubscriptionRegisterActivity.class);
		registerActivityIntent.putExtra(EXTRA_SUBSCRIPTION_CONFIG, subscriptionConfig);
		registerActivityIntent.putExtra(EXTRA_REGISTER_ONLY, getPurchaseRequiredAfterRegistration());
		// The outcome comes back through onActivityResult with REGISTER_REQUEST.
		this.startActivityForResult(registerActivityIntent, REGISTER_REQUEST);
	}

	void showRestoreAccount() {
		logi(String.format("starting activity %d",RESTORE_REQUEST));
		Intent restoreActivityIntent = new Intent(this, SubscriptionRestoreActivity.class);
		restoreActivityIntent.putExtra(EXTRA_SUBSCRIPTION_CONFIG, subscriptionConfig);
		this.startActivityForResult(restoreActivityIntent, RESTORE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logi(String.format("completed activity %d",requestCode));
		// Any other result code, such as a cancelled child activity, leaves this screen showing so
		// the user can choose again.
		if( resultCode == RESULT_OK ) {
			// Only a restore is rechecked, since restored credentials may belong to an expired
			// subscription; a successful registration finishes straight away and passes RESULT_OK
			// on.
			if( requestCode==RESTORE_REQUEST && subscriptionExpired() ) {
				logi("restored subscription expired");
				purchaseProcess();
			} else {
				setResult(resultCode);
				finish();
			}
		}
	}

	static void logi( String message ) {
		Log.i(LOGTAG, message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	abstract public String getAppPublicKey();
	abstract public String getSubscriptionAppName();
	abstract public Class getSubscriptionDaoFactory();
	abstract public String getPurchaseItemId();
	abstract public String getSupportUrl();
	abstract public boolean getPurchaseRequiredAfterRegistration();
	abstract public int getLeftSplashResource();
	abstract public int getRightSplashResource();

	/**
	 * Subclasses override this to supply a full-screen image; createUi treats 0 as none.
	 */
	public int getScreenSplashResource() {
		return 0;
	}

}
