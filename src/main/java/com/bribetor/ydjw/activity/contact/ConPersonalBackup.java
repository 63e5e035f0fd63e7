/*
 * Lets the user back up the phone's contacts to a server and restore them from it. On start,
 * AsyRestoreTask fetches the stored backup, fills restoreData and shows the local count, the
 * server count and the last update time. The backup button runs AsyBackupTask, which reads every
 * local contact with one phone number, serializes the list to JSON with Jackson and uploads it.
 * The restore button opens a context menu, and the chosen item starts BackupTask, which writes
 * restoreData into the phone's contacts with a flag. restoreData is the state these steps share:
 * restore is refused while it is empty, so it only works after AsyRestoreTask has filled it.
 */
package com.bribetor.ydjw.activity.contact;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.domain.Contact;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ConPersonalBackup extends BaseActivity {

	private ImageView						backup;
	private ImageView						restore;
	private TextView						backLocal;
	private TextView						backServer;
	private TextView						backTime;
	private ContactClient					client;
	/**
	 * Each field holds the last server reply of its task; it is assigned in doInBackground and
	 * read in that task's onPostExecute or later.
	 */
	protected ResponseObject				resBackup;
	protected ResponseObject				resRestore;
	/**
	 * Starts empty and is replaced by AsyRestoreTask only when the backup content is non-empty, so
	 * a missing or empty backup keeps the size at 0.
	 */
	private List<Contact>					restoreData	= new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_personal_backup);

		activity = this;
		client = new ContactClient();
		initView();

		// Fetches the server backup at once so the counts are shown and the restore button has
		// data to act on.
		new AsyRestoreTask().execute("");
	}

	/**
	 * 初始化显示界面
	 */
	private void initView() {
		initTopBar("云端备份");

		backLocal = (TextView) findViewById(R.id.backup_local);
		backServer = (TextView) findViewById(R.id.backup_server);
		backup = (ImageView) findViewById(R.id.backup);
		backTime = (TextView) findViewById(R.id.backup_time);
		backup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AsyBackupTask().execute("");
			}
		});

		restore = (ImageView) findViewById(R.id.restore);
		// Registering the restore view is what lets performLongClick below open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(restore);
		restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    if (restoreData.size() == 0) {
			        showToast("您在云端没有备份", Toast.LENGTH_LONG);
			        return;
			    }
				// A long click on a view registered for a context menu opens that menu, so a plain
				// tap shows the restore choices.
				v.performLongClick();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
        // 添加菜单项
        menu.add(Menu.NONE, Menu.FIRST, 1, "覆盖已有手机联系人");
        // These item ids must match the cases in onContextItemSelected; the cancel item uses
        // FIRST+3 and triggers nothing there.
        menu.add(Menu.NONE, Menu.FIRST+1, 2, "不覆盖已有手机联系人");
        menu.add(Menu.NONE, Menu.FIRST+3, 3, "取消操作");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item labelled as overwriting (FIRST) passes false to BackupTask and the
		// non-overwriting item (FIRST+1) passes true; the flag reaches exportBook unchanged.
		switch (item.getItemId()) {
        case Menu.FIRST:
            new BackupTask(restoreData, false).execute("");
            break;
        case Menu.FIRST + 1:
            new BackupTask(restoreData, true).execute("");
            break;
        case Menu.FIRST + 3:
            break;
        }
		return super.onContextItemSelected(item);
	}

	/**
	 * 异步备份服务
	 */
	private class AsyBackupTask extends AsyncTask<String, Integer, Boolean> {

		private ProgressDialog	asyBackDialog;
		private Cursor			bookCursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and is dismissed in the finally block of onPostExecute
			// whatever the outcome.
			asyBackDialog = ProgressDialog.show(activity, "", "正在备份通讯录,请稍后...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isReturn = false;
			try {
				// One row per local contact; the row's _ID is used below to look up that contact's
				// numbers.
				bookCursor = client.getLocalCursor(activity, "");
				List<Contact> data = new ArrayList<Contact>();
	            bookCursor.moveToFirst();
	            while (!bookCursor.isAfterLast()) {
	                Long con_id = bookCursor.getLong(bookCursor.getColumnIndex(Phone._ID));
	                String con_name = bookCursor.getString(bookCursor.getColumnIndex(Phone.DISPLAY_NAME));
	                
	                String con_phone = "";
	                Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
	                        new String[] {Phone.NUMBER}, // projection
	                        Phone.CONTACT_ID + "=" + con_id, // selection
	                        null, Phone.IS_SUPER_PRIMARY + " DESC"); // sort
	                if (phones != null) {
	                    // Only the first number read is kept. The sort is IS_SUPER_PRIMARY DESC,
	                    // so the primary number comes first. A contact with no numbers keeps "".
	                    if (phones.moveToNext()) {
	                        con_phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
	                        // Only hyphens are removed, e.g. "138-1234-5678" becomes
	                        // "13812345678"; spaces and other separators stay.
	                        if (con_phone.indexOf("-") > -1) {
	                            con_phone = con_phone.replaceAll("-", "");
	                        }
	                    }
	                    phones.close();
	                }

	                Contact contact = new Contact();
	                // Every uploaded entry has an empty id and carries only its name and phone.
	                contact.setId("");
	                contact.setUserName(con_name);
	                contact.setUserPhone(con_phone);
	                
	                data.add(contact);
	                bookCursor.moveToNext();
	            }
				// With no local contacts nothing is uploaded and resBackup keeps any earlier
				// value, yet the task still reports success.
				if (data.size() > 0) {
					ObjectMapper mapper = new ObjectMapper();
					String book = mapper.writeValueAsString(data);
					resBackup = client.setAsyBackup(book);
				}
				// Success here means no exception was thrown and, when something was uploaded,
				// the server's reply in resBackup carries a success code of 0.
				isReturn = data.size() == 0 || (resBackup != null && resBackup.getSuccess() == 0);
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
			}
			return isReturn;
		}

		@Override
		protected void onPostExecute(Boolean isReturn) {
			super.onPostExecute(isReturn);
			try {
				if (isReturn) {
					showToast("备份通讯录成功!", Toast.LENGTH_LONG);
				} else {
					showToast("备份通讯录失败!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				asyBackDialog.dismiss();
			}
		}
	}

	/**
	 * 异步获取云端备份服务
	 */
	private class AsyRestoreTask extends AsyncTask<String, Integer, Boolean> {

		private ProgressDialog	asyBackDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			asyBackDialog = ProgressDialog.show(activity, "", "正在获取云端通讯录信息,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isReturn = false;
			try {
				// isReturn only means the call did not throw; the reply's success code is checked
				// in onPostExecute.
				resRestore = client.getAsyBackup();
				isReturn = true;
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
			}
			return isReturn;
		}

		@Override
		protected void onPostExecute(Boolean isReturn) {
			super.onPostExecute(isReturn);
			try {
				if (isReturn) {
					if (resRestore != null && resRestore.getSuccess() == 0) {
						// BACKUP_CONTENT is parsed as a JSON list of Contact; a null or empty
						// value leaves restoreData as it was.
						String content = resRestore.getString("BACKUP_CONTENT");
						String time = resRestore.getString("LAST_UPDATE_TIME");
						ObjectMapper mapper = new ObjectMapper();
						if (!(content == null || content.equals(""))) {
							restoreData = mapper.readValue(content, new TypeReference<List<Contact>>() {
							});
						}
						// The local count comes from the caller's "localSize" extra, not from
						// reading the phone here.
						backLocal.setText(getIntent().getStringExtra("localSize"));
						backServer.setText(restoreData.size() + "");
						backTime.setText(time);
					} else {
						showToast(resRestore.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("获取云端通讯录失败!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				asyBackDialog.dismiss();
			}
		}
	}

	/**
	 * 异步还原通讯录服务
	 */
	private class BackupTask extends AsyncTask<String, Integer, Boolean> {

		private ProgressDialog	downDialog;
		/**
		 * This list is fixed when the menu item is chosen, and the field shadows the activity's
		 * restoreData.
		 */
		private List<Contact>   restoreData;
		private Boolean         isAll;

		public BackupTask(List<Contact> restoreData, Boolean isAll) {
            this.restoreData = restoreData;
            this.isAll = isAll;
        }

        @Override
		protected void onPreExecute() {
			super.onPreExecute();
			downDialog = ProgressDialog.show(activity, "", "正在还原通讯录,请稍后...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isReturn = false;
			try {
	            // Any exception from exportBook leads to the failure toast; otherwise the import
	            // counts as done.
	            client.exportBook(activity, restoreData, isAll);
				isReturn = true;
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
			}
			return isReturn;
		}

		@Override
		protected void onPostExecute(Boolean isReturn) {
			super.onPostExecute(isReturn);
			try {
				if (isReturn) {
					showToast("导入云端通讯录成功", Toast.LENGTH_LONG);
				} else {
					showToast("导入云端通讯录失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				downDialog.dismiss();
			}
		}
	}

}
