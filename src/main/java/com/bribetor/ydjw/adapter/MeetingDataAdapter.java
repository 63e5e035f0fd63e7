/*
 * Shows meetings from maps keyed by column name, one row each with title, room, time span,
 * applicant and an icon chosen by the IS_USER_SELF value.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.List;
import java.util.Map;

public class MeetingDataAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String, String>> data;

	public MeetingDataAdapter(Context context, List<Map<String, String>> data) {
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
		View view = layoutInflater.inflate(R.layout.meeting_list_item, null);

		ImageView isJoin = (ImageView) view.findViewById(R.id.meet_join);
		TextView title = (TextView) view.findViewById(R.id.meet_title);
		TextView room = (TextView) view.findViewById(R.id.meet_room);
		// This local TextView hides the field of the same name inside getView.
		TextView data = (TextView) view.findViewById(R.id.meet_date);
		TextView proposer = (TextView) view.findViewById(R.id.meet_proposer);

		title.setText(map.get("MEET_TITLE"));
		// append keeps any text the layout already gives these views and adds the value after it.
		// A new row is inflated on each call, so values do not pile up.
		room.append(map.get("M_ROOM_NAME"));
		data.append(map.get("MEET_DATE") + "   " + map.get("MEET_START_TIME")
				+ " ~ " + map.get("MEET_END_TIME"));
		proposer.append(map.get("APPLY_PERSON"));
		// Each map must hold IS_USER_SELF, because a missing key gives null and the equals call
		// then throws. Only "ok" selects the join icon.
		if (map.get("IS_USER_SELF").equals("ok"))
			isJoin.setBackgroundResource(R.drawable.meeting_item_join);
		else
			isJoin.setBackgroundResource(R.drawable.meeting_item_non);
		return view;
	}
}
