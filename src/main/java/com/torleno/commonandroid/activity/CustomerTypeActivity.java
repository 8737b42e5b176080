/*
 * Shows a one-time screen where the user picks one of two customer types, and stores that choice.
 * activityNeeded lets a caller check, through a freshly built DAO, whether any type is stored yet.
 * onCreate builds the whole view tree in code. Each button calls selectCustomerType with a fixed
 * string, which is persisted before the activity reports RESULT_OK and finishes. Subclasses supply
 * the DAO class, the two header images and an app name that picks the wording of the second prompt
 * and button.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torleno.commonandroid.db.CustomerTypeDao;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

/**
 * Abstract so that each app subclass can provide its own DAO class, header images and app name
 * through the abstract hooks at the end.
 */
public abstract class CustomerTypeActivity extends Activity {

    static final String LOGTAG = "CustomerTypeActivity";

    static final int SUBSCRIBE_REQUEST = 1001;
    static final int PASSWORD_REQUEST = 1002;

    static final String MESSAGE_SUBSCRIBE_PREAMBLE = "If you are purchasing with your Google Play account, please select Google Play Customer.";
    static final String MESSAGE_PASSWORD_PREAMBLE =
                "If your institution subscribes to IBM Micromedex\u00AE via the internet, please select Micromedex Customer.";

    /**
     * Used instead of MESSAGE_PASSWORD_PREAMBLE only when getAppNameForType equals
     * NEOFAX_APP_NAME; the next constant pairs with PEDIATRICS_APP_NAME the same way.
     */
    static final String MESSAGE_PASSWORD_PREAMBLE_FOR_NEOFAX =
            "If your institution subscribes to IBM Micromedex\u00AE NeoFax\u00AE and Pediatrics via the internet, please select NeoFax Customer.";
    static final String MESSAGE_PASSWORD_PREAMBLE_FOR_PEDIATRICS =
            "If your institution subscribes to IBM Micromedex\u00AE NeoFax\u00AE and Pediatrics via the internet, please select Pediatrics Customer.";

    static final String SUBSCRIBE_BUTTON_LABEL = "Google Play Customer";
    static final String PASSWORD_BUTTON_LABEL = "Micromedex Customer";
    static final String PASSWORD_BUTTON_LABEL_FOR_NEOFAX = "NeoFax Customer";
    static final String PASSWORD_BUTTON_LABEL_FOR_PEDIATRICS = "Pediatrics Customer";

    static final String NEOFAX_APP_NAME = "NeoFax";
    static final String PEDIATRICS_APP_NAME = "Pediatrics";

    /**
     * Fixed ids let the RelativeLayout BELOW rules point at sibling views, so each must stay
     * unique within the layout; the header must be added with VIEW_ID_LEFT_HEADER because the
     * first prompt anchors to it.
     */
    static final int VIEW_ID_SUBSCRIBE_BUTTON = 100;
    static final int VIEW_ID_PASSWORD_BUTTON = 101;
    static final int VIEW_ID_SUBSCRIBE_PREAMBLE = 102;
    static final int VIEW_ID_PASSWORD_PREAMBLE = 103;
    static final int VIEW_ID_LEFT_HEADER = 104;

    /**
     * Set by createUi, so they are null until onCreate has run.
     */
    Button subscribeButton;
    Button passwordButton;
    TextView passwordPreamble;
    TextView subscribePreamble;
    RelativeLayout relativeLayout;
    ScrollView scrollView;


    /**
     * Returning false means no options menu is shown on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * The returned class must implement CustomerTypeDao and have an accessible no-argument
     * constructor, because newDao creates it by reflection.
     */
    protected abstract Class getDaoFactory();

    @SuppressWarnings("unchecked")
    CustomerTypeDao newDao(Context context) {
        try {
            final CustomerTypeDao dao = (CustomerTypeDao)getDaoFactory().newInstance();
            dao.setContext(context);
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
     * returns true when no customer type has been stored yet, i.e. this Activity needs to be shown
     */
    public boolean activityNeeded(final Context context) {
        final CustomerTypeDao dao = newDao(context);
        // Only a null result counts as "nothing stored"; any stored string, even an empty one,
        // means the screen is skipped.
        return dao.fetchCustomerType() == null;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logi("onCreate");
        // Activity requires super.onCreate to run before the content view is set.
        super.onCreate(savedInstanceState);
        setContentView(createUi());
    }
    
    /**
     * Stacks header, first prompt, first button, second prompt and second button by chaining BELOW
     * rules, then wraps the whole layout in a ScrollView so it can scroll on short screens.
     */
    View createUi() {        
        RelativeLayout relativeLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.relativeLayout = relativeLayout;
        relativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

        new LogoHeaderCreator().addHeader(this, relativeLayout, VIEW_ID_LEFT_HEADER, getLeftSplashResource(), getRightSplashResource());

        subscribePreamble = new TextView(this);
        subscribePreamble.setId(VIEW_ID_SUBSCRIBE_PREAMBLE);
        subscribePreamble.setText(MESSAGE_SUBSCRIBE_PREAMBLE);
        subscribePreamble.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams box1LayoutParams =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top gap is a quarter of the display height from DeviceUtil, e.g. 1920 gives 480;
        // setMargins takes pixels, so the 20 side margins are raw pixels.
        box1LayoutParams.setMargins(20, new DeviceUtil().getDisplayHeight(this) / 4, 20, 0);
        // Pinning to both parent edges makes the text span the full width, so centered gravity
        // wraps and centers each line.
        box1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        box1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        box1LayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        
        relativeLayout.addView(subscribePreamble, box1LayoutParams);

        // Both buttons share this height, computed from 33 by DeviceUtil and cast down to an int.
        final int buttonHeight = (int) new DeviceUtil().convertDeviceIndependentToPhysical(this, 33);
        subscribeButton = new TorlenoBlueButton(this);
        subscribeButton.setText(SUBSCRIBE_BUTTON_LABEL);
        subscribeButton.setId(VIEW_ID_SUBSCRIBE_BUTTON);
        subscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This exact string is what gets stored, so any code that reads the stored type
                // must match it.
                selectCustomerType("subscription");
            }
        });
        final RelativeLayout.LayoutParams box2LayoutParams =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
        box2LayoutParams.setMargins(0, 10, 0, 0);
        box2LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        box2LayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SUBSCRIBE_PREAMBLE);
        relativeLayout.addView(subscribeButton, box2LayoutParams);


        passwordPreamble = new TextView(this);
        passwordPreamble.setId(VIEW_ID_PASSWORD_PREAMBLE);


        // The null check comes before equals, so a subclass returning null falls through to the
        // default text. getAppNameForType is called up to four times here and again below, so it
        // should return a stable value.
        if(getAppNameForType() != null && getAppNameForType().equals(NEOFAX_APP_NAME)) {
            passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE_FOR_NEOFAX);
        } else if(getAppNameForType() != null && getAppNameForType().equals(PEDIATRICS_APP_NAME)) {
            passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE_FOR_PEDIATRICS);
        } else
        {
            passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE);
        }

        passwordPreamble.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams box3LayoutParams =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        box3LayoutParams.setMargins(20, 30, 20, 0);
        
        box3LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        box3LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        // Chains below the first button, which keeps the second prompt-and-button pair under the
        // first.
        box3LayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SUBSCRIBE_BUTTON);
        
        relativeLayout.addView(passwordPreamble, box3LayoutParams);
        passwordButton = new TorlenoBlueButton(this);

        if(getAppNameForType() != null && getAppNameForType().equals(NEOFAX_APP_NAME)) {
            passwordButton.setText(PASSWORD_BUTTON_LABEL_FOR_NEOFAX);
        } else if(getAppNameForType() != null && getAppNameForType().equals(PEDIATRICS_APP_NAME)) {
            passwordButton.setText(PASSWORD_BUTTON_LABEL_FOR_PEDIATRICS);
        } else
        {
            passwordButton.setText(PASSWORD_BUTTON_LABEL);
        }

        passwordButton.setId(VIEW_ID_PASSWORD_BUTTON);
        passwordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores "password" as the type; as with "subscription", readers must match this
                // exact string.
                selectCustomerType("password");
            }
        });
        final RelativeLayout.LayoutParams box4LayoutParams =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
        box4LayoutParams.setMargins(0, 10, 0, 0);
        box4LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        box4LayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_PASSWORD_PREAMBLE);
        relativeLayout.addView(passwordButton, box4LayoutParams);

        
        this.scrollView = new ScrollView(this);
        // ScrollView extends FrameLayout, so its child takes FrameLayout parameters, and it
        // accepts only the single relativeLayout child.
        FrameLayout.LayoutParams frameLayoutParams =  new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));

        scrollView.addView(relativeLayout, frameLayoutParams);

        return scrollView;
    }    
    
    /**
     * Persists first and only then sets RESULT_OK and finishes, so a caller that sees RESULT_OK
     * can rely on activityNeeded now returning false. Leaving with Back stores nothing, so the
     * screen is needed again next time.
     */
    void selectCustomerType(final String type) {
        final CustomerTypeDao dao = newDao(this);
        dao.persistCustomerType(type);
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    
    static void logi(final String msg) {
        Log.i(LOGTAG, msg);
    }


    protected abstract int getLeftSplashResource();


    protected abstract int getRightSplashResource();

    protected abstract String getAppNameForType();

 }
