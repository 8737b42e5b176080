/*
 * Shows one drug's details as an expandable list of sections under a title bar. onCreate reads the
 * DAO class and the drug from the intent extras, wraps an instance of that class in a cached DAO,
 * then fetches the details. From those details it builds both the list, with an extra "IV
 * Compatibility" section, and one HTML monograph of all sections. A click on a group either
 * launches another installed app (drug interactions when that app's content provider knows the
 * drug, IV compatibility when installed) or opens MonographActivity with the whole monograph and
 * the chosen section. A click on a child always opens MonographActivity.
 */
package com.torleno.druginfonative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.druginfonative.db.CachedDrugsDaoImpl;
import com.torleno.druginfonative.db.DrugDetail;
import com.torleno.druginfonative.db.DrugSummaryInfo;
import com.torleno.druginfonative.db.DrugsDao;
import com.torleno.druginfonative.db.DrugsDaoImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for displaying drug details.
 **/
public class DrugDetailActivity extends DrugInfoBaseActivity implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /**
     * Extra keys read by getIntentWithExtras. DRUGS_DAO_CLASS holds a Class object, which
     * initDatabase instantiates through its no-argument constructor.
     */
    static final String DRUGS_DAO_CLASS = "extra.drugs.dao.class";
    static final String DRUG_INFO = "extra.drug.info";
    /**
     * Lower-case prefixes for getSectionGroupIdx. For example, "Black Box Warning" lower-cases to
     * "black box warning", which starts with "black box".
     */
    static final String SECTION_BLACKBOX_WARNING = "black box";
    static final String SECTION_DOSING  = "dosing";
    /**
     * The title view gets this id so the list's BELOW rule can place the list under it.
     */
    private static final int VIEW_ID_HEADER = 106;
    static final int VIEW_ID_LIST = 100;

    boolean isDrugIntAppAvailable;
    Class drugsDaoClass;
    DrugsDao drugsDao;
    DrugSummaryInfo drugInfo;
    ArrayList<DrugDetail> drugDetailList;
    DrugDetailListAdapter drugDetailAdapter;
    ExpandableListView drugDetailView;
    /**
     * One HTML page covering every section, built once in updateGUIAfterGrantingPermission and
     * passed along with each MonographActivity launch.
     */
    String monograph = "";
    /**
     * Used only while createHtmlPage checks whether the drug-interactions provider knows the drug,
     * and closed right after that check.
     */
    Cursor cursorForIntCustomer = null;

    // Our custom font
    Typeface typeface;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(),"onCreate");
        super.onCreate(savedInstanceState);
        // A blank layout is shown first; updateGUIAfterGrantingPermission replaces it once the
        // data is loaded.
        RelativeLayout sourcePlaceholderView = new RelativeLayout(this);
        setContentView(sourcePlaceholderView);
        typeface = ResourcesCompat.getFont(this, com.torleno.commonandroid.R.font.app_font);
        getIntentWithExtras(getIntent());
        // Without extras the screen has been finished and has no DAO class or drug to show.
        if (isFinishing()) return;
        // Must run after getIntentWithExtras, because it instantiates the class read from the
        // extras. finish() is called only when there are no extras at all, so both extras are
        // expected whenever extras exist.
        initDatabase();

        updateGUIAfterGrantingPermission(this);

    }

    /**
     * Builds the screen: the title bar on top, then the list below it. Details are fetched and the
     * adapter is set before any group is expanded, because getSectionGroupIdx reads the adapter's
     * groups.
     */
    private void updateGUIAfterGrantingPermission(Context context) {
        RelativeLayout layout = new RelativeLayout(context);

        // look and feel
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layout.setBackgroundColor(Color.LTGRAY);

        AppCompatTextView title = createTitleView(drugInfo.getDocumentFormattedName(), VIEW_ID_HEADER, Color.GRAY);
        // Pinning the title to both parent edges stretches it to the full width.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(title, params);

        drugDetailList = new ArrayList<DrugDetail>(drugsDao.fetchDrugDetail(drugInfo.getId()));
        // The adapter gets the list that includes the IV placeholder, while the monograph is built
        // from the fetched list without it.
        ArrayList<DrugDetail> detailsWithIVSection = createIVCompatibilitySection(drugDetailList);
        monograph = createHtmlPage(drugDetailList);

        drugDetailAdapter = new DrugDetailListAdapter(this);
        drugDetailAdapter.setDetails(detailsWithIVSection);

        drugDetailView = new ExpandableListView(this);
        drugDetailView.setGroupIndicator(null);
        drugDetailView.setId(VIEW_ID_LIST);
        drugDetailView.setAdapter(drugDetailAdapter);
        drugDetailView.setOnChildClickListener(this);
        drugDetailView.setOnGroupClickListener(this);

        // Opens the boxed warning first when the drug has one; otherwise the dosing section. If
        // neither prefix matches, getSectionGroupIdx yields -1 and that value is passed on.
        if (hasBlackboxWarning()) {
            drugDetailView.expandGroup(getSectionGroupIdx(SECTION_BLACKBOX_WARNING));
        } else {
            drugDetailView.expandGroup(getSectionGroupIdx(SECTION_DOSING));
        }

        drugDetailView.setChildDivider(new ColorDrawable(Color.argb(255, 255, 255, 255)));

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        listParams.addRule(RelativeLayout.BELOW, VIEW_ID_HEADER);
        listParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(drugDetailView,listParams);
        setTitle(drugInfo.getDocumentFormattedName());
        setContentView(layout);
    }

    /**
     * The title is cut to one line with an ellipsis. A click shows the full text in a dialog, so
     * long names can still be read.
     */
    private AppCompatTextView createTitleView(String title, int viewId, int color) {
        AppCompatTextView titleView = new AppCompatTextView(this);
        titleView.setId(viewId);
        titleView.setText(title);
        titleView.setTextSize(19);
        titleView.setBackgroundColor(color);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.LEFT);
        titleView.setPadding(20, 0, 0, 0);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrugDetailActivity.this.showMessageDialog(title);
            }

        });

        return titleView;
    }

    private void showMessageDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .create();
        // The dialog can only be closed with OK, which cancels it; touching outside does nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The font is applied after show() so that the message view exists. A missing view makes
        // the cast or the call throw, and the catch keeps the default font.
        try {
            ((TextView) dialog.findViewById(android.R.id.message)).setTypeface(typeface);
        } catch(Exception e) {
            // the font is optional, keep the default one
        }
    }

    /**
     * Both extras are read as stored objects and cast to Class and DrugSummaryInfo.
     */
    private void getIntentWithExtras(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            drugsDaoClass = (Class) intent.getExtras().get(DRUGS_DAO_CLASS);
            drugInfo = (DrugSummaryInfo) intent.getExtras().get(DRUG_INFO);
        } else {
            Log.i(getClass().getSimpleName(),"no extras");
            finish();
        }
    }

    /**
     * Walks the details in order and appends HTML. sectionId records the section ids already seen,
     * so each section's style block and heading appear once, at its first detail. Each detail then
     * adds a bold subsection heading when its subsection name differs from the section name
     * (ignoring case), followed by its own monograph HTML. Example: (1, Dosing/Dosing), (1,
     * Dosing/Adult), (2, Warnings/Warnings) gives style, Dosing heading, text, Adult heading,
     * text, style, Warnings heading, text.
     */
    private String createHtmlPage(ArrayList<DrugDetail> details) {
        List<Long> sectionId = new ArrayList<>();
        String monographHtml = "";
        for (DrugDetail detail: details) {
            // The first detail gets a plain heading with none of the special cases below, even if
            // its section is drug interactions or the boxed warning.
            if (sectionId.isEmpty()) {
                sectionId.add(detail.getSectionId());
                monographHtml = monographHtml + "<style>" + "" + "p{color:white;background-color:#C0C0C0;font-weight: bold;font-size:20px}\n" + "@font-face {\n" +
                        "font-family:'IBM Plex Sans';\n" +
                        "          src: url('ibmplexsans_regular.ttf');\n" +
                        "         }\n" +
                        "      html {\n" +
                        "        -webkit-text-size-adjust: none;\n" +
                        "      } \n" +
                        "      body {\n" +
                        "        font-family:IBM Plex Sans;\n" +
                        "        font-size:16px;\n" +
                        "      }\n" +
                        "</style>";

                // Each heading div takes the section name as its id.
                monographHtml = monographHtml + "<div id=\"" +  detail.getSectionName() + "\"><p >" +  detail.getSectionName() + "</p></div>";

                if (!detail.getSectionName().equalsIgnoreCase(detail.getSubsectionName())) {
                    monographHtml = monographHtml + "<div id=\"" +  detail.getSubsectionName() + "\"><b >" +  detail.getSubsectionName() + "</b></div>";
                }
                monographHtml = monographHtml + detail.getMonograph();
            } else {
                if (sectionId.contains(detail.getSectionId())) {

                    if (!detail.getSectionName().equalsIgnoreCase(detail.getSubsectionName())) {
                        monographHtml = monographHtml + "<div id=\"" +  detail.getSubsectionName() + "\"><b >" +  detail.getSubsectionName() + "</b></div>";
                    }
                    monographHtml = monographHtml + detail.getMonograph();
                } else {
                    sectionId.add(detail.getSectionId());
                    monographHtml = monographHtml + "<style>" + "" + "p{color:white;background-color:#C0C0C0;font-weight: bold;font-size:20px;}\n" + " @font-face {\n" +
                            "font-family:'IBM Plex Sans';\n" +
                            "          src: url('ibmplexsans_regular.ttf');\n" +
                            "         }\n" +
                            "      html {\n" +
                            "        -webkit-text-size-adjust: none;\n" +
                            "      } \n" +
                            "      body {\n" +
                            "        font-family:IBM Plex Sans;\n" +
                            "        font-size:16px;\n" +
                            "        }\n" +
                            "      }\n" +
                            "</style>";
                    // special case for "Drug Interactions"
                    if (detail.getSectionName().equalsIgnoreCase("drug interactions")) {
                        try {
                            // The drug id is passed as the selection string. A SecurityException
                            // is logged and leaves the cursor null, which counts as the drug not
                            // being known.
                            cursorForIntCustomer = getContentResolver().query(Uri.parse("content://com.torleno.druginteractionsnative.customer.DrugInteractionsProvider"), null, String.valueOf(drugInfo.getId()), null, null);
                        } catch (SecurityException e) {
                            Log.i("druginfo-drugdetail", "onGroupClick: " + e);
                        }
                        // When the provider returned rows, the heading gets an image input whose
                        // click calls showAndroidToast. That function calls a JavaScript object
                        // named AndroidInterface. Without rows, only the script is added, with no
                        // image to trigger it.
                        if (cursorForIntCustomer != null && cursorForIntCustomer.getCount() > 0) {
                            monographHtml = monographHtml + "<div id=\"" +  detail.getSectionName() + "\"><p >" +  detail.getSectionName() +"<input type=\"image\" id=\"image\" onClick=\"showAndroidToast()\" img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgEAQAAACJ4248AAAAIGNIUk0AAHomAACAhAAA+gAAAIDoAAB1MAAA6mAAADqYAAAXcJy6UTwAAAACYktHRAAAqo0jMgAAAAlwSFlzAAAAYAAAAGAA8GtCzwAAAAd0SU1FB+cDDAUuIYtGn2sAAADHSURBVFjD7ZU9CoNAGAX9w07PIuQQ9uIVoiB6FfECip2tniHkQlr7TQqLEIimybqF+/pl5u3CW8s6CBIEMI6wLNA04DjWWUF8Hx4PPtL3p0lAkvA1J0lAFMG6apYoChDRKyH3+/5NDAO4rpGAYUA8z0gYCSOhT+LnYtq2XgmJ471zf9zyozUExe2rar9926qFS57vv3/XKf0xLwwnywzcwC8Cl7I8WjjFzW83bfCtfZpqg28Cvg/Ppxb4WyIMYZpgnpG6VgF/AUgNnYLtWpXZAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDIzLTAzLTEyVDA1OjQ2OjMzKzAwOjAwiTsOkwAAACV0RVh0ZGF0ZTptb2RpZnkAMjAyMy0wMy0xMlQwNTo0NjozMyswMDowMPhmti8AAAAodEVYdGRhdGU6dGltZXN0YW1wADIwMjMtMDMtMTJUMDU6NDY6MzMrMDA6MDCvc5fwAAAAAElFTkSuQmCC\" height=20 width=20 style=\"vertical-align: middle; float:right; margin-top:3px; margin-right:2px;\">\n" +
                                    "<script type=\"text/javascript\"> \n" +
                                    "function showAndroidToast() \n" + "{            \n" + "AndroidInterface.showToast(\"call\");        \n" +
                                    "}      \n" + "</script></p></div>";
                        } else {
                            monographHtml = monographHtml + "<div id=\"" + detail.getSectionName() + "\"><p >" +
                                    detail.getSectionName() + "<script type=\"text/javascript\"> \n" +
                                    "function showAndroidToast() \n" + "{            \n" + "AndroidInterface.showToast(\"call\");        \n" +
                                    "}      \n" + "</script></p></div>";
                        }
                        if (cursorForIntCustomer != null) cursorForIntCustomer.close();
                    } else if (detail.getSectionName().equalsIgnoreCase("Black Box Warning")) {
                        // The "Black Box Warning" section is headed "Boxed Warning" in the HTML.
                        monographHtml = monographHtml + "<div id=\"" +  detail.getSectionName() + "\"><p >" + "Boxed Warning" + "</p></div>";
                    } else {
                        monographHtml = monographHtml + "<div id=\"" +  detail.getSectionName() + "\"><p >" +  detail.getSectionName() + "</p></div>";
                    }
                    if (!detail.getSectionName().equalsIgnoreCase(detail.getSubsectionName())) {
                        monographHtml = monographHtml + "<div id=\"" +  detail.getSubsectionName() + "\"><b >" +  detail.getSubsectionName() + "</b></div>";
                    }
                    monographHtml = monographHtml + detail.getMonograph();
                }
            }

        }
        return monographHtml;

    }

    /**
     * Reached when MonographActivity, started with request code 0, returns. Any result other than
     * RESULT_CANCELED repeats the provider check and opens the drug-interactions app if the drug
     * is known there. The request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(Uri.parse("content://com.torleno.druginteractionsnative.customer.DrugInteractionsProvider"), null, String.valueOf(drugInfo.getId()), null, null);
            } catch (SecurityException e) {
                Log.i("druginfo-drugdetail", "onGroupClick: " + e);
            }
            boolean known = cursor != null && cursor.getCount() > 0;
            if (cursor != null) cursor.close();
            if (known) {
                startDrugInteractionsApp("com.torleno.druginteractionsnative.customer");
            }
        }
    }
    
    /**
     * Returns a new list. A placeholder DrugDetail named "IV Compatibility" is inserted before
     * each detail of the section at IV_COMPATIBILITY_SECTION_POSITION among the distinct section
     * names, but only when the isIVCompatibilityAvailable extra is true. Example: sections [A, B,
     * C] with position 1 picks B, so A1, B1, B2, C1 becomes A1, IV, B1, IV, B2, C1.
     */
    private ArrayList<DrugDetail> createIVCompatibilitySection(ArrayList<DrugDetail> drugDetailList) {
        ArrayList<DrugDetail> updatedDrugDetailList = new ArrayList<DrugDetail>();
        ArrayList<String> drugSectionDetails;

        drugSectionDetails = getDrugSectionDetails(drugDetailList);
        String drugSectionValueToCreateIVSection = getDrugSectionValueToCreateIVSection(drugSectionDetails);

        Iterator<DrugDetail> iterator = drugDetailList.iterator();
        while (iterator.hasNext()) {
            DrugDetail drugDetail = iterator.next();
            if (drugDetail.getSectionName().equals(drugSectionValueToCreateIVSection)
                    && getIntent().getBooleanExtra("isIVCompatibilityAvailable", false)) {
                DrugDetail ivCompatibilityDrugDetail = new DrugDetail();
                ivCompatibilityDrugDetail.setSectionName("IV Compatibility");
                updatedDrugDetailList.add(ivCompatibilityDrugDetail);
            }
            updatedDrugDetailList.add(drugDetail);
        }

        return updatedDrugDetailList;
    }

    /**
     * Returns the name at the given position. When the list is too short, the initial empty value
     * is returned.
     */
    private String getDrugSectionValueToCreateIVSection(ArrayList<String> drugSectionDetails) {
        String drugSectionValueToCreateIVSection = "";
        for(int index = 0; index < drugSectionDetails.size(); index++) {
            if (index == DrugInfoConstants.IV_COMPATIBILITY_SECTION_POSITION){
                drugSectionValueToCreateIVSection = drugSectionDetails.get(index);
            }
        }
        return drugSectionValueToCreateIVSection;
    }

    /**
     * Distinct section names, in the order they first appear.
     */
    private ArrayList<String> getDrugSectionDetails(ArrayList<DrugDetail> drugDetailList) {
        ArrayList<String> drugSectionDetails;
        drugSectionDetails = new ArrayList<>();
        for(int index = 0; index < drugDetailList.size(); index++){
            DrugDetail drugDetail = drugDetailList.get(index);
            if(!drugSectionDetails.contains(drugDetail.getSectionName())){
                drugSectionDetails.add(drugDetail.getSectionName());
            }
        }
        return drugSectionDetails;
    }

    /**
     * Returns the index of the first group whose first detail's section name, lower-cased, starts
     * with sectionName, or -1 if no group matches. The argument must already be lower case, or it
     * can never match.
     */
    int getSectionGroupIdx(String sectionName) {
        int sectionIdx;
        boolean foundSection = false;
        for (sectionIdx = 0; sectionIdx < drugDetailAdapter.getGroupCount(); sectionIdx++) {
            DrugDetailListAdapter.GroupState sectionGroup = (DrugDetailListAdapter.GroupState) drugDetailAdapter.getGroup(sectionIdx);
            // Assumes every group holds at least one detail.
            DrugDetail sectionHeader = sectionGroup.getDetails().get(0);
            if (sectionHeader.getSectionName()
                    .toLowerCase()
                    .startsWith(sectionName)) {
                foundSection = true;
                break;
            }
        }
        return foundSection ? sectionIdx : -1;
    }

    boolean hasBlackboxWarning() {
        return getSectionGroupIdx(SECTION_BLACKBOX_WARNING) >= 0;
    }

    /**
     * The class from the extras is instantiated and cast to DrugsDaoImpl, given this activity as
     * context, and wrapped as the source of a CachedDrugsDaoImpl, so every fetch goes through the
     * cache wrapper. Reflection failures are rethrown unchecked and stop the activity.
     */
    void initDatabase() {
        try {
            DrugsDaoImpl source = (DrugsDaoImpl)drugsDaoClass.newInstance();
            CachedDrugsDaoImpl dao = new CachedDrugsDaoImpl();
            source.setContext(this);
            dao.setSourceDao(source);
            drugsDao = dao;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("dao creation",e);
        } catch (InstantiationException e) {
            throw new RuntimeException("dao creation",e);
        }
    }

    /**
     * Returning true consumes the click; returning false lets the list expand or collapse the
     * group. For drug interactions, a drug known to the provider opens that app. Otherwise, a
     * group with a non-null getExpanded falls back to default handling, and any other group opens
     * the monograph at its first child. IV Compatibility opens the external app if it is
     * installed, else the monograph. Any other group opens the monograph only when getExpanded is
     * null.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        DrugDetailListAdapter.GroupState group = (DrugDetailListAdapter.GroupState) drugDetailAdapter.getGroup(groupPosition);

        if (group.getDetails().get(0).getSectionName().equalsIgnoreCase("Drug Interactions")) {
            Cursor cursor = null;
            // check if the drug exists in the drug interactions app
            try {
                cursor = getContentResolver().query(Uri.parse("content://com.torleno.druginteractionsnative.customer.DrugInteractionsProvider"), null, String.valueOf(drugInfo.getId()), null, null);
            } catch (SecurityException e) {
                Log.i("druginfo-drugdetail", "onGroupClick: " + e);
            }
            boolean known = cursor != null && cursor.getCount() > 0;
            if (cursor != null) cursor.close();
            if (known) {
                startDrugInteractionsApp("com.torleno.druginteractionsnative.customer");

            } else {
                if (group.getExpanded() != null)
                    return false;
                startMonographActivity(groupPosition, 0);
                return true;
            }
            return true;
        } else if (group.getDetails().get(0).getSectionName().equalsIgnoreCase("IV Compatibility")) {
            if (isAppInstalled("com.merative.compatibility")) {
                startIVCompatibilityApp("com.merative.compatibility");
            } else {
                startMonographActivity(groupPosition, 0);
            }
            return true;
        }
        else if (group.getExpanded() == null) {
            startMonographActivity(groupPosition, 0);
            return true;
        }
        return false;
    }

    /**
     * Forwards the caller's extras to the IV compatibility app, with AgentId, DrugId and IvId
     * turned into strings; missing numbers become "0". The launch intent is used without a null
     * check, so the package must be launchable, as onGroupClick checks first.
     * FLAG_ACTIVITY_NEW_TASK starts the app in its own task.
     */
    private void startIVCompatibilityApp(String pack) {
        String agentId = String.valueOf(getIntent().getIntExtra("AgentId", 0));
        String ivDrugName = getIntent().getStringExtra("IVDrugName");
        String drugName = getIntent().getStringExtra("DrugName");
        String drugGenericName = getIntent().getStringExtra("DrugGenericName");
        String valueId = getIntent().getStringExtra("ValueId");
        String drugId = String.valueOf(getIntent().getLongExtra("DrugId", 0));
        String ivId = String.valueOf(getIntent().getLongExtra("IvId", 0));

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pack);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("IVDrugName", ivDrugName);
        launchIntent.putExtra("AgentId", agentId);
        launchIntent.putExtra("ValueId", valueId);
        launchIntent.putExtra("IvId", ivId);
        launchIntent.putExtra("DrugId", drugId);
        launchIntent.putExtra("DrugName", drugName);
        launchIntent.putExtra("DrugGenericName", drugGenericName);
        startActivity(launchIntent);
    }

    /**
     * The section extra is set to the section name and then overwritten by the subsection name
     * when the two differ. Request code 0 routes the result to onActivityResult.
     */
    private void startMonographActivity(int groupPosition, int childPosition) {
        Intent intent = new Intent(this, MonographActivity.class);
        DrugDetail detail = (DrugDetail) drugDetailAdapter.getChild(groupPosition, childPosition);
        intent.putExtra(DRUG_INFO, drugInfo);
        intent.putExtra("extra.drug.monograph",monograph);
        intent.putExtra("extra.drug.section", detail.getSectionName());
        if (!detail.getSectionName().equalsIgnoreCase(detail.getSubsectionName())) {
            intent.putExtra("extra.drug.section", detail.getSubsectionName());
        }
        intent.putExtra("extra.drug.detail", detail);

        startActivityForResult(intent, 0);

    }

    /**
     * A package counts as installed only if it has a launch intent, so an installed app with no
     * launcher activity returns false.
     */
    private boolean isAppInstalled(String packageId) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageId);
        return launchIntent != null;
    }

    /**
     * Unlike the IV version, these extras are typed: AgentId is parsed back to an int, IvId is
     * narrowed to an int, and DrugId stays a long. The launch intent is not checked for null;
     * callers reach this only after the provider returned rows.
     */
    private void startDrugInteractionsApp(String pack) {
        String agentId = String.valueOf(getIntent().getIntExtra("AgentId", 0));
        String ivDrugName = getIntent().getStringExtra("IVDrugName");
        String drugName = getIntent().getStringExtra("DrugName");
        String drugGenericName = getIntent().getStringExtra("DrugGenericName");
        // Narrowing keeps only the low 32 bits, so ids above 2147483647 wrap around.
        int ivId = (int) getIntent().getLongExtra("IvId", 0);
        String valueId = getIntent().getStringExtra("ValueId");
        long drugId = getIntent().getLongExtra("DrugId", 0);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pack);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("IVDrugName", ivDrugName);
        launchIntent.putExtra("AgentId", Integer.parseInt(agentId));
        launchIntent.putExtra("ValueId", valueId);
        launchIntent.putExtra("IvId", ivId);
        launchIntent.putExtra("DrugId", drugId);
        launchIntent.putExtra("DrugName", drugName);
        launchIntent.putExtra("DrugGenericName", drugGenericName);
        startActivity(launchIntent);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // Every child opens its monograph, and the click is consumed.
        startMonographActivity(groupPosition, childPosition);
        return true;
    }
}
