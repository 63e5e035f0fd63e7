/*
 * Lists week entries as rows of weekday and date, and highlights at most one row, chosen by index
 * through setSelItem.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.List;
import java.util.Map;

public class MeetingWeekAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String, String>> data ;
	/**
	 * Index of the highlighted row. -1 matches no position, so nothing is highlighted at first.
	 */
	private int selItem = -1;

	public MeetingWeekAdapter(Context context, List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = data.get(position);
		View view = layoutInflater.inflate(R.layout.meeting_tree, null);
		TextView week = (TextView) view.findViewById(R.id.meeting_week);
		// This local TextView hides the field of the same name inside getView.
		TextView data = (TextView) view.findViewById(R.id.meeting_data);

		week.setText(map.get("week"));
		data.setText(map.get("date"));
		
		// Every fresh row gets one of the two backgrounds, so exactly the selected index shows the
		// highlight.
		if(position == selItem)
			view.setBackgroundResource(R.drawable.meeting_tree_bg_sel);
		else
			view.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
		
		return view;
	}

	public int getSelItem() {
		return selItem;
	}

	/**
	 * notifyDataSetChanged redraws the visible rows, so the old highlight clears and the new one
	 * appears.
	 */
	public void setSelItem(int selItem) {
		this.selItem = selItem;
		notifyDataSetChanged();
	}
}
