package com.torleno.druginfonative;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torleno.druginfonative.db.DrugSummaryInfo;

import java.util.ArrayList;
import java.util.List;

public class DrugInfoHelper {
	/**
	 * Private constructor so helper can't be instantiated.
	 */
	private DrugInfoHelper(){ }


	/*
	 * returns the entries whose name matches the given drug name exactly,
	 * or the first entry when there is no exact match
	 */
	public static List<DrugSummaryInfo> checkWithDrugInfoApp(List<DrugSummaryInfo> pdrugInfos, String pdrugName){
		List<DrugSummaryInfo> matchingDrugs = new ArrayList<DrugSummaryInfo>();
		for(DrugSummaryInfo drugInfo : pdrugInfos){
			// Matching is exact and case-sensitive.
			if(drugInfo.getName().equals(pdrugName)){
				matchingDrugs.add(drugInfo);
			}
		}
		//if there is no exact match between the passed in drug name and the one from content provider query result returns the first result as a match
		if(matchingDrugs.isEmpty() && pdrugInfos.isEmpty()==false){
			matchingDrugs.add(pdrugInfos.get(0));
		}
		return matchingDrugs;
	}

	
	/**
	 * queries the IV compatibility content provider for matching drugs
	 * and returns their names and ids
	 */
	public static List<DrugSummaryInfo> checkDrugWithCP(Context context, String whereClause, String orderBy) {
		List<DrugSummaryInfo> dInfo = new ArrayList<DrugSummaryInfo>();
		try {
			// No projection is given, so columns are read by index: 0 name, 1 agent id, 2 value
			// id, 3 IV id.
			Cursor cursor = context.getContentResolver().query(Uri.parse(DrugInfoConstants.IVCOMPATIBILITY_CONTENT_URI), null, whereClause, null, orderBy);
			// A null cursor yields an empty list.
			if(cursor!=null){
				while(cursor.moveToNext()){
					DrugSummaryInfo dsInfo = new DrugSummaryInfo();
					dsInfo.setName(cursor.getString(0));
					dsInfo.setAgentId(cursor.getInt(1));
					dsInfo.setValueId(cursor.getString(2));
					dsInfo.setIvId(cursor.getInt(3));
					dInfo.add(dsInfo);
				}
				cursor.close();
			}
		} catch (SecurityException e) {
			// A missing permission on the provider is logged and treated as no matches.
			Log.i("Druginfo-driginfohelper", "checkDrugWithCP: "+e);
		}
		return dInfo;
	}

	
}
