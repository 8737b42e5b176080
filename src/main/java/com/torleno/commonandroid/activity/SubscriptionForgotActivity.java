package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

/**
 * This class provides the user-interface for the "Forgot username/password" screen.
 */
public class SubscriptionForgotActivity extends Activity implements TextView.OnEditorActionListener
{
	// ------
	// These are constants relating to our configuration of the UI for this screen
	// ------
	static final int VIEW_ID_EDIT_USERNAME  = 102;
	static final int VIEW_ID_EDIT_EMAIL  = 104;
	static final int VIEW_ID_RESET_BUTTON = 107;
	static final int VIEW_ID_STATUS_MESSAGE = 109;
	static final int VIEW_ID_LABEL_USERNAME = 110;
	static final int VIEW_ID_LABEL_EMAIL = 112;
	static final int VIEW_ID_LEFT_HEADER = 113;
	static final int VIEW_ID_PREAMBLE = 114;
	static final int VIEW_ID_SUPPORT_BUTTON = 115;
	
	// ------
	// These are constants relating to the user interface design
	// ------
	final static int OFFSET_FROM_CENTER = 100;

	//------
	// "Handlers" exist to process messages that we send ourselves via the Android OS.
	// Here it delivers the completion of the background reset request to the UI thread.
	// ------
	Handler subscriptionHandler;

	//------
	// This is the dialog that the user sees while we're waiting for the Subscription Service
	// to issue a new password
	// ------
	ProgressDialog progressDialog;

	// ------
	// These are little snippets of text we give to the user
	// ------
	final static String MESSAGE_PREAMBLE =
			"Please provide your unique User ID and/or email address, and we will email you a new password.";
	final static String MESSAGE_SUCCESS = "Thank you. Your user ID and password have been sent to the email address you provided.";
	static final String MESSAGE_FORGOT_REQUIRED = "You must provide either a username or email address." +
			"  If you cannot remember your username and did not provide an email address when creating the account then you will need to contact customer support.";
	final static String MESSAGE_MAIL_ERROR = "We're sorry. We were able to locate your unique user ID but there was an error sending the email with your new password. " +
			" This may be because the email address you provided at the time you created your unique user ID and password was either empty or invalid. " +
			" If so, you will need to create a new unique user ID and password. " +
			" Please consider providing a valid email address so that our Customer Support Team can assist you in the event you forget your password. " +
			" Otherwise, please try again later.";
	static final String MESSAGE_NOT_FOUND = "We're sorry, but the User ID and/or email you provided cannot be found. Please click Visit Support.";

	// ------
	// These are labels (e.g. "Email") displayed for the UI elements in our screen
	// ------
	TextView preamble;
	TextView labelUsername;
	TextView labelEmail;
	TextView statusMessage;

	// ------
	// These are the input text fields for our screen
	// ------
	EditText editUsername;
	EditText editEmail;

	// ------
	// Reset password or visit support
	// ------
	Button   resetButton;
	Button   supportButton;

	// ------
	// We use these UI elements to create the screen layout
	// ------
	RelativeLayout relativeLayout;
	ScrollView scrollView;

	// ------
	// These objects handle network communications
	// ------
	SubscriptionServiceClient subscriptionClient;

	// ------
	// This has all the configuration data we need (e.g. background images, support url)
	// ------
	SubscriptionActivity.SubscriptionConfig subscriptionConfig;

	// ------
	// The default logging tag for this class
	// ------
	final static String LOGTAG = SubscriptionForgotActivity.class.getSimpleName();
	
	/**
	 * Create a new Subscription Forgot Activity object.  
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Log.i(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        // ------
        // Here we create the object we'll use to communicate with the subscription webservice.  We also extract our
        // configuration information and save it, too.
        // ------
        subscriptionClient = new SubscriptionServiceClient(this);
        // The launching intent must carry extras with "extra.subscription.config". Without extras,
        // getExtras() returns null and this line throws. Without the key, the config is null and
        // createUi fails on its first getter.
        subscriptionConfig = (SubscriptionActivity.SubscriptionConfig) this.getIntent().getExtras().get("extra.subscription.config");

        // ------
        // Create a handler for when the reset request has finished
        // ------
        createSubscriptionHandler();
        
        // ------
        // Create our user-interface and put it on-screen
        // ------
        View ui = createUi();
        this.setContentView(ui); 
    }

	/**
	 * Create a message handler that gets called when a long-call or network call has finished.
	 */
	void createSubscriptionHandler()
	{
		// The handler is created on the UI thread in onCreate, so handleMessage runs on the UI
		// thread. Every message, whatever its content, is treated as "reset finished".
		subscriptionHandler = new Handler() {
			public void handleMessage(Message msg) {
				// A screen destroyed meanwhile (rotated or closed) has no window for dialogs.
				if (!isDestroyed())
					subscriptionRequestCompleted();
			}
		};		
	}

	/**
	 * Closes the wait dialog of a request still running, so its window does not outlive the screen.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		super.onDestroy();
	}
    
	/**
	 * This method creates the user-interface for the "forgot user name/password" screen.
	 * 
	 */
    View createUi()
    {
    	// ------
    	// Create the outer-most view (main content view)
    	// ------
    	RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, 
    			RelativeLayout.LayoutParams.WRAP_CONTENT);
    	
    	this.relativeLayout = new RelativeLayout(this);
    	this.relativeLayout.setBackgroundColor(Color.argb(0xFF, 0xff, 0xff, 0xff));

    	// ------
    	// Create the background image in the back
    	// ------
    	ImageView imageView = new ImageView(this);
    	imageView.setImageResource(subscriptionConfig.getScreenSplashResource());
    	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The background image is pinned to all four parent edges so it stretches with the layout
        // behind the other views.
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	this.relativeLayout.addView(imageView, relativeLayoutParams);

    	// ------
    	// Create the logo banner at the top of the view
    	// ------
		LogoHeaderCreator headerCreator = new LogoHeaderCreator();
		// The header is given VIEW_ID_LEFT_HEADER. The preamble is placed below that ID, so the
		// header must be added under it.
		headerCreator.addHeader(this, this.relativeLayout, VIEW_ID_LEFT_HEADER, subscriptionConfig.getLeftSplashResource(), subscriptionConfig.getRightSplashResource());
        
    	// ------
    	// Create the UI labels and data entry fields
    	// ------
    	this.preamble = new TextView(this);
    	// The ID is set so the User ID label can be placed BELOW the preamble.
    	this.preamble.setId(VIEW_ID_PREAMBLE);
    	this.preamble.setText(MESSAGE_PREAMBLE);
    	this.preamble.setGravity(Gravity.BOTTOM);
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, 
                        RelativeLayout.LayoutParams.WRAP_CONTENT);        
        // setMargins takes raw pixels. Unlike the button height, these margins are not scaled for
        // screen density.
        relativeLayoutParams.setMargins(20,  0, 20, 0);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
    	this.relativeLayout.addView(this.preamble, relativeLayoutParams);

        
    	// ------
    	// Create the UI labels and data entry fields
    	// ------
    	this.labelUsername = new TextView(this);
    	this.labelUsername.setText("User ID:");
    	this.labelUsername.setGravity(Gravity.CENTER);
    	this.labelUsername.setId(VIEW_ID_LABEL_USERNAME);
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);        
        relativeLayoutParams.setMargins(20,  20, 20, 0);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_PREAMBLE);
        this.relativeLayout.addView(this.labelUsername, relativeLayoutParams);
                
    	// ------
    	// Create the UI labels and data entry fields
    	// ------
    	this.editUsername = new EditText(this);
    	this.editUsername.setId(VIEW_ID_EDIT_USERNAME);
    	this.editUsername.setHint("Enter user id");
		// Clearing the multi-line flag keeps the field to one line, so Enter is not inserted as a
		// newline.
		this.editUsername.setInputType(this.editUsername.getInputType() 
				& ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	this.editUsername.setOnEditorActionListener(this); // register as the keyboard key-press handler.
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);        
        relativeLayoutParams.setMargins(20,  0, 20, 0);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_USERNAME);
    	this.relativeLayout.addView(this.editUsername, relativeLayoutParams);

    	// ------
    	// Create the UI labels and data entry fields
    	// ------
    	this.labelEmail = new TextView(this);
    	this.labelEmail.setText("Email:");
    	this.labelEmail.setGravity(Gravity.CENTER);
    	this.labelEmail.setId(VIEW_ID_LABEL_EMAIL);
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);        
        relativeLayoutParams.setMargins(20,  0, 20, 0);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_USERNAME);
    	this.relativeLayout.addView(this.labelEmail, relativeLayoutParams);
    	
    	// ------
    	// Create the UI labels and data entry fields
    	// ------
    	this.editEmail = new EditText(this);
    	this.editEmail.setId(VIEW_ID_EDIT_EMAIL);
    	this.editEmail.setHint("Enter email address");
		this.editEmail.setInputType(this.editEmail.getInputType()
				& ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	this.editEmail.setOnEditorActionListener(this); // register as the keyboard key-press handler.
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);        
        relativeLayoutParams.setMargins(20,  0, 20, 0);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_EMAIL);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	this.relativeLayout.addView(this.editEmail, relativeLayoutParams);
        
    	// ------
    	// Create the button we'll use to request a new password
    	// ------
    	DeviceUtil du = new DeviceUtil();
    	// The button height is 33 device-independent units converted to this device's pixels. Both
    	// buttons share it.
    	int buttonHeightPixels = (int) du.convertDeviceIndependentToPhysical(this, 33.0F);
    	
    	this.resetButton = new TorlenoBlueButton(this);
    	this.resetButton.setText("Continue");
    	this.resetButton.setId(VIEW_ID_RESET_BUTTON);
    	this.resetButton.setOnClickListener(new View.OnClickListener() {
    		 
            public void onClick(View view) 
            {
                resetPassword();
            }
    	});
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                buttonHeightPixels);
        relativeLayoutParams.setMargins(0,  20, 0,  0);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_EMAIL);
    	this.relativeLayout.addView(this.resetButton, relativeLayoutParams); 

    	// ------
    	// Create the button to go to the support-page
    	// ------
    	this.supportButton = new TorlenoBlueButton(this);
    	this.supportButton.setText("Visit Support");
    	this.supportButton.setId(VIEW_ID_SUPPORT_BUTTON);
    	this.supportButton.setOnClickListener(new View.OnClickListener() {
    		 
            public void onClick(View view) 
            {
            	showSupportPage();
            }
    	});
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                buttonHeightPixels);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_RESET_BUTTON);
        relativeLayoutParams.setMargins(0,  20, 0,  0);
    	this.relativeLayout.addView(this.supportButton, relativeLayoutParams); 
    	
    	// ------
    	// Create the view where we'll list errors
    	// ------
    	this.statusMessage = new TextView(this);  // the view where future errors get displayed
    	this.statusMessage.setText("");
    	this.statusMessage.setGravity(Gravity.TOP);
    	this.statusMessage.setId(VIEW_ID_STATUS_MESSAGE);
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, // width
                RelativeLayout.LayoutParams.WRAP_CONTENT); // height
        relativeLayoutParams.setMargins(20,  0, 20, 20);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SUPPORT_BUTTON);
        // Anchoring below the support button and also to the parent bottom stretches the status
        // area over whatever space is left under the buttons.
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	this.relativeLayout.addView(this.statusMessage, relativeLayoutParams);
        
    	// ------
    	// Make the screen scroll-able so that on smaller screens we can always access the entire screen
    	// ------
        FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,              
                FrameLayout.LayoutParams.FILL_PARENT); 
        this.scrollView = new ScrollView(this);
        this.scrollView.setBackgroundColor(Color.argb(0xFF, 0xff, 0xff, 0xff));
        // A ScrollView takes a single child, so the whole form lives inside the one
        // RelativeLayout.
        this.scrollView.addView(this.relativeLayout, scrollLayoutParams);

        // ------
        // We're done.  Return our ui object
        // ------
        return this.scrollView;
    }

    /**
     * This method executes in the foreground to validate the user input, then shows
     * a progress dialog while the real work is done in a background thread.
     */
    void resetPassword()
    {
    	// ------
    	// First, validate all of the input from the user
    	// ------    
    	if (this.editUsername.getText().toString().equals("") && this.editEmail.getText().toString().equals(""))
    	{
    		// A request is blocked only when both fields are exactly empty. Either field alone is
    		// enough, and whitespace counts as input.
    		this.statusMessage.setText(MESSAGE_FORGOT_REQUIRED);
    	}
    	else
    	{
	        
	    	// ------
	    	// Show a progress dialog
	    	// ------
	    	this.showRequestWaitDialog();
	    	
	    	// ------
	    	// This starts a new thread in the background.  This is necessary to prevent
	    	// locking and hanging the main (UI) thread while we're calling the web-service.
	    	// ------
	    	this.backgroundResetPassword();
    	}
    }

    /**
     * This method shows the progress dialog indicating to the user that we're waiting
     * for the Subscription Service to issue them a new password
     */
	void showRequestWaitDialog() 
	{
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Generating new password.  Please wait...");
        // The dialog cannot be dismissed by touch or the back key. This stops a second Continue
        // tap from starting another request while one is running. Only
        // subscriptionRequestCompleted dismisses it.
        this.progressDialog.setCanceledOnTouchOutside(false); 
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();	
	}

	/**
	 * This method starts a background thread that requests a new password.
	 * 
	 * A "finish" message is delivered to our activity when the request has returned.
	 */
	void backgroundResetPassword()
	{
        // Each call starts a new thread. The blocking web-service call runs off the UI thread.
        new Thread(new Runnable() {
            public void run()
            {
		    	// Inside the Runnable, this.getClass() is the anonymous class, so these log lines
		    	// use a different tag than LOGTAG.
		    	Log.i(this.getClass().getSimpleName(), "reset");
                // This call blocks until the service answers. The response code and message stay
                // on subscriptionClient and are read later on the UI thread.
                subscriptionClient.resetPassword(
		    			SubscriptionForgotActivity.this.editUsername.getText().toString(), 
		    			SubscriptionForgotActivity.this.editEmail.getText().toString(),
		    			SubscriptionForgotActivity.this.subscriptionConfig.getAppName());
		    	Log.i(this.getClass().getSimpleName(), "done");

		    	// ------
           	 	// Send a message to the foreground thread saying the reset request is done.
           	 	// ------
           	 	Message  m = Message.obtain();
           	 	// The message carries no data. subscriptionRequestCompleted reads the outcome from
           	 	// subscriptionClient: a response code of 0 is success, and any other code shows
           	 	// the error dialog.
           	 	subscriptionHandler.sendMessage(m);
            }
        }).start();		
	}

	
	/**
	 * This method is called after the Subscription webservice request has completed.
	 * 
	 * We get here via the subscription-handler messaging sent from the background thread
	 * after the reset call has completed.
	 */
	void subscriptionRequestCompleted()
	{ 
		// ------
		// Remove the progress dialog that lets the user know we're waiting for the Subscription Service
		// ------
		this.progressDialog.dismiss();

		// ------
		// Check for an error condition
		// ------
		if (this.subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS)
			this.showSubscriptionError();
		else
			showResetSuccess();
	}
	
	void showSupportPage()
	{
		// If no installed app handles ACTION_VIEW for this URL, startActivity throws
		// ActivityNotFoundException.
		Intent supportIntent = new Intent(Intent.ACTION_VIEW, 
			    Uri.parse(this.subscriptionConfig.getSupportUrl()));
		startActivity(supportIntent);
	}
	
	/**
	 * Display an "OK" dialog (so the user knows what happened.)
	 * 
	 * If the user cancels the dialog then we'll end this activity and return
	 * to the parent.
	 */
	void showResetSuccess()
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(MESSAGE_SUCCESS)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

             public void onClick(DialogInterface dialog, int id) 
             {
    		    	// cancel() is used rather than dismiss() so the OnCancelListener runs and the
    		    	// activity finishes. The back key takes the same path.
    		    	dialog.cancel();
             }
   		})
   		.setOnCancelListener (new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
            	logi("reset dialog cancelled");
                progressDialog.dismiss();
        		// RESULT_OK is set only on success. The error path finishes without a result, so
        		// the parent sees the default RESULT_CANCELED.
        		setResult(Activity.RESULT_OK); // this tells the parent activity "something happened"
                finish();
            }
		})
        .create();
   		
		// Touching outside does not close the dialog. The activity ends only through OK or back.
		dialog.setCanceledOnTouchOutside(false);
   		dialog.show();
	}
	
	/**
	 * Display a dialog with the error message (so the user knows what happened.)
	 * 
	 * If the user cancels the dialog then we'll end this activity and return
	 * to the parent.
	 */
	void showSubscriptionError()
	{
		// This is the client's message, used for any code not handled below. Code 5 gets the
		// not-found text and code 6 gets the mail-error text. Code 18 keeps the client's message,
		// the same as the default.
		String message = this.subscriptionClient.getResponseCodeMessage();

		if (this.subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_WRONG_CREDENTIALS)
			message = MESSAGE_NOT_FOUND;
		else if (this.subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_MAIL_TRANSPORT_ERROR)
			message = MESSAGE_MAIL_ERROR;
		else if (this.subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_SERVICE_NOT_AVAILABLE)
			message = this.subscriptionClient.getResponseCodeMessage();
		
		AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

             public void onClick(DialogInterface dialog, int id) 
             {
    		    	dialog.cancel();
             }
   		})
   		.setOnCancelListener (new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
            	logi("subscription error dialog cancelled");
                // Both error and success paths finish the activity once the dialog is cancelled,
                // except not-found, whose message sends the user to this screen's Visit Support
                // button.
                progressDialog.dismiss();
                if (subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_WRONG_CREDENTIALS)
                	finish();
            }
		})
        .create();
   		
		dialog.setCanceledOnTouchOutside(false);
   		dialog.show();
	}

	
	/**
	 * Keyboard actions on our data entry fields are not handled here; the default
	 * behaviour applies.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
	{
		// Returning false leaves the key unhandled, so the system performs the field's default
		// editor action.
		return false;
	}

	
	// ---------------------------------------------------------------------------------------------------
	// Small Utilities
	// -------
	static void logi(final String message)
	{
		Log.i(LOGTAG, message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
}
