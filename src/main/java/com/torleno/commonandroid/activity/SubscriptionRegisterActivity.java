/*
 * Shows a scrolling form, built in code, for creating a user ID, password and optional email, and
 * registers them with the subscription service. A button press validates the fields, shows a
 * blocking wait dialog and starts a worker thread. The thread registers, then, unless the
 * register-only extra is set, activates and fetches the active subscription, and finally posts an
 * empty message. A main-thread Handler reacts to that message by reading the response code left in
 * the shared subscriptionClient. It either shows an error dialog, or stores the credentials
 * through a DAO built from the config's factory and finishes with RESULT_OK.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.util.Calendar;

/**
 * Implements the editor-action listener only so each field can register this activity; the
 * callback declines every action.
 */
public class SubscriptionRegisterActivity extends Activity
implements TextView.OnEditorActionListener{
	static final String LOGTAG = SubscriptionRegisterActivity.class.getSimpleName();

	/**
	 * Shown when the typed user ID is shorter than MIN_USERNAME_LENGTH characters.
	 */
	static final String MESSAGE_NO_USERNAME =
		"Please create a unique User ID to continue.  User ID must be at least 5 characters.";

	/**
	 * REGISTER_BUTTON_LABEL is declared further down and referenced through the class name, as
	 * Java requires for this forward reference. Because every part is a compile-time constant, the
	 * whole string is folded at compile time, so the preamble quotes the real button label rather
	 * than null.
	 */
	static final String MESSAGE_PREAMBLE =
		"Please create a unique personal User ID and password to access this app."+
		" This process will allow you to load this app on multiple devices,"+
		" and to restore this app in the event that it is inadvertently deleted from this or any authorized device."+
		" (Your User ID and password will not be required every time you enter the app.)\n\n"+
		"You can also, optionally, provide an email address so that our Customer Support Team can assist you"+
		" in the event you forget your password."+
		" If you choose to opt-out of providing an email address,"+
		" you may be required to repurchase this app in the event you forget your password."+
		"  (We will only use this email address for password retrieval assistance, not for any marketing purposes.)\n\n"+
		"Please memorize your unique User ID and password, as you will not be able to change it at a later time."+
		" Click '"+SubscriptionRegisterActivity.REGISTER_BUTTON_LABEL+"' to continue.";

	static final String MESSAGE_NO_PASSWORD =
		"Please enter a password to continue.";

	/**
	 * Shown at most until the user declines once; see emailConfirmed.
	 */
	static final String MESSAGE_EMAIL_CONFIRM =
		"Please consider providing an email address so that our Customer Support Team can assist you"+
		" in the event you forget your password."+
		" If you choose to opt-out of providing an email address,"+
		" you may be required to repurchase access to this app in the event you forget your password,"+
		" and/or you may need to repurchase access to this app in order to have access on multiple devices."+
		"  (We will only use this email address for password retrieval assistance,"+
		" not for any marketing purposes.)"+
		" Would you like to provide an email address?";

	/**
	 * Used for both the wrong-credentials and the account-exists response codes.
	 */
	static final String MESSAGE_USER_EXISTS =
		"We're sorry, but this User ID is already being used by someone else. Please try again.";

	/**
	 * Used for the server-communication-error response code.
	 */
	static final String MESSAGE_SERVER_DOWN =
		"We're sorry, but our service to create your User ID is temporarily unavailable." +
		" We are actively working on getting the service back online. We appreciate your patience." +
		" Please try again later. If you need further assistance please contact our Customer Support Team.";

    static final String REGISTER_BUTTON_LABEL = "Create User ID and Password";

	/**
	 * Ids let RelativeLayout BELOW rules chain each view under the previous one, so every id here
	 * must stay distinct among the layout's children.
	 */
	static final int VIEW_ID_STATUS_MESSAGE = 109;
	static final int VIEW_ID_LABEL_USERNAME = 110;
	static final int VIEW_ID_LABEL_PASSWORD = 111;
	static final int VIEW_ID_LABEL_EMAIL = 112;
	static final int VIEW_ID_PREAMBLE = 113;
	static final int VIEW_ID_LEFT_HEADER = 114;
	static final int VIEW_ID_EDIT_USERNAME = 102;
	static final int VIEW_ID_EDIT_PASSWORD = 103;
	static final int VIEW_ID_EDIT_EMAIL = 104;
	static final int VIEW_ID_REGISTER_BUTTON = 105;

	/**
	 * Counts raw characters, spaces included: "abcd" is rejected, "abcde" passes.
	 */
	static final int MIN_USERNAME_LENGTH = 5;

	/**
	 * Shared by the worker thread and the completion handler. Each service call overwrites its
	 * response code, and the handler reads whatever code the last call left.
	 */
	SubscriptionServiceClient subscriptionClient;
	SubscriptionActivity.SubscriptionConfig subscriptionConfig;
	/**
	 * Written by the worker only when the fetch step runs; read on completion only when
	 * registerOnly is false.
	 */
	SubscriptionServiceClient.SubscriptionInfo subscription;

   	/**
   	 * Created for each request. Dismissed on success, when the error dialog is cancelled, or in
   	 * onDestroy.
   	 */
   	ProgressDialog progressDialog;
	Handler subscriptionHandler;
	boolean registerOnly;
	
	ScrollView scrollView;
	RelativeLayout relativeLayout;

	EditText editUsername;
	EditText editPassword;
	EditText editEmail;
	TextView preamble;
	TextView labelUsername;
	TextView labelPassword;
	TextView labelEmail;
	Button registerButton;
	TextView statusMessage;
	/**
	 * Becomes true once the email prompt is cancelled. Later submissions with an empty email then
	 * skip the prompt and go straight to the request.
	 */
	boolean emailConfirmed;

	/**
	 * The intent must carry both extras. The register-only flag is cast to Boolean and unboxed
	 * into a primitive, so that key has to hold a Boolean value.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);

		subscriptionClient = new SubscriptionServiceClient(this);

		subscriptionConfig = (SubscriptionActivity.SubscriptionConfig)
			getIntent().getExtras().get("extra.subscription.config");

		registerOnly = (Boolean) getIntent().getExtras().get("extra.register.only");

		// Created before the UI, so the handler exists before any button press can start a
		// request.
		createSubscriptionHandler();

		setContentView(createUi());
	}

	/**
	 * Built during onCreate on the main thread, so the Handler binds to the main looper. The
	 * worker's message is therefore handled where views and dialogs may be touched.
	 */
	void createSubscriptionHandler() {
   		subscriptionHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				// A screen destroyed meanwhile (rotated or closed) has no window for dialogs.
				if (!isDestroyed())
   					subscriptionRequestCompleted();
			}
   		};
	}

	/**
	 * Closes the wait dialog of a request still running, so its window does not outlive the screen.
	 */
	@Override protected void onDestroy() {
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Stacks the views top to bottom with BELOW rules: header, preamble, labelled user ID,
	 * password and email fields, button and status line. The layout is wrapped in a ScrollView so
	 * the form can scroll when it is taller than the screen.
	 */
	View createUi() {
		RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
   				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
   				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The local variable shadows the field, so the field is set explicitly.
        this.relativeLayout = relativeLayout;
        relativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

        // A resource id of 0 means no background image is configured and the step is skipped.
        if (subscriptionConfig.getScreenSplashResource() > 0) {
        	ImageView screenImage = new ImageView(this);
        	screenImage.setImageResource(subscriptionConfig.getScreenSplashResource());
        	screenImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        // With all four edges aligned to the parent, the image stretches over the whole
	        // layout. Being added first, it is drawn beneath every later view.
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        relativeLayout.addView(screenImage, layoutParams);
        }

   		// The preamble below is placed under VIEW_ID_LEFT_HEADER, the id handed to the header
   		// builder here.
   		LogoHeaderCreator logoHeaderCreator = new LogoHeaderCreator();
   		logoHeaderCreator.addHeader(this,
   						relativeLayout,
   						VIEW_ID_LEFT_HEADER,
    					subscriptionConfig.getLeftSplashResource(),
    					subscriptionConfig.getRightSplashResource());

   		preamble = new TextView(this);
        preamble.setId(VIEW_ID_PREAMBLE);
        preamble.setText(MESSAGE_PREAMBLE);
   		preamble.setGravity(Gravity.BOTTOM);
   		// A fresh params object for each child. The one used by the splash image still carries its
   		// four ALIGN_PARENT rules.
   		layoutParams = new RelativeLayout.LayoutParams(
   				android.view.ViewGroup.LayoutParams.FILL_PARENT,
   				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   		// Margins are in pixels: left, top, right, bottom.
   		layoutParams.setMargins(20, 10, 20, 0);
   		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
   		relativeLayout.addView(preamble, layoutParams);

   		labelUsername = new TextView(this);
        labelUsername.setText("User ID:");
        labelUsername.setId(VIEW_ID_LABEL_USERNAME);
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 20, 20, 0);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_PREAMBLE);
		relativeLayout.addView(labelUsername, layoutParams);

		editUsername = new EditText(this);
		editUsername.setId(VIEW_ID_EDIT_USERNAME);
		editUsername.setHint("Enter user id");
		// Clears the multi-line flag from the field's current input type so it stays on one line.
		// The email and password fields below repeat this.
		editUsername.setInputType(editUsername.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editUsername.setOnEditorActionListener(this);
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 20, 0);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_USERNAME);
		relativeLayout.addView(editUsername, layoutParams);

   		labelPassword = new TextView(this);
        labelPassword.setText("Password:");
        labelPassword.setId(VIEW_ID_LABEL_PASSWORD);
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 20, 0);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_USERNAME);
		relativeLayout.addView(labelPassword, layoutParams);

		editPassword = new EditText(this);
		editPassword.setId(VIEW_ID_EDIT_PASSWORD);
		editPassword.setHint("Enter password");
		editPassword.setInputType(editPassword.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editPassword.setOnEditorActionListener(this);
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 20, 0);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_PASSWORD);
		relativeLayout.addView(editPassword, layoutParams);

   		labelEmail = new TextView(this);
        labelEmail.setText("Email (optional):");
        labelEmail.setId(VIEW_ID_LABEL_EMAIL);
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 20, 0);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_PASSWORD);
		relativeLayout.addView(labelEmail, layoutParams);

		editEmail = new EditText(this);
		editEmail.setId(VIEW_ID_EDIT_EMAIL);
		editEmail.setHint("Enter optional email address");
		editEmail.setInputType(editEmail.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editEmail.setOnEditorActionListener(this);
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 20, 0);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_EMAIL);
		relativeLayout.addView(editEmail, layoutParams);

		// Converts 33 device-independent units to physical pixels for the button height.
		int buttonHeight = (int) (new DeviceUtil()).convertDeviceIndependentToPhysical(this, 33.0F);

		registerButton = new TorlenoBlueButton(this);
		registerButton.setText(REGISTER_BUTTON_LABEL);
		registerButton.setId(VIEW_ID_REGISTER_BUTTON);
  		// Clicks run on the main thread, so validation can write to the status line directly.
  		registerButton.setOnClickListener(new View.OnClickListener() {  
  			@Override public void onClick(View v) {                
  				registerAccount();
  			}  
  		});
		layoutParams = new RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			buttonHeight);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_EMAIL);
		relativeLayout.addView(registerButton, layoutParams);

		statusMessage = new TextView(this);
        statusMessage.setText("");
   		statusMessage.setGravity(Gravity.TOP);
        statusMessage.setId(VIEW_ID_STATUS_MESSAGE);
		layoutParams = new RelativeLayout.LayoutParams(
   				android.view.ViewGroup.LayoutParams.FILL_PARENT,
   				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   		layoutParams.setMargins(20, 10, 20, 20);
   		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_REGISTER_BUTTON);
   		relativeLayout.addView(statusMessage, layoutParams);

   		scrollView = new ScrollView(this);
   		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
   			android.view.ViewGroup.LayoutParams.FILL_PARENT,
   			android.view.ViewGroup.LayoutParams.FILL_PARENT);
   		// White background on both layers, so no theme colour shows around the form.
   		scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
   		scrollView.addView(relativeLayout, scrollParams);

   		return scrollView;
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
	}

	/**
	 * Returning false leaves keyboard actions to the default handling, so the keyboard never
	 * submits the form.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure. For example, "abc" shows
	 * MESSAGE_NO_USERNAME. "alice1" with an empty password shows MESSAGE_NO_PASSWORD.
	 * "alice1"/"pw" with an empty email opens the email prompt the first time. Cancelling that
	 * prompt calls back here with emailConfirmed set, and the request starts.
	 */
	void registerAccount() {
		String username = editUsername.getText().toString();
		String password = editPassword.getText().toString();
		if (username.length() < MIN_USERNAME_LENGTH) {
			statusMessage.setText(MESSAGE_NO_USERNAME);
			return;
		}
		if (password.equals("")) {
			statusMessage.setText(MESSAGE_NO_PASSWORD);
			return;
		}
		if (!emailConfirmed && editEmail.getText().toString().equals("")) {
			showEmailConfirmation();
			return;
		}
		// "#changeurl" as both user ID and password, 10 characters so it passes the length check,
		// opens the server URL chooser instead of registering. Both fields are then cleared. An
		// empty email still triggers the prompt first.
		if (username.equals("#changeurl") && username.equals(password)) {
			showChangeUrlDialog();
			editUsername.setText("");
			editPassword.setText("");
		}
		else {
			// The blocking dialog is shown before the thread starts, so no second request can be
			// launched while one runs.
			showRequestWaitDialog();
			backgroundRegisterAndActivate();
		}
	}

	/**
	 * Tapping an item switches the client's server URL at once, and OK only closes the dialog. The
	 * tapped index into mChooseUrl also indexes mUrl, so the two arrays must line up. Passing -1
	 * preselects no item.
	 */
	void showChangeUrlDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Url")
               .setCancelable(false)
               .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               })
               .setSingleChoiceItems(SubscriptionRestoreActivity.mChooseUrl, -1, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                        subscriptionClient.setServerUrl(SubscriptionRestoreActivity.mUrl[id]);
                   }
               });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}

	void showRequestWaitDialog() {
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Registering, please wait...");
        // Neither outside touches nor the back key close it; only the completion paths do.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
	}

	/**
	 * Runs the service calls off the main thread. In register-only mode it posts completion right
	 * after registering, whatever the code. Otherwise activation runs only if registration
	 * succeeded, and the fetch only if activation succeeded. The response code then reflects the
	 * last step that ran, and the posted message carries no data.
	 */
	void backgroundRegisterAndActivate() {
		(new Thread(new Runnable() {
			@Override public void run() {
				Log.i(getClass().getSimpleName(), "registering");
		        subscriptionClient.registerAccount(
		        		editUsername.getText().toString(),
		        		editPassword.getText().toString(),
		        		editEmail.getText().toString(),
		        		subscriptionConfig.getAppName());
		        if (registerOnly) {
		        	Log.i(getClass().getSimpleName(), "register only");
	        		Message message = Message.obtain();
	        		subscriptionHandler.sendMessage(message);
	        		return;
		        }
		        if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SUCCESS) {
		        	Log.i(getClass().getSimpleName(), "activating");
		        	// Today's date at local midnight for hours, minutes and seconds. Milliseconds
		        	// are not cleared, so 14:37:12.345 becomes 00:00:00.345.
		        	Calendar purchaseDate = Calendar.getInstance();
		        	purchaseDate.set(Calendar.HOUR_OF_DAY, 0);
		        	purchaseDate.set(Calendar.MINUTE, 0);
		        	purchaseDate.set(Calendar.SECOND, 0);
		        	subscriptionClient.activateSubscription(
		        			editUsername.getText().toString(),
		        			editPassword.getText().toString(),
		        			subscriptionConfig.getAppName(),
		        			purchaseDate.getTime());
		        }
		        if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SUCCESS) {
		        	Log.i(getClass().getSimpleName(), "fetch active");
		        	subscription = subscriptionClient.fetchActiveSubscription(
		        			editUsername.getText().toString(),
		        			editPassword.getText().toString(),
		        			subscriptionConfig.getAppName());
		        }
	        	Log.i(getClass().getSimpleName(), "done");
        		Message message = Message.obtain();
        		subscriptionHandler.sendMessage(message);
			}
		})).start();
	}

	/**
	 * Calls newInstance on the config's DAO factory and casts the result to SubscriptionDao. The
	 * context is set before the DAO is returned, and the two reflective checked exceptions are
	 * rethrown unchecked so callers need no handling.
	 */
	SubscriptionDao newDao() {
		try {
			SubscriptionDao dao = (SubscriptionDao) subscriptionConfig.getDaoFactory().newInstance();
			dao.setContext(this);
			return dao;
		}
		catch (InstantiationException e) {
			throw new RuntimeException("factory error", e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("factory error", e);
		}
	}

	/**
	 * Runs on the main thread after the worker's message. Any non-success code leaves the form in
	 * place and shows the error dialog. On success it stores the typed credentials with a start
	 * date of now, then dismisses the wait dialog and finishes with RESULT_OK.
	 */
	void subscriptionRequestCompleted() {
        if (subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS) {
        	showSubscriptionError();
        	return;
        }
        SubscriptionDao dao = newDao();
		SubscriptionDetails details = new SubscriptionDetails();
		details.setUsername(editUsername.getText().toString());
		details.setPassword(editPassword.getText().toString());
		details.setStartDate(Calendar.getInstance().getTime());
		// This path makes no fetch, so the end date equals the start date. The other path takes
		// the expiration from the fetched subscription.
		if (registerOnly)
			details.setEndDate(Calendar.getInstance().getTime());
		else
			details.setEndDate(subscription.getExpiration());
		dao.persistSubscription(details);
		progressDialog.dismiss();
		Log.i(getClass().getSimpleName(), "finished registering");
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * "No", and the back key since the dialog stays cancelable, cancel the dialog and trigger
	 * onCancel. That sets the flag and resubmits. "Yes" merely dismisses without cancelling, so
	 * the flag stays false and the user can type an email.
	 */
	void showEmailConfirmation() {
		AlertDialog alertDialog = (new AlertDialog.Builder(SubscriptionRegisterActivity.this))
			.setMessage(MESSAGE_EMAIL_CONFIRM)
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
		   		@Override public void onClick(DialogInterface dialog, int which) {
		   			dialog.cancel();
		   		}
		   	})
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   		@Override public void onClick(DialogInterface dialog, int which) {
		   		}
		   	})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					logi("email confirm dialog cancelled");
					emailConfirmed = true;
					registerAccount();
				}
			})
			.create();
		// Outside touches must not cancel it, or they would count as declining the email.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Starts from the service's own message. Wrong credentials and existing account map to
	 * MESSAGE_USER_EXISTS. A communication error maps to MESSAGE_SERVER_DOWN.
	 * Service-not-available keeps the service message. The wait dialog stays up until this dialog
	 * is cancelled.
	 */
	void showSubscriptionError() {
		String message = subscriptionClient.getResponseCodeMessage();
        if(subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_WRONG_CREDENTIALS
        	|| subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_ACCOUNT_ALREADY_EXISTS) {
			message = MESSAGE_USER_EXISTS;
        }
        else if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_COMMUNICATION_ERROR) {
     		message = MESSAGE_SERVER_DOWN;
        }
        else if(subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_SERVICE_NOT_AVAILABLE)
        	message = subscriptionClient.getResponseCodeMessage();
		AlertDialog errorDialog = (new AlertDialog.Builder(SubscriptionRegisterActivity.this))
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   		@Override public void onClick(DialogInterface dialog, int which) {
			   			// Cancel rather than dismiss, so onCancel runs and closes the wait dialog
			   			// behind it.
			   			dialog.cancel();
			   		}
			   	})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						logi("subscription error dialog cancelled");
						progressDialog.dismiss();
					}
				})
				.create();
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.show();
	}

	/**
	 * Logs under the fixed class-name tag.
	 */
	static void logi(String message) {
		Log.i(LOGTAG, message);
	}

}
