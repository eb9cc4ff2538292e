/*
 * Supplies the views for an indexed contact list. Section titles come from a title layout, with a
 * TextView built in code when inflation fails; item rows are inflated and wrapped in
 * ContactViewHolder. The binding method fills a row from an IndexedContact. A row with a non-empty
 * sort key shows a letter badge at once; it then either hands the contact and holder to HomeLoader
 * or, for pinned contacts, loads a photo with Picasso and swaps the badge for the photo only on
 * success. The inflater comes lazily from the application context, and clear() nulls both it and
 * the context.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.lib.RoundedLetterView;
import com.lorreto.vblocker.tasks.HomeLoader;
import com.lorreto.vblocker.model.IndexedContact;
import com.lorreto.vblocker.util.VBlockerUtils;

import me.yokeyword.indexablelistview.c;

public class ContactIndexAdapter extends c<IndexedContact>{


	/**
	 * Created in the constructor and re-created on demand, because clear() or a null context can
	 * leave it null.
	 */
	private LayoutInflater layoutInflater;
	private Context context;

	public ContactIndexAdapter(Context context) {
		this.context=context;
		initInflater();
	}

	/**
	 * Does nothing when context is null, so the inflater stays null in that case.
	 */
	private void initInflater() {
		if(context!=null){
			layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}
	
	@Override
	protected TextView a(ViewGroup parent) {
		TextView tvTitle;
		// Any exception while inflating or looking up the title view, including a null inflater,
		// falls through to the title view built in code.
		try{
			if(layoutInflater==null){
				initInflater();
			}
			View view=layoutInflater.inflate(R.layout.contact_fragment_header_title_layout,parent,false);
			tvTitle =(TextView) view.findViewById(R.id.tv_title);
		}catch(Exception e){
			e.printStackTrace();
			Log.d("TEST","onCreateTitleViewHolder err-->"+e.getLocalizedMessage());
			tvTitle=createFallbackTitleView(context);
		}
		return tvTitle;
	}

	// Builds the header title in code when the layout cannot be inflated
	private TextView createFallbackTitleView(Context context) {
		TextView title=new TextView(context);
		int textSize = (int) context.getResources().getDimension(R.dimen.contact_header_text_size);
		int paddingLeft=(int) context.getResources().getDimension(R.dimen.dimen_20dip);
		int padding=(int) context.getResources().getDimension(R.dimen.dimen_10dip);
		title.setBackgroundColor(context.getResources().getColor(R.color.contact_header_bg));
		title.setPadding(paddingLeft,padding,0,padding);
		title.setTextColor(context.getResources().getColor(R.color.contact_header_color));
		title.setTextSize(textSize);
		return title;
	}

	@Override
	protected a_2 b(ViewGroup parent) {
		if(layoutInflater==null){
			initInflater();
		}
		View view=layoutInflater.inflate(R.layout.contact_fragment_item_layout,parent,false);
		return new ContactViewHolder(view);	
	}

	@Override
	protected void a(a_2 baseholder, IndexedContact item) {
		// The cast assumes the holder was created by b, which returns a ContactViewHolder.
		final ContactViewHolder holder=(ContactViewHolder)baseholder;
		holder.nameTextView.setText(item.getName());
		// The number line shows the sort key, which is also what selects the badge-and-photo path
		// below.
		holder.numberTextView.setText(item.getSortKey());
		
		
		
		// A non-empty sort key gets the badge first and a photo attempt next; an empty one gets
		// only a first-letter badge.
		if(!TextUtils.isEmpty(item.getSortKey())){
			
			holder.letterView.setVisibility(View.VISIBLE);
			holder.profileImageView.setVisibility(View.GONE);
			bindContactTitle(holder,item);
			
			// Unpinned contacts are passed with their holder to HomeLoader; pinned contacts have
			// their photo URI looked up here from the sort key.
			if(!item.isPinned()){
				HomeLoader.getInstance().start(context,item,holder);
				
			}else{
				Uri uri=VBlockerUtils.getContactUri(context,item.getSortKey());
				// The text check also rejects a Uri whose string form is the literal "null".
				if(uri!=null && !uri.toString().equals("null")){
					// The badge set above stays visible until Picasso reports success; onError
					// leaves the row as it is.
					Picasso.with(context).load(uri).into(holder.profileImageView,new Callback() {
						
						@Override
						public void onError() {
							
						}
						
						@Override
						public void onSuccess() {
							holder.profileImageView.setVisibility(View.VISIBLE);
							holder.letterView.setVisibility(View.GONE);
						}
					});
				}else{
					holder.letterView.setVisibility(View.VISIBLE);
					holder.profileImageView.setVisibility(View.GONE);
					bindContactTitle(holder,item);
				}
				
				
			}			
		}else{
			// Cancels any Picasso load still aimed at this recycled image view, so a late photo
			// from a previous contact cannot replace the badge.
			Picasso.with(context).cancelRequest(holder.profileImageView);
			holder.letterView.setVisibility(View.VISIBLE);
			holder.profileImageView.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(item.getName())){
				// Example: the name "anna" gives the badge "A".
				String c=item.getName().substring(0, 1).toUpperCase();
				holder.letterView.setTitleText(c);
			}else{
				String c=BlockerApplication.getUnknownString().substring(0, 1).toUpperCase();
				holder.letterView.setTitleText(c);	
			}
		}
		
	}

	/**
	 * Paints the badge teal and shows the item's index title. When that title is empty, it is
	 * first filled with the upper-cased first letter of the name, or of the unknown-contact string
	 * for a nameless contact. The result is stored on the item, so a title already set is kept on
	 * later binds. Any exception shows the badge with the unknown letter instead.
	 */
	private void bindContactTitle(ContactViewHolder holder, IndexedContact item) {
		try{
			holder.letterView.setBackgroundColor(context.getResources().getColor(R.color.material_deep_teal));
			if(!TextUtils.isEmpty(item.getName())){
				if(TextUtils.isEmpty(item.getIndexTitle())){
					item.setIndexTitle(item.getName().substring(0, 1).toUpperCase());
				}
				holder.letterView.setTitleText(item.getIndexTitle());		
			}else{
				if(TextUtils.isEmpty(item.getIndexTitle())){
					item.setIndexTitle(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
				}
				holder.letterView.setTitleText(item.getIndexTitle());
			}
		}catch(Exception ex){
			holder.letterView.setVisibility(View.VISIBLE);
			holder.profileImageView.setVisibility(View.GONE);
			String c=BlockerApplication.getUnknownString().substring(0, 1).toUpperCase();
			holder.letterView.setTitleText(c);			
		}
	}
	
	/**
	 * Looks up the row's four views once per inflated row, so rebinding a recycled row needs no
	 * further findViewById calls.
	 */
	public class ContactViewHolder extends a_2{
		private TextView numberTextView;
		private TextView nameTextView;
		public RoundedImageView profileImageView;
		public RoundedLetterView letterView;
		public ContactViewHolder(View itemView) {
			super(itemView);
			
			numberTextView=(TextView) itemView.findViewById(R.id.number_textview);
			nameTextView=(TextView) itemView.findViewById(R.id.name_textview);
			profileImageView =(RoundedImageView) itemView.findViewById(R.id.contact_profile_pic_imageview);
			letterView=(RoundedLetterView) itemView.findViewById(R.id.contact_rounded_letter_view);
		}
	}


	
	
	/**
	 * After this call the context and inflater are both null.
	 */
	public void clear(){
		layoutInflater=null;
		context=null;
	}
}
