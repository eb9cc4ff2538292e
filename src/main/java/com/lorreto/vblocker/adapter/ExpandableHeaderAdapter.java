/*
 * An expandable-list adapter over BlockRecord groups. Each group row shows a record's label,
 * address and reason, and its children are the strings in the record's numbers list, one per child
 * row. Both kinds of row are inflated fresh on every call and convertView is never reused.
 * Children are reported only when the record's pattern is non-null.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.BlockRecord;

import java.util.ArrayList;

public class ExpandableHeaderAdapter extends BaseExpandableListAdapter {
	private ArrayList<BlockRecord> groups;
	private Context context;
	private LayoutInflater layoutInflater;
	private boolean loaded=false;

	public ExpandableHeaderAdapter(Context context) {
		this.context=context;
		this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setGroups(ArrayList<BlockRecord> groups) {
		this.groups = groups;
		notifyDataSetChanged();
	}	

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Throws if groups is null; getGroupCount reports 0 in that case.
		BlockRecord header=getGroupAt(groupPosition);
		// Inflating against the parent with attach false keeps the parent's layout params without
		// adding the view.
		View view=layoutInflater.inflate(R.layout.expandable_header_layout,parent,false);
		((TextView)view.findViewById(R.id.header_textview)).setText(header.getLabel());
		((TextView)view.findViewById(R.id.version_code_textview)).setText(header.getAddress());
		((TextView)view.findViewById(R.id.date_textview)).setText(header.getReason());

		return view;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		String subHeader=getChildAt(groupPosition,childPosition);
		View view=layoutInflater.inflate(R.layout.expandable_sub_header_layout,parent,false);
		((TextView)view.findViewById(R.id.sub_header_textview)).setText(subHeader);
		
		return view;
	}
	
	public BlockRecord getGroupAt(int groupPosition){
		return groups.get(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildAt(groupPosition,childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public String getChildAt(int groupPosition,int childPosition){
		// Reads the same numbers list whose size getChildrenCount reports.
		return groups.get(groupPosition).getNumbers().get(childPosition);
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Example: a record with a pattern and three numbers yields 3; with a null pattern it
		// yields 0 even when numbers exist. A record whose pattern is set must also have a
		// non-null numbers list.
		boolean valid=groups!=null && groups.get(groupPosition).getPattern()!=null;
		return valid?groups.get(groupPosition).getNumbers().size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupAt(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups==null?0:groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isEmpty() {
		// Counts a null list the same as an empty one.
		return groups==null || groups.isEmpty();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
}
