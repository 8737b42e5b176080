/*
 * Builds the header row for one section of an expandable drug-detail list: a chevron at the left,
 * the section name beside it, an optional excerpt under the name and a warning mark to the right
 * of the name. The list adapter reuses these rows and, for each one, calls setExpanded first and
 * setDetail second. setDetail reads the isExpanded flag that setExpanded leaves, and setExpanded
 * resets the background and text colour that a boxed-warning row may have changed. A flattened
 * section, one holding a single detail, shows its detail's excerpt in place of child rows.
 */
package com.torleno.druginfonative;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginfonative.db.DrugDetail;

public class DrugDetailSectionView extends RelativeLayout{
	/**
	 * These child IDs only anchor the RIGHT_OF, BELOW and ALIGN rules below, so they need only be
	 * distinct within this layout.
	 */
	final static int VIEW_ID_NAME = 100;
	final static int VIEW_ID_EXPANDED = 101;
	final static float MIN_VIEW_HEIGHT_DIP = 40;
	final static float ICON_SIZE_DIP = 24;
	/**
	 * Compared as a prefix against the lower-cased section name, so "Black Box Warning" and "BLACK
	 * BOX" both match.
	 */
	final static String BLACKBOX_WARNING = "black box";
	
	private DeviceUtil deviceUtil = new DeviceUtil();

	final int blackboxBackground = Color.argb(255, 30,30,30);
	final int blackboxTextColor = Color.argb(255, 255,0,0);
	final int hasChildBackground = Color.argb(255, 100,100,100);
	final int hasChildTextColor = Color.argb(255, 255,255,255);
	final int noChildBackground = Color.argb(255,255, 255, 255);
	final int noChildTextColor = Color.argb(255,100,100,100);
	
	ImageView exclamationView;
	AppCompatTextView nameView;
	AppCompatTextView summaryView;
	ImageView expandedView;
	boolean isExpanded;
	
	public DrugDetailSectionView(Context context){
		super(context);
		// The row height comes from the 40-dip minimum, converted through DeviceUtil; the chevron
		// and name share it, and it also sets the summary's bottom padding.
		int height = (int)this.deviceUtil.convertDeviceIndependentToPhysical(context,MIN_VIEW_HEIGHT_DIP);
		
		// show the "expanded" icon
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
		expandedView = new ImageView(context);
		expandedView.setId(VIEW_ID_EXPANDED);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(expandedView, lParams);


		// show the group name
		nameView = new AppCompatTextView(context);
		nameView.setId(VIEW_ID_NAME);
		nameView.setTextColor(hasChildTextColor);
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		
		lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
		lParams.addRule(RelativeLayout.RIGHT_OF, VIEW_ID_EXPANDED);
		// At the top, not centred, so that a flattened section's summary can go below it. The name
		// is as tall as the row otherwise.
		lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(nameView,lParams);

		// the start of a flattened section's one detail, under its name
		summaryView = new AppCompatTextView(context);
		summaryView.setTextColor(hasChildTextColor);
		// A quarter of the row height is used as bottom padding (a 100 px row gives 25 px), which
		// keeps a flattened row's excerpt clear of the next row.
		summaryView.setPadding(0, 0, 0, height / 4);
		lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.RIGHT_OF, VIEW_ID_EXPANDED);
		lParams.addRule(RelativeLayout.BELOW, VIEW_ID_NAME);
		addView(summaryView,lParams);

		// if this group is a special group
		// (like a black box warning)
		// highlight it with an exclamation mark
		exclamationView = new ImageView(context);
		exclamationView.setImageResource(R.drawable.red_exclamation);
		exclamationView.setVisibility(ImageView.INVISIBLE);
		// centred beside the name, above any summary
		exclamationView.setScaleType(ImageView.ScaleType.CENTER);
		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning to both the top and bottom of the name makes the icon exactly as tall as the
		// name, and the CENTER scale type leaves the image unscaled inside it.
		lParams.addRule(RelativeLayout.ALIGN_TOP, VIEW_ID_NAME);
		lParams.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_ID_NAME);
		lParams.addRule(RelativeLayout.RIGHT_OF, VIEW_ID_NAME);
		addView(exclamationView,lParams);
	}
	
	public void setExpanded(Boolean expanded){
		// A null state, which the adapter passes for flattened sections, is drawn the same as a
		// collapsed one.
		if(expanded==null || !expanded){
			isExpanded=false;
			setBackgroundColor(hasChildBackground);
			nameView.setTextColor(hasChildTextColor);
			expandedView.setVisibility(ImageView.VISIBLE);
			expandedView.setImageResource(R.drawable.chevron_right);
		}else{
			setBackgroundColor(hasChildBackground);
			nameView.setTextColor(hasChildTextColor);
			expandedView.setVisibility(ImageView.VISIBLE);
			expandedView.setImageResource(R.drawable.chevron_down);
			isExpanded=true;
		}
	}

	public void setDetail(DrugDetail detail, boolean showSectionText){
		nameView.setText(detail.getSectionName());
		// The check runs on the section name just set, before it is replaced with the fixed label,
		// so every matching row reads "Boxed Warning" in red on near-black.
		if(nameView.getText().toString().toLowerCase().startsWith(BLACKBOX_WARNING)){
			nameView.setText("Boxed Warning");
			setBackgroundColor(blackboxBackground);
			nameView.setTextColor(blackboxTextColor);
			exclamationView.setVisibility(ImageView.VISIBLE);
			expandedView.setImageResource(R.drawable.red_chevron_right);
		}else{
			// A reused row may have shown a boxed warning, so the mark is hidden again and the
			// chevron is redrawn from the state that setExpanded stored.
			exclamationView.setVisibility(ImageView.INVISIBLE);
			if(isExpanded){
				expandedView.setImageResource(R.drawable.chevron_down);
			}else{
				expandedView.setImageResource(R.drawable.chevron_right);
			}
		}
		// A flattened section has no child rows, so its row shows the start of its one detail's
		// text. The IV Compatibility row has no text.
		String summary = showSectionText && detail.getMonograph()!=null ? detail.getMonographText() : "";
		// Excerpts over 100 characters are cut to 100 and given the shared suffix, so a
		// 250-character text shows as 103 characters.
		if(summary.length() > DrugDetailListAdapter.MAX_FLATTENED_MONOGRAPH_LENGTH){
			summary = summary.substring(0, DrugDetailListAdapter.MAX_FLATTENED_MONOGRAPH_LENGTH) + DrugDetailSubsectionView.MONO_TRUNCATION_SUFFIX;
		}
		summaryView.setText(summary);
		// GONE rather than INVISIBLE, so a row without an excerpt shrinks back to the height of
		// its name.
		summaryView.setVisibility(summary.length() > 0 ? VISIBLE : GONE);
	}


}
