/*
 * Feeds a ListView from a list of type maps, one row per map in list order, so parents and
 * children appear exactly as the caller ordered them. getView reuses convertView when it gets one
 * and sets both icons and the name on every call, so a recycled row never keeps another type's
 * text. The list is held by reference, so the caller must call notifyDataSetChanged for changes to
 * show.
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

/**
 * 公告类型列表：一级类型(TALK_LIST)后紧跟其子类型(TALK_SUB)，每行显示类型名称
 */
public class NoticeMainAdapter extends BaseAdapter {
	private List<Map<String, String>> data;
	private LayoutInflater layoutInflater;

	public NoticeMainAdapter(Context context, List<Map<String, String>> data) {
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return this.data.size();
	}

	/**
	 * The row's type map; NoticeMainActivity reads TALK_TYPE_ID and TALK_TYPE_NAME from it.
	 */
	public Object getItem(int position) {
		return this.data.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so a row's id shifts whenever the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = this.data.get(position);
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.notice_main_list_item, null);
		}
		// Parent and child maps carry the same keys, so every row is drawn the same way: type icon,
		// name, arrow.
		ImageView pic = (ImageView) view.findViewById(R.id.notice_main_pic);
		pic.setImageResource(R.drawable.icon_notice_before);
		TextView kind = (TextView) view.findViewById(R.id.notice_kind);
		kind.setText(map.get("TALK_TYPE_NAME"));
		ImageView picEnd = (ImageView) view.findViewById(R.id.notice_main_pic_end);
		picEnd.setImageResource(R.drawable.icon_notice_back);
		return view;
	}

}
