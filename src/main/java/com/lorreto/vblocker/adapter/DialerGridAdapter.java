/*
 * A grid adapter for a phone keypad: each string in the key array becomes a cell showing the key
 * and, beneath it, the letters printed on a standard keypad for that digit. getItem returns null
 * and getItemId returns 0 for every position, so only the count and the position matter.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorreto.vblocker.R;

public class DialerGridAdapter extends BaseAdapter{

	private Context context;
	/**
	 * One cell per element; its length is the grid's count.
	 */
	private final String[] keys;
	

	public DialerGridAdapter(Context context,String[] keys) {
		this.context=context;
		this.keys=keys;
		
	}

	@Override
	public int getCount() {
		return keys.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetched from the stored context on every call rather than cached.
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DialerViewHolder holder;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.dialer_grid_item, null);
			holder=new DialerViewHolder();
			holder.numberView=(TextView)convertView.findViewById(R.id.grid_num_textView);
			holder.letterView=(TextView)convertView.findViewById(R.id.grid_letter_textView);
			convertView.setTag(holder);
		}
		String number=keys[position];
		holder=(DialerViewHolder)convertView.getTag();
		// A null key leaves the cell unbound, so a recycled cell keeps its previous text.
		if(holder!=null && number!=null){
	
			holder.numberView.setText(keys[position]);
			// Keys are matched as whole strings: "1" gets an empty letter line, "0" shows "+", and
			// "*", "#" or any other key gets a single space. Example: the key "7" shows "pqrs".
			if(number.equalsIgnoreCase("1")){
				holder.letterView.setText("");
			}else if(number.equalsIgnoreCase("2")){
				holder.letterView.setText("abc");
			}else if(number.equalsIgnoreCase("3")){
				holder.letterView.setText("def");
			}else if(number.equalsIgnoreCase("4")){
				holder.letterView.setText("ghi");
			}else if(number.equalsIgnoreCase("5")){
				holder.letterView.setText("jkl");
			}else if(number.equalsIgnoreCase("6")){
				holder.letterView.setText("mno");
			}else if(number.equalsIgnoreCase("7")){
				holder.letterView.setText("pqrs");
			}else if(number.equalsIgnoreCase("8")){
				holder.letterView.setText("tuv");
			}else if(number.equalsIgnoreCase("9")){
				holder.letterView.setText("wxyz");
			}else if(number.equalsIgnoreCase("*")){
				holder.letterView.setText(" ");
			}else if(number.equalsIgnoreCase("0")){
				holder.letterView.setText("+");
			}else if(number.equalsIgnoreCase("#")){
				holder.letterView.setText(" ");
			}else{
				holder.letterView.setText(" ");
			}
			
		}
		
		return convertView;
	}

	static class DialerViewHolder{
		TextView numberView;
		TextView letterView;
	}
}
