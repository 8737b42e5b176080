/*
 * Backs a list of drug classes by turning each DrugClassSummaryInfo into a DrugSummaryInfoView
 * that shows only the class name. A recycled row view is reused when the list hands one over.
 */
package com.torleno.druginfonative;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torleno.druginfonative.db.DrugClassSummaryInfo;

import java.util.List;

/**
 * Adapter for drug class summary info views. Converts {@link DrugClassSummaryInfo}s into
 * {@link DrugSummaryInfoView}s
 */
public class DrugClassSummaryInfoListAdapter extends ArrayAdapter<DrugClassSummaryInfo> {
    Context context;

    public DrugClassSummaryInfoListAdapter(Context context, List<DrugClassSummaryInfo> drugs) {
        // No layout resource is passed because getView builds every row view itself.
        super(context,-1,drugs);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrugClassSummaryInfo info = getItem(position);

        DrugSummaryInfoView infoView;

        // A recycled view of any other type is ignored, and a new row view is created in its
        // place.
        if (convertView != null && convertView instanceof DrugSummaryInfoView) {
            infoView = (DrugSummaryInfoView) convertView;
        } else {
            infoView = new DrugSummaryInfoView(context);
        }

        infoView.setName(info.getName());

        return infoView;
    }
}
