package com.torleno.druginfonative.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torleno.commonandroid.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Test
	public void launcherShowsSplashLayout() {
		MainActivityCustomer main = Robolectric.buildActivity(MainActivityCustomer.class).setup().get();
		ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
		assertEquals(com.torleno.druginfonative.R.layout.splash_screen, splash.intent.getIntExtra("extra.splash", 0));

		SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash.intent).setup().get();
		ViewGroup content = splashActivity.findViewById(android.R.id.content);
		assertNotNull(((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertEquals(ImageView.class, ((ViewGroup) content.getChildAt(0)).getChildAt(0).getClass());
	}
}
