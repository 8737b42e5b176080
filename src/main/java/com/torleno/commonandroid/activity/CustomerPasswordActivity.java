package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.db.CustomerAccessDao;
import com.torleno.commonandroid.db.CustomerPassword;

/**
 * Asks for the institution password and checks it against the content database. A valid one is
 * stored with its expiration and the screen ends with RESULT_OK; an empty, unknown or expired one is
 * refused with a message and the screen stays open. Back ends it with RESULT_CANCELED.
 */
public abstract class CustomerPasswordActivity extends Activity {

	static final String MESSAGE_EMPTY = "Please enter your institution password.";
	static final String MESSAGE_EXPIRED = "This password has expired. Please ask your institution for its current password.";

	EditText passwordText;
	TextView errorText;

	/**
	 * @return a CustomerAccessDao class with an accessible no-argument constructor
	 */
	protected abstract Class getDaoClass();

	/**
	 * @return the app name shown before the entry label, or null for none
	 */
	protected abstract String getAppNameForPassword();

	CustomerAccessDao newDao(Context context) {
		try {
			CustomerAccessDao dao = (CustomerAccessDao) getDaoClass().newInstance();
			dao.setContext(context);
			return dao;
		} catch (InstantiationException e) {
			throw new RuntimeException("dao creation", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("dao creation", e);
		}
	}

	/**
	 * @return true while no password is stored or the stored one is unknown to the content or expired
	 */
	public boolean activityNeeded(Context context) {
		CustomerAccessDao dao = newDao(context);
		String currentPassword = dao.fetchCurrentPassword();
		if (currentPassword == null) {
			return true;
		}
		CustomerPassword detail = dao.fetchPasswordDetail(currentPassword);
		return detail == null || detail.isExpired();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_activity);
		passwordText = (EditText) findViewById(R.id.editTextPassword);
		errorText = (TextView) findViewById(R.id.error_text);
		if (getAppNameForPassword() != null) {
			((TextView) findViewById(R.id.entry_label)).setText(getAppNameForPassword() + ": " + getString(R.string.entry_label));
		}
		findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPassword(passwordText.getText().toString().trim());
			}
		});
	}

	void submitPassword(String password) {
		if (password.length() == 0) {
			showError(MESSAGE_EMPTY);
			return;
		}
		CustomerAccessDao dao = newDao(this);
		CustomerPassword detail = dao.fetchPasswordDetail(password);
		if (detail == null) {
			showError(getString(R.string.password_incorrect_message));
		} else if (detail.isExpired()) {
			showError(MESSAGE_EXPIRED);
		} else {
			Log.i(getClass().getSimpleName(), "password accepted");
			dao.persistCurrentPassword(password);
			dao.persistPasswordExpiration(password);
			setResult(RESULT_OK);
			finish();
		}
	}

	void showError(String message) {
		Log.i(getClass().getSimpleName(), "password refused: " + message);
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}
}
