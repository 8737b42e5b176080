/*
 * Adapts a list of drug summaries to a list view, showing each one as a row with the drug's
 * search-formatted name. Rows are reused when the supplied view is already a DrugSummaryInfoView.
 */
package com.torleno.druginfonative;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torleno.druginfonative.db.DrugSummaryInfo;

import java.util.List;

public class DrugSummaryInfoListAdapter extends ArrayAdapter<DrugSummaryInfo> {

	Context context;

	public DrugSummaryInfoListAdapter(Context context, List<DrugSummaryInfo> objects) {
		// The resource argument is -1 because getView below builds its own rows and inflates no
		// layout.
		super(context, -1, objects);
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 *
	 * Reuses or creates a view showing the drug's search formatted name.
	 *
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		DrugSummaryInfo drugInfo = this.getItem(position);
		DrugSummaryInfoView dInfoView = null;

		// Any other view type is not reused, since only DrugSummaryInfoView offers setName.
		if(convertView!=null && convertView instanceof DrugSummaryInfoView){
			dInfoView = (DrugSummaryInfoView)convertView;
		}else{
			dInfoView = new DrugSummaryInfoView(context);
		}

		dInfoView.setName(drugInfo.getSearchFormattedName());

		return dInfoView;
	}

}
