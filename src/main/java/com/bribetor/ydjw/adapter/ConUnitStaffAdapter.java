/*
 * Does the same row binding as the personal list, for department and group members of the unit
 * directory. Each row shows the name and phone, and a tap opens ConUnitViewActivity with id, name,
 * phone, office, family and email as extras. bindView reads columns only by position, so the
 * cursor can come from either table. Strings are taken straight from cursor.getString, so a null
 * column reaches setText and the extra as null.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitViewActivity;

/**
 * 单位通讯录人员列表(部门人员与群组人员)，点击一行打开联系人查看界面
 */
public class ConUnitStaffAdapter extends CursorAdapter {

	private LayoutInflater layoutInflater;

	public ConUnitStaffAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates; bindView sets the text and the listener for each row, whether the view is
		// new or recycled.
		return layoutInflater.inflate(R.layout.contact_list_unit_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// unit_dept_user and unit_group_user share the column order: 1 user_id, 2 user_name,
		// 3 user_phone, 4 office_tel, 5 home_tel, 6 user_email (email in the group table).
		final String id = cursor.getString(1);
		final String name = cursor.getString(2);
		final String phone = cursor.getString(3);
		final String office = cursor.getString(4);
		final String family = cursor.getString(5);
		final String email = cursor.getString(6);

		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(name);

		TextView phoneView = (TextView) view.findViewById(R.id.phnoe);
		phoneView.setText(phone);

		// 查看联系人; the tables hold no post, so ConUnitViewActivity shows it blank.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ConUnitViewActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				intent.putExtra("phone", phone);
				intent.putExtra("office", office);
				intent.putExtra("family", family);
				intent.putExtra("email", email);
				v.getContext().startActivity(intent);
			}
		});
	}

}
