/*
 * Shows group rows from a cursor as tree nodes with a name and a count, and highlights one
 * selected position using skin resources. getItem and getView both move the one shared cursor, so
 * the row read is the one at the requested position. setSelItem records the choice and redraws.
 * The UnitGroupHolder tag gives click handlers the group's id, name and size.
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

public class ConUnitGroupTreeAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private Cursor cursor;
	/**
	 * Position of the highlighted row, or -1 for none.
	 */
	private int selItem = -1;
	
	public ConUnitGroupTreeAdapter(Context context, Cursor cursor) {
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
		// Returns whether moving the cursor succeeded, as a Boolean, and leaves the cursor on that
		// row.
		return cursor.moveToPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		UnitGroupHolder holder = new UnitGroupHolder();
		
		// Must come before the column reads below.
		cursor.moveToPosition(position);
		
		View view  = layoutInflater.inflate(R.layout.contact_tree, null);
		holder.view = view;
		// Column 1 is the id, column 2 the name and column 4 the count shown in the badge; column
		// 3 is skipped.
		holder.groupId = cursor.getString(1) ;
		holder.groupName = cursor.getString(2);
		holder.groupSize = cursor.getString(4);
		 
		ImageView icon  = (ImageView)view.findViewById(R.id.icon);
		TextView depName = (TextView)view.findViewById(R.id.name);
		depName.setText(holder.groupName);
		TextView depSize = (TextView)view.findViewById(R.id.count);
		
		depSize.setText(holder.groupSize);
		
		view.setTag(holder);
		
		// Each branch sets all four styles, so the look of one state never carries over to the
		// other.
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
		// Redraws so the new highlight shows.
		notifyDataSetChanged();
	}
	
	/**
	 * Tag object for a row, filled from the cursor in getView.
	 */
	public class UnitGroupHolder{
		public View view;
		public String groupId;
		public String groupName;
		public String groupSize;
		public String groupType;
	}

}
