/*
 * Shows a screen where a user enters an existing User ID and password, checks them against a
 * subscription service on a worker thread, and on success stores the subscription locally and
 * finishes with RESULT_OK. The caller passes a SubscriptionActivity.SubscriptionConfig in the
 * intent extras, which supplies the images, app name, support link and the DAO class used for
 * storage. The validate button runs validateAccount, which either reports an empty field, opens a
 * server chooser, or shows a wait dialog and starts backgroundValidate. The worker fills the
 * shared subscription field and the client's response code, then posts an empty message whose
 * handler calls subscriptionRequestCompleted on the main thread to store the result or report an
 * error.
 */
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

import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.util.Calendar;

public class SubscriptionRestoreActivity extends Activity implements TextView.OnEditorActionListener {
    /**
     * Request code passed to startActivityForResult when the forgot-password screen is opened.
     */
    static final int FORGOT_REQUEST = 2000;
    static final int OFFSET_FROM_CENTER = 100;
    static final int VIEW_ID_ABOVE_CENTER = 98;
    /**
     * View ids give the RelativeLayout rules a target; each BELOW rule in createUi refers to one
     * of these, so they must stay distinct within the layout.
     */
    static final int VIEW_ID_EDIT_USERNAME = 102;
    static final int VIEW_ID_EDIT_PASSWORD = 103;
    static final int VIEW_ID_VALIDATE_BUTTON = 106;
    static final int VIEW_ID_FORGOT_BUTTON = 107;
    static final int VIEW_ID_STATUS_MESSAGE = 109;
    static final int VIEW_ID_LABEL_USERNAME = 110;
    static final int VIEW_ID_LABEL_PASSWORD = 111;
    static final int VIEW_ID_PREAMBLE = 112;
    static final int VIEW_ID_SUPPORT_BUTTON = 113;
    static final int VIEW_ID_LEFT_HEADER = 114;
    static final String MESSAGE_NO_USERNAME = "Please enter your unique User ID to continue.";
    static final String MESSAGE_NO_PASSWORD = "Please provide your password to continue.";
    static final String MESSAGE_USER_WRONG = "We're sorry, but the User ID or password you entered was incorrect. Please enter the password you created or click on Forgot Password.";
    static final String MESSAGE_SERVER_DOWN = "We're sorry, but our service to restore your User ID is temporarily unavailable. We are actively working on getting the service back online. We appreciate your patience. Please try again later. If you need further assistance please contact our Customer Support Team.";
    static final String MESSAGE_PREAMBLE = "If you have already created a unique personal User ID and password, you can use the restore process to load this app on multiple devices, and to restore this app in the event that it is inadvertently deleted from this or any authorized device. Click 'Restore User ID and Password' to continue.";
    static final String VALIDATE_BUTTON_LABEL = "Restore User ID and Password";
    static final String PROD_SERVER_URL = "https://subscriptions.example/service";
    static final String SANDBOX_SERVER_URL = "https://subscriptions.example/service";
    /**
     * Parallel to mChooseUrl: the index the user picks in the chooser dialog is used directly as
     * an index here, so both arrays must keep the same length and order.
     */
    static final String[] mUrl = {PROD_SERVER_URL, SANDBOX_SERVER_URL};
    static final String[] mChooseUrl = {"prod url", "sandbox url"};
    /**
     * Holds the server URL and the response code and message of the last request, which
     * subscriptionRequestCompleted and showSubscriptionError read after the worker finishes.
     */
    SubscriptionServiceClient subscriptionClient;
    ProgressDialog progressDialog;
    Handler subscriptionHandler;
    RelativeLayout relativeLayout;
    TextView preamble;
    TextView labelPassword;
    EditText editPassword;
    TextView labelUsername;
    EditText editUsername;
    Button validateButton;
    TextView statusMessage;
    ScrollView scrollView;
    Button forgotButton;
    Button supportButton;
    SubscriptionActivity.SubscriptionConfig subscriptionConfig;
    /**
     * Written by the worker thread in backgroundValidate and read on the main thread only after
     * the completion message arrives, and only when the response code is success.
     */
    SubscriptionServiceClient.SubscriptionInfo subscription;
    static final String LOGTAG = "SubscriptionRestoreActivity";

    protected void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        this.subscriptionClient = new SubscriptionServiceClient(this);
        // The config must be in the launching intent under this key; if the intent has no extras
        // at all, getExtras returns null and this line throws. The same key is used when the
        // forgot-password screen is launched.
        this.subscriptionConfig = (SubscriptionActivity.SubscriptionConfig)this.getIntent().getExtras().get("extra.subscription.config");
        // The handler must exist before any request can start, and createUi needs
        // subscriptionConfig, so both are set before the content view is built.
        this.createSubscriptionHandler();
        this.setContentView(this.createUi());
    }

    /**
     * Handler's no-argument constructor binds to the looper of the calling thread; since this runs
     * from onCreate, handleMessage and therefore subscriptionRequestCompleted run on the main
     * thread, where the dialogs and views may be touched.
     */
    void createSubscriptionHandler() {
        this.subscriptionHandler = new Handler() {
            public void handleMessage(Message msg) {
                // A screen destroyed meanwhile (rotated or closed) has no window for dialogs.
                if(!SubscriptionRestoreActivity.this.isDestroyed()) {
                    SubscriptionRestoreActivity.this.subscriptionRequestCompleted();
                }
            }
        };
    }

    /**
     * Closes the wait dialog of a request still running, so its window does not outlive the screen.
     */
    protected void onDestroy() {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds the whole screen in code as one vertical chain of BELOW rules: header, preamble, User
     * ID label and field, password label and field, then the validate, forgot and support buttons,
     * then the status text. The chain is wrapped in a ScrollView so it can scroll on short
     * screens. Inserting a view means pointing the next view's BELOW rule at the new id.
     */
    View createUi() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.relativeLayout = relativeLayout;
        this.relativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
        // A resource id of 0 means no backdrop; any positive id is drawn as an image stretched to
        // all four parent edges behind the other views.
        if (this.subscriptionConfig.getScreenSplashResource() > 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(this.subscriptionConfig.getScreenSplashResource());
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(logoView, relativeLayoutParams);
        }

        (new LogoHeaderCreator()).addHeader(this, relativeLayout, VIEW_ID_LEFT_HEADER, this.subscriptionConfig.getLeftSplashResource(), this.subscriptionConfig.getRightSplashResource());
        this.preamble = new TextView(this);
        this.preamble.setId(VIEW_ID_PREAMBLE);
        this.preamble.setText(MESSAGE_PREAMBLE);
        this.preamble.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams preambleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        preambleParams.setMargins(20, 0, 20, 0);
        preambleParams.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        relativeLayout.addView(this.preamble, preambleParams);
        this.labelUsername = new TextView(this);
        this.labelUsername.setText("User ID:");
        this.labelUsername.setGravity(Gravity.CENTER);
        this.labelUsername.setId(VIEW_ID_LABEL_USERNAME);
        RelativeLayout.LayoutParams usernameLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        usernameLabelParams.setMargins(20, 20, 20, 0);
        usernameLabelParams.addRule(RelativeLayout.BELOW, VIEW_ID_PREAMBLE);
        relativeLayout.addView(this.labelUsername, usernameLabelParams);
        this.editUsername = new EditText(this);
        this.editUsername.setId(VIEW_ID_EDIT_USERNAME);
        this.editUsername.setHint("Enter user id");
        // Clears only the multi-line flag from the field's default input type, so the User ID
        // stays on a single line while its other input flags are kept.
        this.editUsername.setInputType(this.editUsername.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        this.editUsername.setOnEditorActionListener(this);
        RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        usernameParams.setMargins(20, 0, 20, 0);
        usernameParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_USERNAME);
        relativeLayout.addView(this.editUsername, usernameParams);
        this.labelPassword = new TextView(this);
        this.labelPassword.setText("Password:");
        this.labelPassword.setGravity(Gravity.CENTER);
        this.labelPassword.setId(VIEW_ID_LABEL_PASSWORD);
        RelativeLayout.LayoutParams passwordLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        passwordLabelParams.setMargins(20, 0, 20, 0);
        passwordLabelParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_USERNAME);
        relativeLayout.addView(this.labelPassword, passwordLabelParams);
        this.editPassword = new EditText(this);
        this.editPassword.setId(VIEW_ID_EDIT_PASSWORD);
        this.editPassword.setHint("Enter password");
        // The password variation makes the field mask the typed characters.
        this.editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.editPassword.setOnEditorActionListener(this);
        RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        passwordParams.setMargins(20, 0, 20, 0);

        passwordParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_PASSWORD);
        relativeLayout.addView(this.editPassword, passwordParams);
        DeviceUtil du = new DeviceUtil();
        // 33.0 is passed through DeviceUtil's conversion once and shared, so the validate, forgot
        // and support buttons all get the same height.
        int buttonHeight = (int)du.convertDeviceIndependentToPhysical(this, 33.0F);
        this.validateButton = new TorlenoBlueButton(this);
        this.validateButton.setText(VALIDATE_BUTTON_LABEL);
        this.validateButton.setId(VIEW_ID_VALIDATE_BUTTON);
        this.validateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubscriptionRestoreActivity.this.validateAccount();
            }
        });
        RelativeLayout.LayoutParams validateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        validateParams.setMargins(0, 20, 0, 0);
        validateParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_PASSWORD);
        validateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(this.validateButton, validateParams);
        this.forgotButton = new TorlenoBlueButton(this);
        this.forgotButton.setText("Forgot Password?  Click here");
        this.forgotButton.setId(VIEW_ID_FORGOT_BUTTON);
        this.forgotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubscriptionRestoreActivity.this.showForgotAccount();
            }
        });
        RelativeLayout.LayoutParams forgotButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        forgotButtonParams.setMargins(0, 15, 0, 0);
        forgotButtonParams.addRule(RelativeLayout.BELOW, VIEW_ID_VALIDATE_BUTTON);
        forgotButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(this.forgotButton, forgotButtonParams);
        this.supportButton = new TorlenoBlueButton(this);
        this.supportButton.setText("Visit Support");
        this.supportButton.setId(VIEW_ID_SUPPORT_BUTTON);
        this.supportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubscriptionRestoreActivity.this.showSupportPage();
            }
        });
        RelativeLayout.LayoutParams supportButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        supportButtonParams.setMargins(0, 15, 0, 0);
        supportButtonParams.addRule(RelativeLayout.BELOW, VIEW_ID_FORGOT_BUTTON);
        supportButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(this.supportButton, supportButtonParams);
        
        // Starts empty; validateAccount writes the empty-field messages here, while service errors
        // go to a dialog instead.
        this.statusMessage = new TextView(this);
        this.statusMessage.setText("");
        this.statusMessage.setGravity(Gravity.TOP);
        this.statusMessage.setId(VIEW_ID_STATUS_MESSAGE);
        RelativeLayout.LayoutParams statusMessageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusMessageParams.setMargins(20, 10, 20, 20);
        statusMessageParams.addRule(RelativeLayout.BELOW, VIEW_ID_SUPPORT_BUTTON);
        relativeLayout.addView(this.statusMessage, statusMessageParams);
        this.scrollView = new ScrollView(this);
        FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        this.scrollView.addView(relativeLayout, scrollViewParams);
        return this.scrollView;
    }

    /**
     * Checks run in order, so with both fields empty only the User ID message appears. Example:
     * User ID "#changeurl" and password "#changeurl" open the server chooser and clear both fields
     * without sending anything. Any other pair of non-empty values shows the wait dialog first and
     * then starts the request.
     */
    void validateAccount() {
        String username = this.editUsername.getText().toString();
        String password = this.editPassword.getText().toString();
        if(username.equals("")) {
            this.statusMessage.setText(MESSAGE_NO_USERNAME);
        } else if(password.equals("")) {
            this.statusMessage.setText(MESSAGE_NO_PASSWORD);
        } else if(username.equals("#changeurl") && username.equals(password)) {
            showChangeUrlDialog();
            this.editUsername.setText("");
            this.editPassword.setText("");
        } else {
            this.showRequestWaitDialog();
            this.backgroundValidate();
        }

    }

    /**
     * The dialog starts with no item checked (index -1); tapping an item sets the client's server
     * URL at once, and OK only closes the dialog. It cannot be dismissed with the back key.
     */
    void showChangeUrlDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Url").setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setSingleChoiceItems(mChooseUrl, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SubscriptionRestoreActivity.this.subscriptionClient.setServerUrl(SubscriptionRestoreActivity.mUrl[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The wait dialog cannot be cancelled by touch or back, so it stays up until
     * subscriptionRequestCompleted dismisses it on success or the error dialog's cancel listener
     * dismisses it.
     */
    void showRequestWaitDialog() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Validating, please wait...");
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Runs the blocking service call off the main thread. The result reaches the main thread only
     * through the subscription field, the client's stored response code, and the message posted to
     * subscriptionHandler.
     */
    void backgroundValidate() {
        new Thread(new Runnable() {
            public void run() {
                Log.i(this.getClass().getSimpleName(), "fetch active");
                // The field texts are read again here; the modal wait dialog keeps the user from
                // editing them, so they match what validateAccount checked.
                SubscriptionRestoreActivity.this.subscription = SubscriptionRestoreActivity.this.subscriptionClient.fetchActiveSubscription(SubscriptionRestoreActivity.this.editUsername.getText().toString(), SubscriptionRestoreActivity.this.editPassword.getText().toString(), SubscriptionRestoreActivity.this.subscriptionConfig.getAppName());
                Log.i(this.getClass().getSimpleName(), "done");
                Message msg = Message.obtain();
                // The message carries no data; it exists only to switch back to the main thread,
                // where subscriptionRequestCompleted reads the client's state.
                SubscriptionRestoreActivity.this.subscriptionHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Creates a fresh DAO from the configured factory on each call and gives it this activity as
     * its context. The two checked exceptions newInstance can throw are rethrown as
     * RuntimeException, so callers need no try block, but a bad factory ends the flow with a
     * crash.
     */
    SubscriptionDao newDao() {
        try {
            SubscriptionDao dao = (SubscriptionDao)this.subscriptionConfig.getDaoFactory().newInstance();
            dao.setContext(this);
            return dao;
        } catch (InstantiationException e) {
            throw new RuntimeException("factory error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("factory error", e);
        }
    }

    /**
     * On any code other than success, the wait dialog is left showing under the error dialog. On
     * success the entered credentials are stored with today as the start date and the service's
     * expiration as the end date, then the screen closes with RESULT_OK.
     */
    void subscriptionRequestCompleted() {
        if(this.subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS) {
            this.showSubscriptionError();
        } else {
            SubscriptionDao dao = this.newDao();
            SubscriptionDetails details = new SubscriptionDetails();
            details.setUsername(this.editUsername.getText().toString());
            details.setPassword(this.editPassword.getText().toString());
            details.setStartDate(Calendar.getInstance().getTime());
            // subscription is only read on this success path, where the worker has already
            // assigned it.
            details.setEndDate(this.subscription.getExpiration());
            dao.persistSubscription(details);
            this.progressDialog.dismiss();
            Log.i(this.getClass().getSimpleName(), "finished validation");
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }

    }

    /**
     * Starts from the client's own message and replaces it with fixed text for wrong credentials
     * and communication errors; service-not-available, like any other code, shows the server's
     * message.
     */
    void showSubscriptionError() {
        String message = this.subscriptionClient.getResponseCodeMessage();
        if(this.subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_WRONG_CREDENTIALS) {
            message = MESSAGE_USER_WRONG;
        } else if(this.subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_COMMUNICATION_ERROR) {
            message = MESSAGE_SERVER_DOWN;
        } else if(this.subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_SERVICE_NOT_AVAILABLE) {
            message = this.subscriptionClient.getResponseCodeMessage();
        }

        // OK calls cancel rather than dismiss so the cancel listener runs and also closes the wait
        // dialog, returning the user to the form to try again.
        AlertDialog dialog = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                logi("subscription error dialog cancelled");
                SubscriptionRestoreActivity.this.progressDialog.dismiss();
            }
        }).create();
        // Outside touches are ignored and the dialog keeps its default cancelable setting, so the
        // back key also cancels it and takes the same path as OK.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    void showForgotAccount() {
        // Hands the same config on under the same extra key, since the forgot-password screen
        // reads its settings the same way.
        Intent intent = new Intent(this, SubscriptionForgotActivity.class);
        intent.putExtra("extra.subscription.config", this.subscriptionConfig);
        this.startActivityForResult(intent, FORGOT_REQUEST);
    }

    void showSupportPage() {
        // Opens the configured support URL in whatever app handles ACTION_VIEW for it.
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.subscriptionConfig.getSupportUrl())));
    }

    /**
     * Logs under the fixed LOGTAG rather than a class name; it is static so the anonymous
     * listeners can call it directly.
     */
    static void logi(String message) {
        Log.i(LOGTAG, message);
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Returning false leaves every editor action, such as the keyboard's done or next key, to the
     * default handling; pressing it does not start validation.
     */
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return false;
    }
}
