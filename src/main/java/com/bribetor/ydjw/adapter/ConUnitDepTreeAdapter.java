/*
 * Shows department rows from a cursor as tree nodes with a name and a count, and highlights the
 * one selected row with the skin's icon and background. getItem and getView both move the shared
 * cursor to the requested position before reading. The selected position is set through
 * setSelItem, which redraws the list. Each row carries a UnitDepHolder tag with the department's
 * id, name and code for click handlers.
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

public class ConUnitDepTreeAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private Cursor cursor;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selItem = -1;
	
	public ConUnitDepTreeAdapter(Context context, Cursor cursor) {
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
		// Returns only whether the shared cursor could move there, and leaves it on that row.
		return cursor.moveToPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		UnitDepHolder holder = new UnitDepHolder();
		
		// Positions the cursor first; every getString below reads the current row.
		cursor.moveToPosition(position);
		
		View view  = layoutInflater.inflate(R.layout.contact_tree, null);
		holder.view = view;
		// Columns 1, 3 and 4 hold the id, name and code. The count shown comes from column 6 and
		// is not kept in the holder.
		holder.depId = cursor.getString(1) ;
		holder.depName = cursor.getString(3);
		holder.depCode = cursor.getString(4);
		 
		ImageView icon  = (ImageView)view.findViewById(R.id.icon);
		TextView depName = (TextView)view.findViewById(R.id.name);
		depName.setText(holder.depName);
		TextView depSize = (TextView)view.findViewById(R.id.count);
		
		depSize.setText(cursor.getString(6));
		
		view.setTag(holder);
		
		// Both branches set text colour, badge, icon and background, so the selected and normal
		// looks never mix.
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
		// Makes visible rows redraw so the highlight moves.
		notifyDataSetChanged();
	}

	public class UnitDepHolder{
		public View view;
		public String depId;
		public String depName;
		public String depCode;
	}
}
