/*
 * Binds contact rows from a cursor to checkbox rows and keeps the selection in the shared
 * Cache.conUnitSel map, keyed by contact id. The message button in ConPersonLocalAdapter fills the
 * same map. Contacts chosen there also show as ticked here when their ids match.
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
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.Contact;

public class ConUnitSelAdapter extends CursorAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	private Cursor cursor;
	
	public ConUnitSelAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.cursor = cursor;
	}
	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.contact_list_sel_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final Contact contact = new Contact();
		// Columns 1, 2 and 3 are read raw as id, name and phone.
		contact.setId(cursor.getString(1));
		contact.setUserName(cursor.getString(2));
		contact.setUserPhone(cursor.getString(3));
		
		TextView name = (TextView)view.findViewById(R.id.name);
		name.setText(contact.getUserName());
		
		TextView phnoe = (TextView)view.findViewById(R.id.phnoe);
		phnoe.setText(contact.getUserPhone());
		
		CheckBox check = (CheckBox)view.findViewById(R.id.check);
		// Reset on every bind so a reused view shows this row's state.
		if(Cache.conUnitSel.containsKey(contact.getId())){
			check.setChecked(true);
		}else {
			check.setChecked(false);
		}
		// Only a user click changes the map; the setChecked calls above do not fire this listener.
		check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if(cb.isChecked()){
					// An existing entry is kept rather than replaced.
					if(!Cache.conUnitSel.containsKey(contact.getId())){
						Cache.conUnitSel.put(contact.getId(), contact);
					}
				} else {
					Cache.conUnitSel.remove(contact.getId());
				}
			}
		});
		
		view.setTag(contact);
	}
	
}
