package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torleno.commonandroid.R;

/**
 * Simple activity to load a URL into a WebView.
 * The URL to load should be provided as extra named url.
 *
 */
public class SupportGuideActivity extends Activity {
	
	WebView webviewSupportGuide;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_guide);
		String url = (String) getIntent().getExtras().get("url");
		webviewSupportGuide = findViewById(R.id.webview_support);
		webviewSupportGuide.getSettings().setJavaScriptEnabled(true);
		webviewSupportGuide.loadUrl(url);
		setTitle("Support");
		// keeps link navigation inside the WebView
		webviewSupportGuide.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
	}
	

}
