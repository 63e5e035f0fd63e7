/*
 * Handles contacts on two sides: server calls for the organisation tree, groups, the personal
 * address book and backups, and local work against the Android contacts provider. The server
 * methods follow the BaseClient pattern of SID plus fields, one post and getResult. Locally,
 * getLocalCursor queries contacts by display name. exportBook walks a list of Contact objects and
 * looks each one up by exact display name. It then either inserts a new raw contact through
 * insertBook or updates the existing mobile number through updateBook.
 */
package com.bribetor.ydjw.client;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.domain.Contact;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * <pre>
 * 操作:通讯录
 * <pre>
 */
public class ContactClient extends BaseClient{
	

	public ResponseObject isSynccontact(String version) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		// version is sent as VERSION, and the reply is parsed as it comes back.
		nameValuePairs.add(new BasicNameValuePair("VERSION",version));
		resultJSON = HttpClient.post("/nma/mbe/contact_sync",nameValuePairs);
		return getResult(resultJSON);
	}
	
	public ResponseObject getUnitDepTree() throws Exception {
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		resultJSON = HttpClient.post("/nma/mbe/orgDept_list",nameValuePairs);
		return getResult(resultJSON);
	}

	public ResponseObject getUnitDepUser(String deptid,String type) throws Exception {
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		resultJSON = HttpClient.post("/nma/mbe/orgUser_list",nameValuePairs);
		return getResult(resultJSON);
	}
	
	public ResponseObject getUnitGroup() throws Exception {
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		resultJSON = HttpClient.post("/nma/mbe/sysGroup_list",nameValuePairs);
		return getResult(resultJSON);
	}
	
	public ResponseObject getPersonal() throws Exception {
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		resultJSON = HttpClient.post("/nma/mbe/personalGroup_list",nameValuePairs);
		return getResult(resultJSON);
	}

	/**
	 * Each argument maps to one server field, with id as ADDRESS_ID and group as GROUP_ID.
	 */
	public ResponseObject editPersonl(String id, String group, String name, String mobile, String office,String hometel, String mail) throws Exception {
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("ADDRESS_ID",id));
		nameValuePairs.add(new BasicNameValuePair("GROUP_ID",group));
		nameValuePairs.add(new BasicNameValuePair("USER_NAME",name));
		nameValuePairs.add(new BasicNameValuePair("MOBILE",mobile));
		nameValuePairs.add(new BasicNameValuePair("OFFICE_TEL",office));
		nameValuePairs.add(new BasicNameValuePair("HOME_TEL",hometel));
		nameValuePairs.add(new BasicNameValuePair("EMAIL",mail));
		resultJSON = HttpClient.post("/nma/mbe/personalAdd_list",nameValuePairs);
		return getResult(resultJSON);
	}
	
	public ResponseObject setAsyBackup(String temp) throws Exception{
		List<BasicNameValuePair> nameValueParis = createReqParam();
		// OBJECT_ID repeats the SID, and both type codes match the ones getAsyBackup sends when
		// downloading, so an upload here is what that download asks for.
		nameValueParis.add(new BasicNameValuePair("OBJECT_ID", Cache.SID));
		nameValueParis.add(new BasicNameValuePair("OBJECT_TYPE", "00A"));
		nameValueParis.add(new BasicNameValuePair("BACKUP_TYPE", "00A"));//通讯录
		// temp is uploaded as-is as the backup content.
		nameValueParis.add(new BasicNameValuePair("BACKUP_CONTENT", temp));
		resultJSON = HttpClient.post("/nma/esb/backup_upload_service", nameValueParis);
		return getResult(resultJSON);
	}
	
	public ResponseObject getAsyBackup() throws Exception {
		List<BasicNameValuePair> nameValueParis = createReqParam();
		nameValueParis.add(new BasicNameValuePair("OBJECT_ID", Cache.SID));
		nameValueParis.add(new BasicNameValuePair("OBJECT_TYPE", "00A"));
		nameValueParis.add(new BasicNameValuePair("BACKUP_TYPE", "00A"));
		resultJSON = HttpClient.post("/nma/esb/backup_download_service", nameValueParis);
		return getResult(resultJSON);
	}

	public ResponseObject delPersonUser(String id) throws Exception {
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		// id is sent under GROUP_IDS.
		nameValuePairs.add(new BasicNameValuePair("GROUP_IDS",id));
		resultJSON = HttpClient.post("/nma/mbe/personaldel_list",nameValuePairs);
		return getResult(resultJSON);
	}
	
	public Cursor getLocalCursor(Context context, String value){
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = {ContactsContract.Contacts._ID, 
				ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.HAS_PHONE_NUMBER };
		String orderBy = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		// value must not be null because equals is called on it; an empty string skips the filter
		// and returns all contacts.
		if (!value.equals("")) {
			// Example: value "an" is bound as %an% and matches any display name containing it;
			// binding through ? keeps the value out of the SQL text.
			c = cr.query(uri, projection,ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[] {"%"+ value + "%"}, orderBy);
		} else {
			c = cr.query(uri, projection, null, null, orderBy);
		}
		// The cursor is returned open, so closing it is left to the caller.
		return c;
	}

	
	public void exportBook(Context context, List<Contact> list, Boolean isupdate) throws Exception {
		for(Contact c : list){
			String contactId = null;
			String[] projection = {ContactsContract.Contacts._ID};
			// The cursor is closed once the id has been read.
			Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,projection, ContactsContract.Contacts.DISPLAY_NAME + "=?",new String[] {c.getUserName()}, null);
			// If no contact has this exact display name, contactId stays null.
			if (cursor.moveToFirst()){
				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			}
			cursor.close();
			// Example: with isupdate true, a contact already found by name still gets a new
			// insert; with false, a found id leads to updateBook.
			if(contactId == null || contactId.equals("") || isupdate == true){
				insertBook(context, c);
			}else{
				updateBook(context, contactId, c);
			}
		}
	}
	
	public void insertBook(Context context, Contact c) {
		ContentValues values = new ContentValues();
		// An empty insert creates the raw contact whose id links the name and phone rows added
		// next.
		Uri contactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
		long id = ContentUris.parseId(contactUri);
		// values is cleared between inserts so each data row carries only its own columns.
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// The full user name is stored as the given name only.
		values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,c.getUserName());
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,values);
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,c.getUserPhone());
		// The phone row is typed as mobile, which is the type updateBook later selects on.
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,values);
	}
	
	/**
	 * Targets the mobile phone row of the contact with the given id.
	 */
	public void updateBook(Context context, String id, Contact c) throws Exception {
		// The selection matches rows by contact id, phone MIME type and mobile type, so only the
		// number changes; if no such row exists, nothing is updated and no row is added.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation nameOP = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND "+ ContactsContract.Data.MIMETYPE + " = ? AND "+ 
			ContactsContract.CommonDataKinds.Phone.TYPE + "=?",new String[] { 
			String.valueOf(id),ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
			String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) }).
		withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,c.getUserPhone()).build();
		operations.add(nameOP);
		// The batch holds this single operation, and provider failures from applyBatch propagate
		// to exportBook's caller.
		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
	}
	
}
