/*
 * Shows one cursor row per list item as a tree node with a name and a count. The selected row is
 * drawn with the skin's highlighted icon and background. getItem and getView share the cursor, and
 * each moves it to the requested position before use. setSelItem stores the chosen position and
 * redraws. Each row's PersonHolder tag gives click handlers the node's id, name and count.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.ydjw.activity.NmaSkinManager;
import com.bribetor.ydjw.activity.R;

public class ConPersonTreeAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	private Cursor cursor;
	/**
	 * Position of the highlighted row; -1 highlights none.
	 */
	private int selItem = -1;
	
	public ConPersonTreeAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.cursor = cursor;
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Moves the shared cursor and returns whether the move succeeded, not a row object.
		return cursor.moveToPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PersonHolder holder = new PersonHolder();
		
		// Must come before the reads below, which take columns from wherever the cursor points.
		cursor.moveToPosition(position);
		
		View view  = layoutInflater.inflate(R.layout.contact_tree, null);
		holder.view = view;
		// Columns 1, 2 and 3 are the id, the name and the count text.
		holder.id = cursor.getString(1) ;
		holder.name = cursor.getString(2);
		holder.size = cursor.getString(3);
		
		 
		ImageView icon  = (ImageView)view.findViewById(R.id.icon);
		TextView depName = (TextView)view.findViewById(R.id.name);
		depName.setText(holder.name);
		TextView depSize = (TextView)view.findViewById(R.id.count);
		depSize.setText(holder.size);
		
		view.setTag(holder);
		
		// Both branches set every style, so a row never keeps the look of the other state.
		if(position == selItem){
			depName.setTextColor(depName.getResources().getColor(R.color.white));
			depSize.setBackgroundResource(R.drawable.bg_tips_orange);
			icon.setBackgroundResource(NmaSkinManager.con_tree_item_sel_icon);
			view.setBackgroundResource(NmaSkinManager.con_tree_item_sel_bg);
		}else{
			depName.setTextColor(depName.getResources().getColor(R.color.black));
			depSize.setBackgroundResource(R.drawable.bg_tips_blue);
			icon.setBackgroundResource(NmaSkinManager.con_tree_item_nor_icon);
			view.setBackgroundResource(R.drawable.con_tree_item_nor_bg);
		}
		
		return view;
	}

	public int getSelItem() {
		return selItem;
	}

	public void setSelItem(int selItem) {
		this.selItem = selItem;
		// Redraws the list so both the old and the new selection change.
		notifyDataSetChanged();
	}
	
	public class PersonHolder{
		public View view;
		public String id;
		public String name;
		public String size;
	}

}
