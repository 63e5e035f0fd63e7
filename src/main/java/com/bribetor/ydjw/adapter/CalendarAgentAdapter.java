/*
 * Shows a list of people, each row a name and a checkbox, and records which rows are ticked so the
 * caller can read back the chosen ids and names. The constructor fills a parallel list of flags,
 * one false per row. The shared checkbox listener writes into that list by the row index kept in
 * the checkbox tag. Both getters walk it in row order.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CalendarAgentAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * One flag per row of list, at the same index; it is sized only in the constructor.
	 */
	private List<Boolean> checkedState = new ArrayList<Boolean>();
	
	public CalendarAgentAdapter(Context context,List ls) {
		this.list = ls;
		layoutInflater = LayoutInflater.from(context);
		for(int i = 0;i<ls.size();i++){
			checkedState.add(i, false);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int location, View view, ViewGroup parent) {
		
		View itemView = layoutInflater.inflate(R.layout.calendar_agent_listitem, null);
		TextView tvName = (TextView)itemView.findViewById(R.id.tv_name);
		CheckBox cbState = (CheckBox)itemView.findViewById(R.id.cb_state);
		// The tag carries the row index to the single shared listener, which has no other way to
		// know which row changed.
		cbState.setTag(location);
		// The box is ticked before the listener is attached, so restoring the state does not write
		// back into checkedState.
		if (checkedState.get(location)) {
			cbState.setChecked(true);
		}
		tvName.setText(list.get(location).get("MANDATORY_NAME"));
		cbState.setOnCheckedChangeListener(onCheckedChangeListener);
		return itemView;
	}
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton btn,boolean checked) {
			int location = (Integer) btn.getTag();
			checkedState.set(location, checked);
		}
	};
	
	public String getCheckUser(){
		String checkUser = "";
		// Each checked row's MANDATORY_ID is followed by a comma, so two ticked rows give "a,b,"
		// and none gives an empty string.
		for (int i=0;i<checkedState.size();i++){
			if (checkedState.get(i)){
				checkUser = checkUser + list.get(i).get("MANDATORY_ID")+",";
			}
		}
		return checkUser;
	}
	
	public String getCheckUserName(){
		String checkUserName = "";
		for (int i=0;i<checkedState.size();i++){
			if (checkedState.get(i)){
				checkUserName = checkUserName + list.get(i).get("MANDATORY_NAME")+",";
			}
		}
		return checkUserName;
	}
}
