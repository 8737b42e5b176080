/*
 * Drives a searchable drug list screen: drug summaries, and on the top-level screen drug class
 * summaries, are loaded once through a cached DAO and then filtered in memory as the user types.
 * Results appear in a single ListView whose adapter is swapped between drugs and classes by two
 * tab-style toggles. onCreate must run in a fixed order (intent extras, alert check, DAO, data
 * load, UI, first filter pass, then checking the name toggle) because each step reads fields set
 * by the one before. Typing is debounced through a Handler, so both filters rerun once the text
 * has been still for a short delay. Tapping a drug opens the detail activity, and tapping a class
 * relaunches the same concrete subclass restricted to that class. Every launch forwards the DAO
 * class extra so the next screen can build its own DAO.
 */
package com.torleno.druginfonative;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.util.DebugCommandProcessor;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.ShowHideViewAnimationHelper;
import com.torleno.commonandroid.widget.TabToggleButton;
import com.torleno.druginfonative.db.CachedDrugsDaoImpl;
import com.torleno.druginfonative.db.DrugClassSummaryInfo;
import com.torleno.druginfonative.db.DrugSummaryInfo;
import com.torleno.druginfonative.db.DrugsDao;
import com.torleno.druginfonative.db.DrugsDaoImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for the toggles, list taps, text changes and the keyboard action key,
 * so all the callbacks below share the fields declared here.
 */
public abstract class SearchActivity extends DrugInfoBaseActivity
    implements OnCheckedChangeListener, OnItemClickListener, TextWatcher, OnEditorActionListener {
    static final String LOGTAG = SearchActivity.class.getSimpleName();
    /**
     * Ids given to the views built in createUi so RelativeLayout rules can place views relative to
     * each other; they only need to be distinct within this layout.
     */
    static final int VIEW_ID_SEARCH_FILTER = 100;
    static final int VIEW_ID_SEARCH_BY_GROUP = 101;
    static final int VIEW_ID_SEARCH_BY_NAME = 102;
    static final int VIEW_ID_SEARCH_BY_CLASS = 103;
    static final int VIEW_ID_LIST = 104;
    static final int VIEW_ID_CLEAR_SEARCH = 105;
    /**
     * Quiet time after the last keystroke before filtering runs; each new keystroke restarts it.
     */
    static final int FILTER_DELAY_MS = 250;

    /**
     * Height of the toggle row in dip, converted to pixels in createUi for the current screen.
     */
    static final float TOGGLE_HEIGHT_DIP = 33;
    /**
     * Unfiltered source for the drug adapter, loaded once in onCreate; every filter pass rebuilds
     * the adapter from it.
     */
    List<DrugSummaryInfo> allDrugsList;
    List<DrugClassSummaryInfo> allDrugClassesList;
    EditText searchFilter;
    CompoundButton searchByName;
    CompoundButton searchByClass;
    ListView searchResultsView;
    DrugSummaryInfoListAdapter drugSummaryAdapter;
    DrugClassSummaryInfoListAdapter drugClassSummaryAdapter;
    /**
     * Created during construction on the main thread, so the debounced filter runs on the UI
     * thread where the adapters may be changed.
     */
    Handler searchFilterChangedHandler = new Handler();
    /**
     * Pending debounced filter run, kept so the next keystroke can cancel it.
     */
    Runnable updateFilteredResultsCallback;
    LinearLayout searchByLayout;
    /**
     * Null on the top-level screen; set from the DRUG_CLASS extra when this screen lists the drugs
     * of one class, which also leaves out the class toggle.
     */
    DrugClassSummaryInfo selectedDrugClass;
    ImageButton clearSearchButton;
    Typeface typeface;
    DrugsDao drugsDao;
    /**
     * Concrete DAO type received from the caller and passed unchanged to every activity started
     * from here.
     */
    Class drugsDaoClass;
    /**
     * Intent extra keys read in getIntentWithExtras and written by the launch methods below.
     */
    public static final String DRUG_CLASS = "extra.drug.class";
    public static final String DRUGS_DAO_CLASS =
        "extra.drugs.dao.class";

    static final String MESSAGE_EULA = "Access to and use of any information in the application is subject to the terms of the IBM Watson Health Analytics End User License Agreement.";
    static final String MESSAGE_CONTENT_EXPIRED = "Content has expired. In order to continue using this application, please download the free content available on Google Play or contact support at https://support.example/request for further assistance.";

    private static final String SHOW_AND_ACCEPT_EULA = "Show and Accept EULA";

    private TextView emptySearchResultTextView;

    static final int CURRENT_SCREEN_DRUG = 1;
    //This screen is shown when user searches the drug name in the drug class
    static final int CURRENT_SCREEN_DRUG_IN_CLASSES = 2;

    private int currentScreen = CURRENT_SCREEN_DRUG;
    // These constants are for the sunset alert functionality
    public final String PREFS_NAME = "MyPrefsFile";
    /**
     * Preference key holding the epoch milliseconds of the last daily alert, written by showAlert
     * and read by checkAndShowAlert.
     */
    public final String KEY_LAST_ALERT_SHOWN_DATE = "LastAlertShownDate";
    
    // Start date for re-download popup.
    // Alert is shown once a day after the date has passed START date
    public final int START_YEAR = 2024;
    public final int START_MONTH = 10; // 0-based month (November)
    public final int START_DAY = 20;

    // Start date for forced download popup.
    // Alert is permanent and forces download after the date has passed FORCE_START date
    public final int FORCE_START_YEAR = 2025;
    public final int FORCE_START_MONTH = 1; // 0-based month (February)
    public final int FORCE_START_DAY = 21;

    public final String sunSetMessage = "Support for this app will end on February 20, 2025. " + 
                                        "Please visit the Google Play Store to download the new Micromedex app.";
    public final String endMessageSunset = "Support for this app has ended as of February 20, 2025. Please visit the " + 
                                            "Google Play Store to download the new Micromedex app.";

    /**
     * Each step depends on the previous one: the extras give the DAO class and optional drug
     * class, initDatabase needs the DAO class, getAllDrugsData needs the DAO, createUi decides on
     * the class toggle from the drug class, and the two filter calls fill the adapters that
     * createUi made.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        logi( "onCreate" );
        super.onCreate( savedInstanceState );

        getIntentWithExtras( getIntent());
        // Without extras the screen has been finished and has no DAO class to read with.
        if ( isFinishing()) return;
        // AlertDialog.show() does not block, so the rest of onCreate still runs while an alert is
        // on screen.
        checkAndShowAlert();
        initDatabase();
        getAllDrugsData();
        setContentView( createUi());
        addFilteredDrugs();
        addFilteredClasses();
        // Checking the name toggle is what runs onCheckedChanged and searchByName, which attaches
        // the drug adapter; until then the list has no adapter. On a class screen this toggle is
        // never added to the layout but still decides which adapter and tap action are used.
        searchByName.setChecked( true );
    }

    /**
     * On a class screen only that class's drugs are fetched by id and the class list stays null;
     * otherwise all drugs and all classes are fetched. Wrapping each result in a new ArrayList
     * gives this activity its own list to iterate.
     */
    private void getAllDrugsData()
    {
        if ( selectedDrugClass != null )
        {
            allDrugsList = new ArrayList<DrugSummaryInfo>( drugsDao.fetchDrugSummaryById( selectedDrugClass.getDrugIds()));
        }
        else
        {
            allDrugsList = new ArrayList<DrugSummaryInfo>( drugsDao.fetchDrugSummary());
            allDrugClassesList = new ArrayList<DrugClassSummaryInfo>( drugsDao.fetchClassSummary());
        }
    }

    /**
     * Finishes the activity when there are no extras, which onCreate checks right after. When
     * extras exist, DRUGS_DAO_CLASS is read without a null check, so every caller must supply it;
     * DRUG_CLASS is optional and, when present, also becomes the title.
     */
    private void getIntentWithExtras( Intent callingIntent )
    {
        if (( callingIntent != null ) && ( callingIntent.getExtras() != null ))
        {
            if ( callingIntent.getExtras().get( DRUG_CLASS ) != null )
           {
                selectedDrugClass = (DrugClassSummaryInfo)callingIntent.getExtras().get( DRUG_CLASS );
                setTitle( selectedDrugClass.getName());
            }

            drugsDaoClass = (Class)callingIntent.getExtras().get( DRUGS_DAO_CLASS );
        }
        else
        {
            logi( "no extras" );
            finish();
        }
    }

    /**
     * Builds the whole view tree in code on a RelativeLayout: the search field across the top with
     * the clear button at its right, the toggle row below the field, and the result list and
     * empty-state text both below the toggle row. Rules refer to views by id, so a view can be
     * placed relative to one that is added later.
     */
    View createUi()
    {
        // an intermediate layout to use for the main layout, on top of which we'll add the controls
        RelativeLayout mainSearch = new RelativeLayout( this);

        RelativeLayout.LayoutParams layoutParamsMainSearch = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mainSearch.setBackgroundColor(Color.argb(255, 255, 255, 255));

        searchByLayout = new LinearLayout( this);
        searchByLayout.setId( VIEW_ID_SEARCH_BY_GROUP);
        searchByName = makeSearchByButton( "Drug Name", VIEW_ID_SEARCH_BY_NAME);

        int searchByButtonHeight = (int)new DeviceUtil().convertDeviceIndependentToPhysical( this, TOGGLE_HEIGHT_DIP);

        // only add the drug class toggle button if we are in the initial screen
        if ( selectedDrugClass == null )
        {
            // Both toggles get weight 1 and the same pixel height, so they split the row width
            // evenly.
            LinearLayout.LayoutParams layoutParamsSearchByName = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, searchByButtonHeight);
            layoutParamsSearchByName.gravity = Gravity.FILL_HORIZONTAL;
            layoutParamsSearchByName.weight = 1;
            searchByLayout.addView( searchByName, layoutParamsSearchByName);
            LinearLayout.LayoutParams layoutParamsSearchByClass = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, searchByButtonHeight);
            layoutParamsSearchByClass.gravity = Gravity.FILL_HORIZONTAL;
            layoutParamsSearchByClass.weight = 1;
            searchByClass = makeSearchByButton( "Drug Class", VIEW_ID_SEARCH_BY_CLASS);
            searchByLayout.addView( searchByClass, layoutParamsSearchByClass);
        }

        layoutParamsMainSearch.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsMainSearch.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsMainSearch.addRule( RelativeLayout.BELOW, VIEW_ID_SEARCH_FILTER);

        mainSearch.addView( searchByLayout, layoutParamsMainSearch);

        RelativeLayout.LayoutParams layoutParamsMatchWidthWrapHeight = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        searchFilter = new EditText( this);
        searchFilter.setId( VIEW_ID_SEARCH_FILTER);
        //single-line input
        searchFilter.setInputType(searchFilter.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The editor action only hides the keyboard; filtering is driven entirely by the text
        // watcher registered next.
        searchFilter.setOnEditorActionListener( this);
        searchFilter.addTextChangedListener(this);

        layoutParamsMatchWidthWrapHeight.addRule( RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamsMatchWidthWrapHeight.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsMatchWidthWrapHeight.addRule( RelativeLayout.LEFT_OF, VIEW_ID_CLEAR_SEARCH);

        mainSearch.addView( searchFilter, layoutParamsMatchWidthWrapHeight);

        clearSearchButton = new ImageButton(this);
        clearSearchButton.setImageResource(R.drawable.clear_text);
        clearSearchButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
        clearSearchButton.setPadding(0,0,0,0);
        // Clearing the text goes through onTextChanged, so the lists refill with every entry after
        // the usual delay rather than immediately.
        clearSearchButton.setOnClickListener((view)->{ searchFilter.setText("");});
        clearSearchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        clearSearchButton.setContentDescription("clearSearchButton");

        RelativeLayout.LayoutParams clearSearchParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearSearchParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        clearSearchParams.addRule( RelativeLayout.ALIGN_TOP, VIEW_ID_SEARCH_FILTER);
        clearSearchParams.addRule( RelativeLayout.ALIGN_BOTTOM, VIEW_ID_SEARCH_FILTER);

        mainSearch.addView(clearSearchButton, clearSearchParams);

        // create both adapters since we will switch between them
        drugSummaryAdapter = new DrugSummaryInfoListAdapter( this, new ArrayList<DrugSummaryInfo>());
        drugClassSummaryAdapter = new DrugClassSummaryInfoListAdapter( this, new ArrayList<DrugClassSummaryInfo>());

        searchResultsView = new ListView( this);
        searchResultsView.setId( VIEW_ID_LIST);
        searchResultsView.setOnItemClickListener( this);
        searchResultsView.setOnScrollListener( new OnScrollListener() {
            // hide the keyboard when the user starts scrolling the result list
            boolean shouldHideKeyboard = true;
            
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Any non-idle state (touch scroll or fling) hides the keyboard once; the flag
                // stops repeated calls until the list settles again.
                if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    if (shouldHideKeyboard)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow( searchFilter.getWindowToken(), 0);
                        shouldHideKeyboard = false;
                    }
                }
                // if we happen to reach idle state, we should again hide the keyboard if the user starts scrolling again
                else
                {
                    shouldHideKeyboard = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // Shares the area below the toggle row with the list and is only made visible by
        // showEmptyResult when the current adapter has no rows; padding is in pixels and the text
        // size in scaled pixels.
        emptySearchResultTextView = new AppCompatTextView(this);
        emptySearchResultTextView.setText("No Data Available");
        emptySearchResultTextView.setVisibility(View.GONE);
        emptySearchResultTextView.setGravity(Gravity.CENTER);
        emptySearchResultTextView.setTextSize(25);
        emptySearchResultTextView.setTextColor(Color.GRAY);
        emptySearchResultTextView.setPadding(0, 150, 0, 150);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.BELOW, VIEW_ID_SEARCH_BY_GROUP);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mainSearch.addView(emptySearchResultTextView, textParams);

        RelativeLayout.LayoutParams layoutParamsList = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsList.addRule( RelativeLayout.BELOW, VIEW_ID_SEARCH_BY_GROUP);
        layoutParamsList.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParamsList.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsList.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);

        mainSearch.addView( searchResultsView, layoutParamsList);

        // side view, meant to prevent the list from scrolling on the x-axis; it is not attached to the layout
        View sideView = new View( this) {
            @Override
            public boolean onTouchEvent( MotionEvent event )
            {
                Log.i( getClass().getSimpleName(), "side view touch event" );
                return true;
            }
        };

        sideView.setBackgroundColor( Color.argb( 128, 255, 0, 0 ));
        RelativeLayout.LayoutParams layoutParamsSideView = new RelativeLayout.LayoutParams( 25, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsSideView.addRule( RelativeLayout.ALIGN_TOP, VIEW_ID_LIST);
        layoutParamsSideView.addRule( RelativeLayout.ALIGN_RIGHT, VIEW_ID_LIST);
        layoutParamsSideView.addRule( RelativeLayout.ALIGN_BOTTOM, VIEW_ID_LIST);

        mainSearch.setContentDescription("mainSearch");
        return mainSearch;
    }

    /**
     * Every toggle reports to onCheckedChanged on this activity, which is what makes the two
     * behave as tabs.
     */
    CompoundButton makeSearchByButton( String buttonTitle, int buttonId )
    {
        CompoundButton button = new TabToggleButton( this, buttonTitle, buttonId );

        button.setOnCheckedChangeListener( this );

        return button;
    }

    /**
     * Called after every adapter swap or refilter with the emptiness of the adapter that is
     * currently relevant.
     */
    private void showEmptyResult( boolean isEmpty ) {
        emptySearchResultTextView.setVisibility( isEmpty ? View.VISIBLE : View.GONE );
    }

    /**
     * Called for both check and uncheck events, so it acts only when this toggle became checked.
     * The adapter is set inside the animation callback, and the empty state is computed there from
     * that same adapter, so the message matches the list that ends up shown.
     */
    void searchByName()
    {
        if (!searchByName.isChecked())
        {
            return;
        }

        startListSwapAnimation(searchResultsView, new Runnable() {
            @Override
            public void run() {
                searchResultsView.setAdapter( drugSummaryAdapter );
                showEmptyResult(drugSummaryAdapter.isEmpty());
            }
        } );

        // The app font is loaded again on each tab switch and applied together with the new hint.
        typeface = ResourcesCompat.getFont(this, com.torleno.commonandroid.R.font.app_font);
        searchFilter.setHint("Enter Drug Name");
        searchFilter.setTypeface(typeface);
    }

    /**
     * Rebuilds the drug adapter from allDrugsList with a case-insensitive match: entries whose
     * name starts with the filter come first, then entries whose display name contains it, each
     * group in source order. For example, the filter "am" puts Amlodipine in the first group and a
     * drug shown as Tramadol in the second. A prefix match is never added twice because the
     * contains test sits in the else branch. An empty filter is a prefix of every name, so the
     * whole list appears in source order.
     */
    void addFilteredDrugs() {
        drugSummaryAdapter.clear();
        String inputFilter = searchFilter.getText().toString().toLowerCase();
        // Text beginning with $debug is handed to the debug command processor instead of being
        // used as a filter, and the list then shows every drug.
        if ( inputFilter.startsWith( "$debug" ))
        {
            new DebugCommandProcessor().process( this, inputFilter );
            inputFilter = "";
        }

        // first add the drugs that start with the input text, then the ones that contain it
        List<DrugSummaryInfo> startsWithList = new ArrayList<DrugSummaryInfo>();
        List<DrugSummaryInfo> containsList = new ArrayList<DrugSummaryInfo>();

        for ( DrugSummaryInfo drug: allDrugsList ) {
            if (drug.getName().toLowerCase().startsWith(inputFilter)) {
                startsWithList.add(drug);
            } else if (drug.getDisplayName().toLowerCase().contains(inputFilter)) {
                containsList.add(drug);
            }
        }

        for ( DrugSummaryInfo drug: startsWithList )
        {
            drugSummaryAdapter.add( drug );
        }

        for ( DrugSummaryInfo drug: containsList )
        {
            drugSummaryAdapter.add( drug );
        }

        // Updates the empty state even while the class tab is shown; addFilteredClasses runs right
        // after this on every text change and overwrites it while that tab is checked.
        if (currentScreen == CURRENT_SCREEN_DRUG || currentScreen == CURRENT_SCREEN_DRUG_IN_CLASSES)
        {
            showEmptyResult(drugSummaryAdapter.isEmpty());
        }
    }

    /**
     * Mirror of searchByName for the class adapter; only reachable on the top-level screen, where
     * the class toggle exists.
     */
    void searchByClass()
    {
        if ( !searchByClass.isChecked())
        {
            return;
        }

        startListSwapAnimation(searchResultsView, new Runnable() {
            @Override
            public void run() {
                searchResultsView.setAdapter(drugClassSummaryAdapter);
                showEmptyResult(drugClassSummaryAdapter.isEmpty());
            }
        });

        typeface = ResourcesCompat.getFont(this, com.torleno.commonandroid.R.font.app_font);
        searchFilter.setHint("Enter Drug Class");
        searchFilter.setTypeface(typeface);

    }

    /**
     * Keeps every class whose lowercase name contains the filter anywhere, in source order; for
     * example "anti" keeps both Antibiotics and Nonsteroidal anti-inflammatory agents. An empty
     * filter is found at index 0 of any name, so all classes are kept.
     */
    void addFilteredClasses()
    {
        // the class list is only loaded on the initial screen
        if ( allDrugClassesList == null )
        {
            return;
        }

        drugClassSummaryAdapter.clear();

        String inputFilter = searchFilter.getText().toString().toLowerCase();

        for ( DrugClassSummaryInfo curClass : allDrugClassesList )
        {
            if ( curClass.getName().toLowerCase().indexOf( inputFilter ) < 0 )
            {
                continue;
            }

            drugClassSummaryAdapter.add( curClass );
        }

        // searchByClass is non-null here because the class list and the class toggle are both
        // created only when no drug class was selected.
        if (searchByClass.isChecked()) {
            showEmptyResult(drugClassSummaryAdapter.isEmpty());
        }
    }

    /**
     * Both tab switches go through this, handing the adapter swap to the shared animation helper
     * as its callback.
     */
    void startListSwapAnimation( View viewToAnimate, Runnable callback )
    {
        new ShowHideViewAnimationHelper().startFadeOutThenInAnimation( viewToAnimate, callback );
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }

    /**
     * Debounces typing: each change cancels the pending run and schedules a new one
     * FILTER_DELAY_MS later. Typing "a", "m", "o" 100 ms apart cancels the first two runs, so only
     * one refilter happens, 250 ms after the "o". Both lists are refiltered so that switching tabs
     * later shows results for the current text.
     */
    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
        Log.i( getClass().getSimpleName(), "onTextChanged, seq= " + s );

        // drop any pending filter update and schedule a new one after a short delay
        if ( updateFilteredResultsCallback != null )
        {
            searchFilterChangedHandler.removeCallbacks( updateFilteredResultsCallback );
            updateFilteredResultsCallback = null;
        }

        updateFilteredResultsCallback = new Runnable() {
            @Override
            public void run() {
                addFilteredDrugs();
                addFilteredClasses();
            }
        };

        searchFilterChangedHandler.postDelayed( updateFilteredResultsCallback, FILTER_DELAY_MS );
    }

    @Override
    public void afterTextChanged( Editable s )
    {
    }

    /**
     * Consumes every keyboard action, including Enter, by hiding the soft keyboard; returning true
     * stops the default action from running.
     */
    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
    {
        logi( "onEditorAction" );
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
        return true;
    }

    /**
     * The lifecycle overrides below only log and defer to the base class.
     */
    @Override
    protected void onStart()
    {
        logi( "onStart" );
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        logi( "onResume" );
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        logi( "onPause" );
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        logi( "onRestart" );
        super.onRestart();
    }

    @Override
    protected void onStop()
    {
        logi( "onStop" );
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        logi( "onBackPressed" );
        super.onBackPressed();
    }

    /**
     * Instantiates the DAO class from the intent through its no-argument constructor and wraps it
     * in CachedDrugsDaoImpl, so all later reads go through the cache. The class must be
     * DrugsDaoImpl or a subclass, otherwise the cast throws. Reflection failures are rethrown
     * unchecked, so onCreate stops instead of running without a DAO.
     */
    void initDatabase()
    {
        DrugsDaoImpl sourceDao;
        try
        {
            sourceDao = (DrugsDaoImpl) drugsDaoClass.newInstance();
        }
        catch ( IllegalAccessException e )
        {
            throw new RuntimeException( "dao creation", e );
        }
        catch ( InstantiationException e )
        {
            throw new RuntimeException( "dao creation", e );
        }

        CachedDrugsDaoImpl cachedDao = new CachedDrugsDaoImpl();
        // The source DAO gets this activity as its context before it is handed to the cache.
        sourceDao.setContext( this );
        cachedDao.setSourceDao( sourceDao );
        drugsDao = cachedDao;
    }

    /**
     * Adds a single Info item; onOptionsItemSelected does not check the id, so any item opens the
     * info screen.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        menu.add( 0, 0, 0, "Info" );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        showInfo();
        return true;
    }

    /**
     * Keeps the toggles mutually exclusive by setting the other one to the opposite state, which
     * can fire this listener again for that button; that nested call sets this button to the state
     * it already has. searchByClass is null on a class screen, so only the name branch checks for
     * null; the class branch can only run when that toggle exists.
     */
    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        logi( "onCheckedChanged" );

        // the two toggle buttons behave like tabs: checking one unchecks the other
        if ( buttonView == searchByName )
        {
            if ( searchByClass != null )
            {
                searchByClass.setChecked( !isChecked );
            }
            searchByName();
        }
        else if ( buttonView == searchByClass )
        {
            searchByName.setChecked( !isChecked );
            searchByClass();
        }
    }

    /**
     * The checked toggle decides what position means: an index into the drug adapter or into the
     * class adapter, whichever one the list currently shows.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        if ( searchByName.isChecked())
        {
            showDrugDetails( position );
        }
        else
        {
            showDrugsInClass( position );
        }
    }

    /**
     * Looks up IV compatibility data for the tapped drug through DrugInfoHelper. When at least one
     * match comes back, the first match's ids are copied onto the drug and into the extras, and
     * the availability flag, first written as false, becomes true. The drug object is put in the
     * intent after this, so it carries those ids too.
     */
    private void showDrugDetails( int position )
    {
        DrugSummaryInfo drug = drugSummaryAdapter.getItem( position );
        Intent intent = new Intent( this, DrugDetailActivity.class );

        List<DrugSummaryInfo> ivDrugs = DrugInfoHelper.checkWithDrugInfoApp(
                DrugInfoHelper.checkDrugWithCP( this, String.valueOf( drug.getId()), drug.getName()),
                drug.getName());

        intent.putExtra( "isIVCompatibilityAvailable", false );
        if ( !ivDrugs.isEmpty() && ivDrugs.size() > 0 )
        {
            DrugSummaryInfo ivDrug = ivDrugs.get( 0 );
            drug.setIvId( ivDrug.getIvId());
            drug.setAgentId( ivDrug.getAgentId());
            drug.setValueId( ivDrug.getValueId());
            intent.putExtra( "IvId", drug.getIvId());
            intent.putExtra( "IVDrugName", drug.getName());
            intent.putExtra( "AgentId", drug.getAgentId());
            intent.putExtra( "ValueId", drug.getValueId());
            intent.putExtra( "isIVCompatibilityAvailable", true );
        }

        intent.putExtra( "DrugId", drug.getId());
        intent.putExtra( "DrugName", drug.getName());
        intent.putExtra( "DrugGenericName", drug.getGenericName());
        intent.putExtra( "extra.drug.info", drug );
        intent.putExtra( DRUGS_DAO_CLASS, drugsDaoClass );
        startActivity( intent );
    }

    void showDrugsInClass( int position )
    {
        DrugClassSummaryInfo drugClass = drugClassSummaryAdapter.getItem( position );
        // Relaunches the same concrete subclass with the class attached; the new instance reads
        // DRUG_CLASS, lists only that class's drugs, leaves out the class toggle and uses the
        // class name as its title.
        Intent intent = new Intent( this, getClass());
        intent.putExtra( DRUG_CLASS, drugClass );
        intent.putExtra( DRUGS_DAO_CLASS, drugsDaoClass );
        startActivity( intent );
    }

    /**
     * The info activity is chosen by the subclass, and it also receives the DAO class.
     */
    void showInfo()
    {
        Intent intent = new Intent( this, getInfoActivityClass());
        intent.putExtra( DRUGS_DAO_CLASS, drugsDaoClass );
        startActivity( intent );
    }

    static void logi( String message )
    {
        Log.i( LOGTAG, message );
    }

    /**
     * Compares the current time with two fixed thresholds. After the later one, the blocking
     * download dialog shows on every launch. Between the two, the dismissible alert shows when
     * more than one day has passed since it was last shown. Before the first threshold nothing is
     * shown.
     */
    public void checkAndShowAlert()
    {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set( START_YEAR, START_MONTH, START_DAY, 0, 0, 0 );
        Date startDate = startCalendar.getTime();

        Calendar forceStartCalendar = Calendar.getInstance();
        forceStartCalendar.set( FORCE_START_YEAR, FORCE_START_MONTH, FORCE_START_DAY, 0, 0, 0 );
        Date forceStartDate = forceStartCalendar.getTime();

        // default last shown date lies before the start date, so the alert shows on the first day
        Calendar defaultCalendar = Calendar.getInstance();
        defaultCalendar.setTime( startDate );
        defaultCalendar.add( Calendar.DAY_OF_MONTH, -5 );
        long defaultLastShown = defaultCalendar.getTime().getTime();

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        Date lastShownDate = new Date( prefs.getLong( KEY_LAST_ALERT_SHOWN_DATE, defaultLastShown ));
        Date currentDate = Calendar.getInstance().getTime();

        // The force check comes first, so once both thresholds have passed only the blocking
        // dialog is used and the daily timestamp stops updating.
        if ( currentDate.after( forceStartDate ))
        {
            showAlertDownload();
        }
        else if ( currentDate.after( startDate ))
        {
            // show the alert at most once a day
            Calendar nextAlertCalendar = Calendar.getInstance();
            nextAlertCalendar.setTime( lastShownDate );
            // Example: a last showing yesterday at 09:00 gives a next time of today 09:00, so a
            // launch at 08:30 shows nothing and a launch at 10:00 shows the alert.
            nextAlertCalendar.add( Calendar.DAY_OF_MONTH, 1 );
            if ( currentDate.after( nextAlertCalendar.getTime()))
            {
                showAlert();
            }
        }
    }

    /**
     * Touching outside does not cancel it, but Cancel closes it and leaves the activity running;
     * Download closes the activity and opens the store listing.
     */
    public void showAlert() {
        new AlertDialog.Builder(this)
            .setTitle("App Discontinued")
            .setCancelable(false)
            .setMessage(sunSetMessage)
            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish() only requests closing, so the store intent started next is still
                    // launched from this activity.
                    finish();
                    // proceed to Google Play store page
                    handleDownload();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();

        // Update the last shown date
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The time is stored as soon as the dialog appears, because show() does not wait for a
        // button; the one-day gap counts from display, whichever button is chosen.
        editor.putLong(KEY_LAST_ALERT_SHOWN_DATE, System.currentTimeMillis());
        editor.commit(); // Use commit to write synchronously
    }
    
    /**
     * Has no negative button and cannot be cancelled, so the only way out is Download, which
     * finishes this activity; checkAndShowAlert shows it again on every later launch.
     */
    public void showAlertDownload() {
        new AlertDialog.Builder(this)
            .setTitle("App Discontinued")
            .setCancelable(false)
            .setMessage(endMessageSunset)
            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    // proceed to Google Play store page
                    handleDownload();
                }
            })
            .show();
    }

    /**
     * Opens the listing through the store app's URI scheme first, and falls back to a web address
     * when no installed app handles that scheme.
     */
    public void handleDownload() {

                    String package_name = "com.micromedex.coremobile";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + package_name)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://play.google.com/store/apps/details?id=" + package_name)));
                    }
    }
    /**
     * Supplies the activity opened from the Info menu item.
     */
    protected abstract Class getInfoActivityClass();
}
