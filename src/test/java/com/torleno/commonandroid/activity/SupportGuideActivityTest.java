/*
 * Starts the support screen with a url extra under Robolectric, then checks that its web view
 * loaded exactly that url and that the title reads Support.
 */
package com.torleno.commonandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.torleno.commonandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The support page loads the url it is given. */
@RunWith(RobolectricTestRunner.class)
public class SupportGuideActivityTest {

	@Test
	public void loadsUrlExtra() {
		// Nothing listens on port 8091; Robolectric's web view only records the url it is asked to
		// load.
		String url = "http://127.0.0.1:8091/support/index.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportGuideActivity.class).putExtra("url", url);
		SupportGuideActivity support = Robolectric.buildActivity(SupportGuideActivity.class, intent).setup().get();
		WebView webView = support.findViewById(R.id.webview_support);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertEquals("Support", support.getTitle().toString());
	}
}
