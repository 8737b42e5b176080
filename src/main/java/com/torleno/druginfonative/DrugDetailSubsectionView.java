/*
 * Builds a child row for one subsection: its name, an excerpt of its monograph text in a
 * fixed-height auto-resizing view, and a chevron at the right. The excerpt limit is chosen once,
 * at construction, from the device's physical width. setDetail is called again each time the
 * adapter reuses the row for another detail.
 */
package com.torleno.druginfonative;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.AutoResizeTextView;
import com.torleno.druginfonative.db.DrugDetail;

public class DrugDetailSubsectionView extends RelativeLayout {
	final static int VIEW_ID_NAME = 100;
	final static int MONO_HEIGHT = 75;
	final static int VIEW_ID_MORE_VIEW = 101;
	/**
	 * The section header's excerpt also ends with this suffix, so both kinds of truncated text end
	 * alike.
	 */
	final static String MONO_TRUNCATION_SUFFIX = "...";
	final static int LARGE_SCREEN_MAX_MONO_LENGTH=250;
	final static int SMALL_SCREEN_MAX_MONO_LENGTH=130;
	/**
	 * Starts at the small-screen limit; the constructor raises it for wide devices.
	 */
	int maxMonoLength = SMALL_SCREEN_MAX_MONO_LENGTH;

	AppCompatTextView nameView;
	AppCompatTextView monographView;
	ImageView moreView;

	public DrugDetailSubsectionView(Context context){
		super(context);
		
		Log.i(getClass().getSimpleName(), String.format("physical size= %fin wide and %fin tall",
						new DeviceUtil().getPhysicalWidth(context),
						new DeviceUtil().getPhysicalHeight(context)));

		// screens wider than 4 inches can show a longer monograph excerpt
		if(new DeviceUtil().getPhysicalWidth(context)>4){
			maxMonoLength=LARGE_SCREEN_MAX_MONO_LENGTH;
		}
		
		// subsection name
		nameView = new AppCompatTextView(context);
		nameView.setId(VIEW_ID_NAME);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// These margins are raw pixels, not converted: the name is indented 20 px and the
		// monograph 40 px, which nests the text under the section header.
		lParams.setMargins(20, 0, 0, 0);
		addView(nameView,lParams);

		// monograph text
		monographView = new AutoResizeTextView(context);
		monographView.setMinHeight(MONO_HEIGHT);
		lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, MONO_HEIGHT);
		lParams.setMargins(40, 0, 0, 0);
		lParams.addRule(RelativeLayout.BELOW, VIEW_ID_NAME);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Keeps the monograph text to the left of the chevron instead of running under it.
		lParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_MORE_VIEW);
		addView(monographView, lParams);

		// "more" graphic
		moreView = new ImageView(context);
		moreView.setId(VIEW_ID_MORE_VIEW);
		moreView.setImageResource(R.drawable.blue_chevron_right);
		moreView.setPadding(0, 0, 0, 0);
		lParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(moreView, lParams);

		setBackgroundColor(Color.argb(255, 220, 220, 220));
	}


	public void setDetail(DrugDetail detail){
		nameView.setText(detail.getSubsectionName());
		// When a subsection has the same name as its section, ignoring case, the name would only
		// repeat the header, so it is removed from the layout; a reused row needs the VISIBLE
		// branch to bring it back.
		if(detail.getSubsectionName().equalsIgnoreCase(detail.getSectionName())){
			nameView.setVisibility(View.GONE);
		}else{
			nameView.setVisibility(View.VISIBLE);
		}
		
		// truncate monograph text as required
		String monographText = detail.getMonographText();
		// For example, a 300-character text on a device under 4 inches wide is cut to 130
		// characters plus the three-character suffix.
		if(monographText.length() > maxMonoLength){
			
			// truncate monograph but add elipses
			monographText = monographText.substring(0, maxMonoLength) + MONO_TRUNCATION_SUFFIX;
		}
		monographView.setText(monographText);
	}
}
