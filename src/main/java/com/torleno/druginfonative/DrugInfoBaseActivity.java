/*
 * Gives the shared base activity a drug-info content update manager, built on the application
 * context rather than on the activity.
 */
package com.torleno.druginfonative;

import com.torleno.commonandroid.activity.BaseActivity;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.druginfonative.util.DrugInfoContentUpdateManager;

public class DrugInfoBaseActivity extends BaseActivity {

	@Override
	protected ContentUpdateManager getContentUpdateManager() {
		return new DrugInfoContentUpdateManager(getApplicationContext());
	}

}
