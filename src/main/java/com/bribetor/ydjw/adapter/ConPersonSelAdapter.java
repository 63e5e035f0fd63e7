/*
 * Binds contact rows from a cursor to rows with a checkbox and keeps the selection in the shared
 * Cache.conPersonSel map, keyed by contact id. Because the map, not the view, holds the state,
 * ticks survive scrolling and rebinding.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.Contact;

public class ConPersonSelAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private Cursor cursor;

	public ConPersonSelAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
		this.cursor = cursor;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.contact_list_sel_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final Contact contact = new Contact();
		// Cursor columns 1, 2 and 3 are taken as id, name and phone.
		contact.setId(StringHelper.convertToString(cursor.getString(1)));
		contact.setUserName(StringHelper.convertToString(cursor.getString(2)));
		contact.setUserPhone(StringHelper.convertToString(cursor.getString(3)));

		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(contact.getUserName());

		TextView phnoe = (TextView) view.findViewById(R.id.phnoe);
		phnoe.setText(contact.getUserPhone());

		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		// Set on every bind, because views are reused and may still show another row's state.
		if (Cache.conPersonSel.containsKey(contact.getId())) {
			check.setChecked(true);
		} else {
			check.setChecked(false);
		}
		// A click listener, not a change listener, so the setChecked calls during binding never
		// touch the map.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					// An id that is already present keeps its first Contact object.
					if (!Cache.conPersonSel.containsKey(contact.getId())) {
						Cache.conPersonSel.put(contact.getId(), contact);
					}
				} else {
					Cache.conPersonSel.remove(contact.getId());
				}
			}
		});

		view.setTag(contact);
	}

}
