package com.torleno.druginfonative;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import com.torleno.druginfonative.db.DrugDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *
 *
 * Adapter for listing a drug's details.
 *
 * Details/monographs are grouped into sections,
 * and each has a sub-section, and the tier of detail varies
 * between section and subsection.  Also, some sections only
 * have one member.  This class suppresses level of the hierarchy
 * which is redundant, such as a group with a single detail.
 *
 * This adapter introduces the notion of "groups" of details,
 * which will be called sections
 *
 */
public class DrugDetailListAdapter implements ExpandableListAdapter {

	/**********************************/
	/****      Constants           ****/
	/**********************************/

	// when combining group and child IDs, we multiply by a factor of the
	// maximum likely number of children per group
	static final long COMBINED_ID_GROUP_FACTOR = 10000000;

	// for our typical drug reference, there are four sections of details
	static final int GROUP_COUNT = 4;

	// for our typical drug reference, maximum length for displaying
	// monograph text summary when it is flattened
	static final int MAX_FLATTENED_MONOGRAPH_LENGTH = 100;


	/**********************************/
	/****      Members             ****/
	/**********************************/
	Context context;
	/**
	 * Section ids in order of first appearance; a group position is an index into this list.
	 */
	List<Long> groupIds;
	ArrayList<DrugDetail> detailList;
	/**
	 * Section id to its details. Holds exactly the ids in groupIds.
	 */
	Map<Long,GroupState> groupedDetails;
	List<DataSetObserver> observers = new LinkedList<DataSetObserver>();


	/**********************************/
	/****     Interior classes ****/
	/**********************************/

	/**
	 * Saves state of details by section, so we can decide whether to expand
	 * or flatten
	 *
	 */
	static class GroupState{
		public GroupState(ArrayList<DrugDetail> list){
			this.groupedDetails = list;
		}

		// never null
		ArrayList<DrugDetail> groupedDetails;

		// when non-null, this group has been expanded or collapsed
		// when null, that means no such command was done
		Boolean expanded;

		public void setExpanded(Boolean isExpanded){
			this.expanded = isExpanded;
		}

		public Boolean getExpanded(){
			return this.expanded;
		}

		public ArrayList<DrugDetail> getDetails(){
			return groupedDetails;
		}
	}



	/**********************************/
	/****          API            ****/
	/**********************************/
	public DrugDetailListAdapter(Context aContext){
		context = aContext;
	}

	/**
	 * Sets the reference data to be summarized
	 * The caller of this method must call notifyDataSetChanged
	 */
	public void setDetails(ArrayList<DrugDetail> details){
		// Details must not be null. The list is kept by reference, not copied.
		detailList = details;

		// Both maps are rebuilt on every call, so any expand or collapse state from a previous
		// list is lost.
		groupedDetails = new HashMap<Long,GroupState>();
		groupIds = new ArrayList<Long>();

		// Details of one section need not be adjacent. Groups keep first-appearance order, and
		// details keep input order within their group.
		for(DrugDetail detail : detailList){
			ArrayList<DrugDetail> content = groupedDetails.get(detail.getSectionId())==null?
					null:groupedDetails.get(detail.getSectionId()).getDetails();
			if(content==null){
				ArrayList<DrugDetail> group = new ArrayList<DrugDetail>();
				groupedDetails.put(detail.getSectionId(), new GroupState(group));
				groupIds.add(detail.getSectionId());
				content = group;
			}
			content.add(detail);
		}
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Position is mapped to a section id first, so positions follow groupIds order.
		GroupState group = groupedDetails.get(getGroupId(groupPosition));
		return group.getDetails().get(childPosition);
	}


	@Override
	public long getChildId(int groupPosition, int childPosition) {
		DrugDetail detail = (DrugDetail)getChild(groupPosition, childPosition);
		// The subsection id becomes the child part of getCombinedChildId, which keeps the
		// stable-id promise only while it stays within that method's range.
		return detail.getSubsectionId();
	}


	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DrugDetailSubsectionView subsectionView = null;

		if(convertView!=null && convertView instanceof DrugDetailSubsectionView){
			subsectionView = (DrugDetailSubsectionView)convertView;
		}else{
			subsectionView = new DrugDetailSubsectionView(context);
		}
		subsectionView.setDetail((DrugDetail)getChild(groupPosition, childPosition));
		return subsectionView;
	}


	/**
	 * Only a group with exactly one detail is flattened. A null or empty list never is.
	 */
	boolean shouldFlattenGroup(List<DrugDetail> contents){
		final boolean result;
		if(contents!=null && contents.size()==1){
			// groups (AKA sections) don't always produce immediately meaningful headings
			// so when they contain only one instance, we flatten them
			result=true;
		}else{
			result=false;
		}

		return result;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		GroupState group = (GroupState)getGroup(groupPosition);
		ArrayList<DrugDetail> details = group.getDetails();
		// A flattened group reports zero children, so its header row stands for its single detail.
		return details!=null && !this.shouldFlattenGroup(details)?details.size():0;
	}


	@Override
	public Object getGroup(int groupPosition) {
		long groupId = getGroupId(groupPosition);
		return groupedDetails.get(groupId);
	}


	@Override
	public int getGroupCount() {
		return groupIds.size();
	}


	@Override
	public long getGroupId(int groupPosition) {
		return groupIds.get(groupPosition);
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		DrugDetailSectionView sectionView = null;

		if(convertView!=null && convertView instanceof DrugDetailSectionView){
			sectionView = (DrugDetailSectionView)convertView;
		}else{
			sectionView = new DrugDetailSectionView(context);
		}

		GroupState grp = ((GroupState)getGroup(groupPosition));
		// Safe, because a group is only created when a detail is added to it, so it is never
		// empty.
		DrugDetail title = grp.getDetails().get(0);

		boolean flattenGroup = shouldFlattenGroup(grp.getDetails());
		// A group that can expand starts collapsed on first display. After that, only
		// onGroupExpanded and onGroupCollapsed change it.
		if(flattenGroup==false && grp.getExpanded()==null){
			grp.setExpanded(false);
		}else if(flattenGroup==true){
			// group which should be flattened is never expanded
			grp.setExpanded(null);
		}

		// Must come before setDetail. setExpanded resets the colours, and setDetail then overrides
		// them for a boxed warning.
		sectionView.setExpanded(grp.getExpanded());
		sectionView.setDetail(title, flattenGroup);

		return sectionView;
	}


	@Override
	public boolean isEmpty() {
		// Counts all details. Zero details also means zero groups.
		return detailList.size()==0;
	}


	@Override
	public void onGroupCollapsed(int groupPosition) {
		GroupState grp = (GroupState)getGroup(groupPosition);
		grp.setExpanded(false);
	}


	@Override
	public void onGroupExpanded(int groupPosition) {
		GroupState grp = (GroupState)getGroup(groupPosition);
		grp.setExpanded(true);
	}


	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		Log.i(getClass().getSimpleName(), "registerDataSetObserver");
		observers.add(observer);
	}


	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Call after setDetails so the list view re-reads groups and children.
	 */
	public void notifyDataSetChanged(){
		for(DataSetObserver observer : this.observers){
			observer.onChanged();
		}
	}

	/**********************************/
	/****      Trivial methods     ****/
	/****      THIS BLOCK OF API ****/
	/****      BOILERPLATE!!     ****/
	/**********************************/
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Calculates a single ID which is unique across group and child
	 */
	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Example: group 3, child 42 gives 30000042. Child ids must stay within 0..9999998.
		// Otherwise they overlap the next group's range or its combined group id.
		return groupId*COMBINED_ID_GROUP_FACTOR + childId;
	}

	/**
	 * Calculates a single ID for a group which is unique across groups and children
	 * by scaling the group ID and subtracting one
	 */
	@Override
	public long getCombinedGroupId(long groupId) {
		// Example: group 3 gives 29999999, just below group 3's first child id 30000000. Group ids
		// above roughly 9.2e11 overflow the long.
		return groupId * COMBINED_ID_GROUP_FACTOR - 1;
	}



	/**
	 * Our impl always returns true, since we use a unique integer ID
	 * for groups and children.  Though if filtering changes this
	 * Must be verified to still hold true or the return must change.
	 */
	@Override
	public boolean hasStableIds() {
		// Holds only while the ids fed to getCombinedChildId and getCombinedGroupId stay within
		// their ranges.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
