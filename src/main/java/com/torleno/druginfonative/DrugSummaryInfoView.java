/*
 * Builds one drug-search result row: the drug name on the left and a fixed-size chevron at the
 * right, both centred vertically. Sizes given in dips are converted through DeviceUtil, while the
 * name's left margin is in raw pixels.
 */
package com.torleno.druginfonative;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;

public class DrugSummaryInfoView extends RelativeLayout {
	
	static final int VIEW_ID_NAME = 100;
	static final int VIEW_ID_INDICATOR = 101;
	static final float MIN_VIEW_HEIGHT_DIP = 40;
	static final float ICON_SIZE_DIP = 24;
	
	DeviceUtil dutil;
	ImageView indicatorView;
	TextView nameView;
	
	public DrugSummaryInfoView(Context context){
		super(context);
		dutil = new DeviceUtil();
		// Width and height both come from the same 24-dip size, so the icon is square.
		int indicatorWidth = (int)dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP);
		int indicatorHeight = (int)dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP);

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(indicatorWidth, indicatorHeight);

		// VIEW: indicator icon
		indicatorView = new ImageView(context);
		indicatorView.setId(VIEW_ID_INDICATOR);
		indicatorView.setImageResource(R.drawable.blue_chevron_right);
		indicatorView.setPadding(0, 0, 0, 0);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(indicatorView,lParams);
		
		// VIEW: name
		nameView = new AppCompatTextView(context);
		nameView.setId(VIEW_ID_NAME);
		// The 40-dip minimum gives rows with short names a common height that is easy to tap.
		nameView.setMinHeight((int)new DeviceUtil().convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP));
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		nameView.setPadding(0, 0, 0, 0);
		
		lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Ends long names before the chevron, so they wrap instead of running under it.
		lParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_INDICATOR);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		lParams.setMargins(15, 0, 0, 0);
		addView(nameView, lParams);
	}

	/**
	 * Only the name changes when a row is reused; the chevron stays the same.
	 */
	public void setName(String name){ nameView.setText(name); }
}
