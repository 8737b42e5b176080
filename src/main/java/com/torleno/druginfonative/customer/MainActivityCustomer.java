/*
 * Customer variant of the main activity that adds a password step to the parent's activity
 * sequence and swaps in customer subclasses for search and data access. handleActivityCompletion
 * picks the next request code after each child activity returns. startNextActivity then launches
 * the activity for that code, handling the password request itself and passing every other code to
 * the parent.
 */
package com.torleno.druginfonative.customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torleno.commonandroid.activity.CustomerPasswordActivity;
import com.torleno.druginfonative.InfoActivity;
import com.torleno.druginfonative.MainActivity;
import com.torleno.druginfonative.SearchActivity;
import com.torleno.druginfonative.db.DrugsDaoImpl;

public class MainActivityCustomer extends MainActivity {
	// NOTE: hard coded package name
	public static final String APP_PACKAGE_NAME = "com.torleno.druginfonative.customer";

	static final int PASSWORD_REQUEST = 10;		// request code of the password activity

	@Override
	public String getPackageName() {
		return getApplicationContext().getPackageName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(getClass().getSimpleName(), "customer app running");
	}

	@Override
	protected int handleActivityCompletion(int requestCode, int resultCode, Intent data) {
		Log.i(getClass().getSimpleName(), String.format("customer app requestId %d completed", requestCode));

		int returnValue = 2;	// default result
		if (requestCode == PASSWORD_REQUEST) {
			if (resultCode != RESULT_OK) {
				finish();
				returnValue = -1;
			}
		} else {
			// defer to super class
			returnValue = super.handleActivityCompletion(requestCode, resultCode, data); 
			// check whether the password activity is needed next
			if ((returnValue == 2)
					&& (new DrugInfoCustomerPasswordActivity().activityNeeded(this))) {
				returnValue = PASSWORD_REQUEST;
			}
		}
		return returnValue;
	}
	
	@Override
	protected void startNextActivity(int requestCode) {
		if (requestCode == PASSWORD_REQUEST) {
			startPasswordActivity();
		} else {
			// pass to super class
			super.startNextActivity(requestCode);
		}
	}

	@Override
	protected Class getSearchActivityClass() {
		return CustomerSearchActivity.class;
	}

	@Override
	protected Class getDrugsDaoClass() {
		// use our Customer specific version
		return CustomerDrugsDaoImpl.class;
	}

    void startPasswordActivity() {
        Log.i(getClass().getSimpleName(), "startPasswordActivity");
        Intent intent = new Intent(this, DrugInfoCustomerPasswordActivity.class);
        // Uses PASSWORD_REQUEST as the request code, so the result comes back through the first
        // branch of handleActivityCompletion.
        startActivityForResult(intent, PASSWORD_REQUEST);
    }
    
	public static class DrugInfoCustomerPasswordActivity extends CustomerPasswordActivity {
		@Override
		protected Class getDaoClass() {
			return CustomerDrugsDaoImpl.class;
		}

		@Override
		protected String getAppNameForPassword() {
			return null;
		}
		
	}
	
	public static class CustomerSearchActivity extends SearchActivity {

        @Override
        protected Class getInfoActivityClass() {
            // NOTE: uses standard main InfoActivity
            return InfoActivity.class;
        }
	}
	
	public static class CustomerDrugsDaoImpl extends DrugsDaoImpl {

        @Override
        public String getCryptorPackage() {
                // The cryptor package is the fixed APP_PACKAGE_NAME, not the running context's
                // package name.
                return APP_PACKAGE_NAME;
        }
	}
	
    @Override
	protected boolean logAppActivity() {
		// custom version - use NO logging
		return false;
	}
}
