/*
 * Shows a list of AppInfo entries as single-choice rows, each with a version text, a package name
 * and a check image. The caller supplies the list with setItems and the chosen index with
 * setSelectedPosition. getView then marks as checked only the row whose index equals that index. A
 * holder is created once per inflated row and read back from the view tag on reuse.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.AppInfo;

import java.util.ArrayList;

public class BackupFileAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<AppInfo> items;
	/**
	 * Index of the checked row, starting at 0; setItems does not reset it, so after a shorter list
	 * is set it can point past the end.
	 */
	private int selectedPosition = 0;

	public BackupFileAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public AppInfo getSelectedItem() {
		// Goes through getItemAt, so it returns null while no list has been set.
		return getItemAt(selectedPosition);
	}

	public void setItems(ArrayList<AppInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final AppInfo item = getItemAt(position);

		View view = convertView;

		// A holder is built only for a freshly inflated row; recycled rows reuse the one already
		// stored in their tag.
		if (view == null) {

			view = inflater.inflate(R.layout.backupfile_item_layout, null);

			BackupFileHolder holder = new BackupFileHolder();

			holder.pathView = (TextView) view.findViewById(R.id.file_path_textview);
			holder.nameView = (TextView) view.findViewById(R.id.file_name_textview);
			holder.checkView = (ImageView) view.findViewById(R.id.check_imageview);

			view.setTag(holder);

		}

		BackupFileHolder holder = (BackupFileHolder) view.getTag();

		if (holder != null && item != null) {

			// Every bind sets the background one way or the other, so a recycled row never keeps
			// the previous row's checked mark.
			if (selectedPosition == position)
				holder.checkView.setBackgroundResource(R.drawable.rd_checked);
			else
				holder.checkView.setBackgroundResource(R.drawable.rd_unchecked);
			
			holder.pathView.setText(item.getVersion());
			holder.nameView.setText(item.getPackageName());

		}
		return view;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public AppInfo getItemAt(int position) {
		// Valid positions are 0 to getCount()-1; with no list set it returns null and getView
		// leaves the row unfilled.
		return items != null ? items.get(position) : null;
	}

	static class BackupFileHolder {
		TextView pathView;
		TextView nameView;
		ImageView checkView;
	}

}
