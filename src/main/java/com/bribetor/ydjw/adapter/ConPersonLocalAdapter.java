/*
 * Lists contacts from the device address book and looks up each row's phone number separately. One
 * row at a time can open a bar with call and message buttons. The cursor rows give id and display
 * name, and bindView runs a second query per row for the number. The message button puts the
 * contact into Cache.conUnitSel, the same map ConUnitSelAdapter fills, and then starts
 * MesSendActivity.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.message.MesSendActivity;
import com.bribetor.ydjw.domain.Contact;

public class ConPersonLocalAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Cursor position of the row whose option bar is open; -1 means none is open.
	 */
	private int curOpt = -1;
	/**
	 * Holds only the bar of the row bound most recently.
	 */
	private LinearLayout conOpt;
	private Cursor cursor;
	
	public ConPersonLocalAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
		this.cursor = cursor;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View newView(Context context, Cursor arg1, ViewGroup parent) {
    	LinearLayout view = (LinearLayout) inflater.inflate(R.layout.contact_list_local_item, null);
    	return view;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final Long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		final String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		String con_phone = "";
		Long has_phone = cursor.getLong(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
            // Numbers are filtered by this contact's id and ordered so the super-primary one comes
            // first.
            Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                    Phone.CONTACT_ID + "=" + id, null, Phone.IS_SUPER_PRIMARY+" DESC");
            if(phoneCursor != null){
                // Only the first number returned is kept, so the super-primary one wins; hyphens
                // are stripped from it.
                if(phoneCursor.moveToNext()){
                	con_phone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                	if (con_phone.indexOf("-")>-1){
                		con_phone = con_phone.replaceAll("-", "");
                	}
                }
                phoneCursor.close();
            }
		
		// Copied into a final local so the click listeners can capture it; it stays empty when the
		// contact has no number.
		final String phone = con_phone;

		ImageView icon  = (ImageView)view.findViewById(R.id.icon);
		TextView tvPhone = (TextView)view.findViewById(R.id.phnoe);
		TextView tvName = (TextView)view.findViewById(R.id.name);
		
		tvPhone.setText(phone);
		tvName.setText(name);
		
		conOpt = (LinearLayout) view.findViewById(R.id.contact_opt);
		// Only the row at curOpt shows the option bar; a tap on a row makes it curOpt.
		final int position = cursor.getPosition();
		if(curOpt != -1 && curOpt == cursor.getPosition()){
			conOpt.setVisibility(View.VISIBLE);
		}else{
			conOpt.setVisibility(View.GONE);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curOpt = position;
				// Rebinding all rows hides the bar on the row that was open before and shows it on
				// the tapped one.
				notifyDataSetChanged();
			}
		});
		
		//拨打电话
		ImageView toPhone = (ImageView) view.findViewById(R.id.tophone);
		toPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call at once rather than opening the dialer, and it needs
				// the call-phone permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		 		context.startActivity(intent);
			}
		});
		//发送短信
		ImageView toSms = (ImageView) view.findViewById(R.id.tosms);
		toSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Contact contact = new Contact();
				contact.setId(String.valueOf(id));
				contact.setUserName(name);
				contact.setUserPhone(phone);
				
				// Keyed by the contact id as a string, so tapping the same contact again replaces
				// its entry instead of adding a second one.
				Cache.conUnitSel.put(String.valueOf(id), contact);
				Intent intent = new Intent(context, MesSendActivity.class);
		 		context.startActivity(intent);
			}
		});
	}
}
