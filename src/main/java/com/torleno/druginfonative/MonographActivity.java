/*
 * Shows a drug monograph. It reads the drug summary, the monograph HTML and a target section from
 * the starting intent's extras. It builds a gray title bar above a WebView and loads the HTML
 * against the app's asset folder. After each page load, the WebView client calls loadPage, which
 * scrolls to the requested section only the first time. Tapping the title shows the full name in a
 * dialog, and the page can call back through AndroidInterface to set the activity result and close
 * the screen.
 */
package com.torleno.druginfonative;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.druginfonative.db.DrugDetail;
import com.torleno.druginfonative.db.DrugSummaryInfo;

public class MonographActivity extends DrugInfoBaseActivity {

	static final String DRUG_INFO = "extra.drug.info";
	static final String DRUG_DETAIL = "extra.drug.detail";
	static final String DRUG_MONOGRAPH = "extra.drug.monograph";
	static final String SECTION = "extra.drug.section";

	/**
	 * Set as the title view's id so the rule at the WebView's layout params can place the WebView
	 * below the header.
	 */
	static final int VIEW_ID_HEADER = 106;
	DrugSummaryInfo info;

	WebView monographView;
	String selectedSection = "";
	Typeface typeface = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i(this.getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);

		Intent startingIntent = getIntent();
		info = (DrugSummaryInfo) startingIntent.getExtras().get(DRUG_INFO);
		DrugDetail detail = (DrugDetail) startingIntent.getExtras().get(
				DRUG_DETAIL);

		String content = (String) startingIntent.getExtras().get(
				DRUG_MONOGRAPH);
		selectedSection = (String) startingIntent.getExtras().get(SECTION);

		// Kept in a field because showMessageDialog applies it to the dialog's message text.
		typeface = ResourcesCompat.getFont(this, com.torleno.commonandroid.R.font.app_font);

		RelativeLayout outerLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		outerLayout.setBackgroundColor(Color.LTGRAY);

		// Header
		AppCompatTextView titleView = createTitleView(info.getDocumentFormattedName(), VIEW_ID_HEADER, Color.GRAY);

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		outerLayout.addView(titleView, relativeParams);
        // Webview
		RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		monographView = new WebView(this);
		monographView.getSettings().setBuiltInZoomControls(true);
		monographView.getSettings().setSaveFormData(false);
		// JavaScript must be on both for the page to reach the AndroidInterface bridge and for the
		// javascript: scroll link built in loadPage to run.
		monographView.getSettings().setJavaScriptEnabled(true);
		monographView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);

		monographView.getSettings().setDomStorageEnabled(true);
		// Page scripts reach WebAppInterface under the global name AndroidInterface, for example
		// AndroidInterface.showToast('call').
		monographView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

		refreshWebView(content);
		// onPageFinished hands each finished load to loadPage, which issues the section scroll.
		monographView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				loadPage(view, url);
			}
		});

		wvParams.addRule(RelativeLayout.BELOW, VIEW_ID_HEADER);
		outerLayout.addView(monographView, wvParams);
		
		// This replaces the light gray set earlier, so the layout's background ends up white.
		outerLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

		setTitle(info.getGenericName());
		setContentView(outerLayout);


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}



	private AppCompatTextView createTitleView(final String text, int id, int background) {	
		AppCompatTextView titleView = new AppCompatTextView(this);
		titleView.setId(id);
		titleView.setText(text);
		titleView.setTextSize(19);
		titleView.setBackgroundColor(background);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.LEFT);
		titleView.setPadding(20, 0, 0, 0);
		// The title is cut to one line with an ellipsis, which is why tapping it opens a dialog
		// with the full text.
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageDialog(text);
			}
		});
		return titleView;
	}

	/**
	 * Given the string (message) as a parameter, displays the Alert
	 * Dialog.
	 * @param message The message you want to show in the dialog
	 */
	
	private void showMessageDialog(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
					final DialogInterface dialog,
					final int which) {
				// cancel() dismisses the dialog and fires the cancel listener below, which does
				// nothing.
				dialog.cancel();
			}
		}).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
							final DialogInterface dialog) {
					}
				}).create();
		// With outside touches ignored, the dialog closes through the OK button or the back key.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		// The message view is looked up only after show(), once the dialog's views exist; if the
		// lookup returns null, the exception is swallowed and the default font stays.
		try {
			TextView messageView = alertDialog
					.findViewById(android.R.id.message);
			messageView.setTypeface(typeface);
		} catch (Exception ignore) {

		}

	}
	
	/**
	 * Inner, non-static class, so its method can call setResult and finish on the enclosing
	 * activity.
	 */
	public class WebAppInterface {
	    Context mContext;
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	    /** Sets the activity result from the web page and closes the activity */
	    @JavascriptInterface
	    public void showToast(String msg) {
	       
	        // The string "call" yields RESULT_OK and any other string yields RESULT_CANCELED; in
	        // both cases the activity finishes.
	        if(msg.equals("call")){
	        	setResult(RESULT_OK);
	        	finish();
	        }else{
	        	setResult(RESULT_CANCELED);
	        	finish();
	        }
	      
	    }
	}

	/**
	 * Scrolls to the requested section once the page has loaded. selectedSection is cleared before
	 * the scroll is issued, so later onPageFinished calls leave the reader's position alone. An
	 * empty section means no scrolling.
	 */
	private void loadPage(WebView view, String url) {
		if (!"".equals(selectedSection)){
			String sectionId = selectedSection;
			selectedSection = "";  // Only do it once.
			// The section value is used as the element id, so the page must contain an element
			// with that exact id for the scroll to happen.
			String link = "javascript: document.getElementById('"+ sectionId+ "').scrollIntoView(true)";
			view.loadUrl(link);
		}

	}



	private void refreshWebView(String content) {
		// The asset base URL lets relative links and resources in the HTML resolve to files in the
		// app's assets folder.
		monographView.loadDataWithBaseURL("file:///android_asset/", content,
				"text/html", "utf-8", null);
	}
}
