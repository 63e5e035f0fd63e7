/*
 * Composes and sends one text message to a group of contacts picked on a separate selection
 * screen. The picked contacts live in conSel and travel to and from ConUnitSelActivity through the
 * shared Cache.conUnitSel map: they are copied into the cache before that screen opens, and read
 * back from it when the screen returns RESULT_OK. InitSelPerson turns the selection into the
 * semicolon-joined names and mobiles strings and shows the names. AsySendTask then sends those
 * strings with the typed text through MessageClient.
 */
package com.bribetor.ydjw.activity.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.client.MessageClient;
import com.bribetor.ydjw.domain.Contact;

import java.util.HashMap;
import java.util.Map;

/**
 * 短信群发
 * 
 */
public class MesSendActivity extends BaseActivity {
	private EditText receiverName;
	private EditText msgContent;
	private Button submit;
	private ImageButton receiverBtn;

	private MessageClient client;

	/**
	 * Recipients keyed as in Cache.conUnitSel, so a contact added under a key that is already
	 * present replaces the earlier one instead of duplicating it.
	 */
	private Map<String, Contact> conSel = new HashMap<String, Contact>();
	/**
	 * Recipient names joined by ';' with no trailing separator, rebuilt by InitSelPerson; an empty
	 * string means no one is selected.
	 */
	private String names = "";
	/**
	 * Phone numbers in the same order as names, because both strings are built in one pass over
	 * conSel.
	 */
	private String mobiles = "";
	/**
	 * Passed to startActivityForResult, but onActivityResult switches only on the result code, so
	 * this value is never compared.
	 */
	private final int REQUEST_CODE_OK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_send);
		activity = this;
		initView();
		// 载入缓存中已选的人员
		conSel.putAll(Cache.conUnitSel);
		// Builds names and mobiles from the cached selection so the receiver field shows it as
		// soon as the screen opens.
		new InitSelPerson().execute("");
	}

	private void initView() {
		// 顶部
		initTopBar("短信群发");

		receiverName = (EditText) findViewById(R.id.receiver_name);
		receiverName.setCursorVisible(false);
		// With no input type the field cannot be typed into; it only displays names and opens the
		// selection screen when tapped.
		receiverName.setInputType(InputType.TYPE_NULL);
		receiverBtn = (ImageButton) findViewById(R.id.receiver_btn);
		receiverBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Seeds the selection screen with the current picks; putAll merges them into
				// whatever the cache already holds.
				Cache.conUnitSel.putAll(conSel);
				intent = new Intent(activity, ConUnitSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_CODE_OK);
			}
		});
		receiverName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Cache.conUnitSel.putAll(conSel);
				intent = new Intent(activity, ConUnitSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_CODE_OK);
			}
		});

		msgContent = (EditText) findViewById(R.id.message_content);
		submit = (Button) findViewById(R.id.message_submit);

		// submit监听
		submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: names, then mobiles, then message text. Each failure puts
				// the error on the field the user must fix.
				if (names != null && !names.equals("")) {
					if (mobiles != null && !mobiles.equals("")) {
						if (msgContent.getText().toString().equals("")) {
							msgContent.requestFocus();
							msgContent.setError("请输入短信发送内容！");
						} else {
							// The shared cache is emptied before sending so that it no longer
							// holds this screen's selection; conSel itself is kept.
							Cache.conUnitSel.clear();
							new AsySendTask().execute("");
						}
					} else {
						receiverName.requestFocus();
						receiverName.setError("请选择短信发送人员！");
					}

				} else {
					receiverName.requestFocus();
					receiverName.setError("请选择短信发送人员！");
				}
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK changes the selection, so leaving the picker any other way keeps the
		// previous recipients.
		switch (resultCode) {
		case RESULT_OK:
			// The returned cache replaces conSel instead of merging with it, so deselected
			// contacts drop out; the cache is cleared afterwards.
			conSel.clear();
			conSel.putAll(Cache.conUnitSel);
			Cache.conUnitSel.clear();
			new InitSelPerson().execute("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared cache so the next screen that uses it does not inherit this screen's
		// picks.
		conSel.clear();
		Cache.conUnitSel.clear();
	}

	private class AsySendTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "", "正在发送短信,请稍后...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				client = new MessageClient();
				// Returning true only means no exception was thrown; whether the server accepted
				// the message is judged from resInfo in onPostExecute.
				resInfo = client.sendMsg(mobiles, names, msgContent.getText().toString());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// A success code of 0 means the message went out; any other code shows the
					// server's own message.
					if (resInfo != null && resInfo.getSuccess() == 0) {// 发送短信成功
						showToast("短信发送成功", Toast.LENGTH_LONG);
					} else {
						showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("短信发送失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissing the dialog in finally closes it for success, server error and
				// exception alike.
				progressDialog.dismiss();
			}
		}

	}

	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		StringBuffer users;
		StringBuffer phones;

		protected void onPreExecute() {
			super.onPreExecute();
			users = new StringBuffer();
			phones = new StringBuffer();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// With no selection, names and mobiles are reset to "" and the field is cleared.
				if (!conSel.isEmpty()) {
					for (Map.Entry<String, Contact> c : conSel.entrySet()) {
						users.append(c.getValue().getUserName()).append(";");
						phones.append(c.getValue().getUserPhone()).append(";");
					}
					names = users.toString();
					mobiles = phones.toString();
					// Strips the final separator: contacts A and B give "A;B;", lastIndexOf(";")
					// is 3, and the result is "A;B".
					names = names.substring(0, names.lastIndexOf(";"));
					mobiles = mobiles.substring(0, mobiles.lastIndexOf(";"));
				} else {
					names = "";
					mobiles = "";
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the field keeps its old text, and names and mobiles keep whatever values
			// were assigned before the exception.
			if (result) {
				receiverName.setText(names);
				receiverName.setError(null);
			}
		}
	}

}
