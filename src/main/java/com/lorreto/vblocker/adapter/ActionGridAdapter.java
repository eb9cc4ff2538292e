/*
 * Fills a fixed grid of action cells for one AccountSettings entry, each cell holding a label and
 * an icon. getView reuses cells through ActionViewHolder and then chooses the text and image by
 * position. The first two cells query BlockerDao on every bind, so their label switches between
 * add and remove as the matching stored rule or whitelist entry appears or goes away. The
 * remaining cells show static text and icons.
 */
package com.lorreto.vblocker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;

public class ActionGridAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Entry whose getPassword and getUsername values seed the lookups in the first two cells; it
	 * must be non-null before the grid binds.
	 */
	private AccountSettings contact;
	/**
	 * Number of cells the grid asks for; with 9, getView is called for positions 0 through 8 only.
	 */
	private int count = 9;

	public ActionGridAdapter(Activity activity, AccountSettings contact) {
		inflater = LayoutInflater.from(activity);
		this.contact = contact;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Cells have no backing data, so the position itself serves as both the item and its id.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ActionViewHolder holder;
		// The first bind of a cell inflates it and caches its two child views in the tag, so
		// recycled cells skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dialog_grid_item, parent, false);
			holder = new ActionViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text_view);
			holder.icon = (ImageView) convertView.findViewById(R.id.image_view);

			convertView.setTag(holder);
		} else {
			holder = (ActionViewHolder) convertView.getTag();
		}
		Context context = parent.getContext();
		// Position selects the action; for example, position 2 always shows the report-spam text
		// and icon whatever the contact holds.
		switch (position) {
			case 0:
				// Builds a probe rule from the contact, with the label from getPassword and the
				// pattern from getUsername, only to ask BlockerDao whether a matching block entry
				// is stored; the rule is not saved here.
				RuleItem ruleItem = new RuleItem();
				ruleItem.setLabel(contact.getPassword());
				ruleItem.setPattern(contact.getUsername());
				// Both branches set the same icon, so only the text tells the user which way the
				// toggle goes.
				if (BlockerDao.isBlockItemExist(activity, ruleItem)) {
					holder.label.setText(activity.getString(R.string.remove_from_blocklist));
					holder.icon.setImageResource(R.drawable.ic_show_hide_notification);
				} else {
					holder.label.setText(activity.getString(R.string.add_to_blocklist));
					holder.icon.setImageResource(R.drawable.ic_show_hide_notification);
				}
				break;
			case 1:
				// Same probe approach for the whitelist, using a MessageItem whose subject and
				// body come from the contact.
				MessageItem messageItem = new MessageItem();
				messageItem.setSubject(contact.getPassword());
				messageItem.setBody(contact.getUsername());
				if (BlockerDao.isWhitelistExist(activity, messageItem)) {
					holder.label.setText(activity.getString(R.string.remove_from_whitelist));
					holder.icon.setImageResource(R.drawable.ic_whitelist);
				} else {
					holder.label.setText(activity.getString(R.string.add_to_whitelist));
					holder.icon.setImageResource(R.drawable.ic_whitelist);
				}
				break;
			case 2:
				holder.label.setText(context.getString(R.string.report_spam));
				holder.icon.setImageResource(R.drawable.ic_report_spam);
				break;
			case 3:
				holder.label.setText(context.getString(R.string.call));
				holder.icon.setImageResource(R.drawable.call_blocked);
				break;
			case 4:
				holder.label.setText(context.getString(R.string.send_text_message));
				holder.icon.setImageResource(R.drawable.sms_blocked);
				break;
			case 5:
				holder.label.setText(context.getString(R.string.add_to_contact));
				holder.icon.setImageResource(R.drawable.ic_add_contact);
				break;
			case 6:
				holder.label.setText(context.getString(R.string.edit_contact));
				holder.icon.setImageResource(R.drawable.ic_edit_contact);
				break;
			case 7:
				holder.label.setText(context.getString(R.string.copy_number));
				holder.icon.setImageResource(R.drawable.ic_copy_number);
				break;
			case 8:
				holder.label.setText(context.getString(R.string.favorite));
				holder.icon.setImageResource(R.drawable.ic_feedback);
				break;
			case 9:
				holder.label.setText(context.getString(R.string.edit_number_befor_call));
				holder.icon.setImageResource(R.drawable.ic_action_edit_number_befor_call);
				break;
			case 10:
				holder.icon.setImageResource(R.drawable.ic_action_user_block);
				break;
			case 11:
				holder.label.setText(context.getString(R.string.share_contact));
				holder.icon.setImageResource(R.drawable.ic_action_share);
				break;
		}
		return convertView;
	}

	/**
	 * Caches a cell's label and icon so that rebinding a recycled view avoids repeated lookups.
	 */
	static class ActionViewHolder {

		TextView label;
		ImageView icon;
	}

}
