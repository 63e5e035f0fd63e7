/*
 * Binds rows of the personal contact cursor to list items. Each row shows the name and mobile
 * number, and a tap opens ConPersonalViewActivity with all six fields passed as string extras.
 * CursorAdapter calls newView only when it has no view to reuse, and it calls bindView for every
 * row, so everything a row shows is set again in bindView. Values are read once into finals so the
 * anonymous listener can capture them, and StringHelper.convertToString turns each column into a
 * string before it is used.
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

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConPersonalViewActivity;

/**
 * 个人通讯录人员列表，点击一行打开个人联系人查看界面(可由此编辑)
 */
public class ConPersonStaffAdapter extends CursorAdapter {

	/**
	 * Created once from the constructor's context and reused for every inflated row.
	 */
	private LayoutInflater layoutInflater;

	public ConPersonStaffAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup parent) {
		// Returns an empty item; bindView always follows and fills in its contents.
		return layoutInflater.inflate(R.layout.contact_list_person_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// personal_group_user columns: 1 user_id, 2 user_name, 3 user_phone, 4 office_tel,
		// 5 home_tel, 6 email; nulls become "" as in ConPersonSelAdapter.
		final String id = StringHelper.convertToString(cursor.getString(1));
		final String name = StringHelper.convertToString(cursor.getString(2));
		final String phone = StringHelper.convertToString(cursor.getString(3));
		final String office = StringHelper.convertToString(cursor.getString(4));
		final String family = StringHelper.convertToString(cursor.getString(5));
		final String email = StringHelper.convertToString(cursor.getString(6));

		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(name);

		TextView phoneView = (TextView) view.findViewById(R.id.phnoe);
		phoneView.setText(phone);

		// 查看联系人; the table holds no post, so the view and edit screens get it blank.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ConPersonalViewActivity.class);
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
