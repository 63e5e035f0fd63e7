/*
 * Lets the user enter one sign-off opinion for each signer named in the intent's JSON "signList"
 * extra, and reports through the result code whether any opinion was entered. onCreate parses the
 * intent and initLayout inflates one row per SignMsg. Each row's idea button can fill its box from
 * a context menu of common opinions. saveSign copies the row texts back into the static signList
 * before quit sets the result. Because signList is public and static, the entered text stays
 * reachable through it after the activity finishes.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 多级签批
 */
public class CollborateSignActivity extends BaseActivity {
	private LinearLayout docLayout;
	private Button saveBtn, cancelBtn;

	/**
	 * Filled in the same order as signList, so saveSign can pair each box with its SignMsg by
	 * index.
	 */
	public List<EditText> signEtList = new ArrayList<EditText>();
	/**
	 * Shared by all instances and built from the intent only when null or empty, so entries from
	 * an earlier instance are kept and shown again.
	 */
	public static List<SignMsg> signList;
	private String[] commonIdeas;

	private EditText currentEdit;

	/**
	 * Gates onCreateContextMenu: the menu is built only after an idea button has set this to
	 * SIGN_SUCCESS.
	 */
	private String signState; // 签批状态

	private final String SIGN_SUCCESS = "true";
	private final String SIGN_FAILURE = "false";

	private boolean isSubmit;
	private ObjectMapper op = new ObjectMapper();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);
		String signStr = getIntent().getStringExtra("signList");
		String commonIdeasStr = getIntent().getStringExtra("commonIdeas");
		isSubmit = getIntent().getBooleanExtra("isSubmit", false);
		// Both extras are required; if either is blank, the activity finishes without calling
		// setResult, so the caller receives RESULT_CANCELED.
		if (StringHelper.isBlank(signStr)
				|| StringHelper.isBlank(commonIdeasStr)) {
			showToast("未传入有效参数!", Toast.LENGTH_SHORT);
			CollborateSignActivity.this.finish();
			return;
		}
		try {
			commonIdeas = commonIdeasStr.split(",");

			// signStr must be a JSON array of objects; only each object's MODIF_NAME is read, and
			// every opinion starts out empty.
			List<Map<String, String>> tmpList = (List<Map<String, String>>) op
					.readValue(signStr, List.class);
			if (signList == null || signList.isEmpty()) {
				signList = new ArrayList<SignMsg>(tmpList.size());
				for (Map<String, String> m : tmpList) {
					String signName = m.get("MODIF_NAME");
					signList.add(new SignMsg(signName, ""));
				}
			}

		} catch (Exception e) {
			// A parse failure is only logged; initLayout still runs and needs signList to be
			// non-null.
			e.printStackTrace();
		}

		initLayout();
	}

	private void initLayout() {
		findViewById(R.id.layout_top).setVisibility(View.GONE);
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		docLayout = (LinearLayout) findViewById(R.id.layout_doc);

		saveBtn = (Button) findViewById(R.id.btn_save);
		cancelBtn = (Button) findViewById(R.id.btn_cancel);
		signState = SIGN_FAILURE;

		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSign();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quit();
			}
		});

		for (int i = 0; i < signList.size(); i++)
			addSign(signList.get(i));
	}

	private void addSign(SignMsg msg) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.doc_signs_item, null);
		TextView labelTv = (TextView) view.findViewById(R.id.tv_label);
		TextView ideaBtn = (TextView) view.findViewById(R.id.btn_idea);
		final EditText singEt = (EditText) view.findViewById(R.id.et_sign);
		labelTv.setText(msg.msgName);
		singEt.setText(msg.msgContent);
		// The signer's name is kept as the tag of its input box.
		singEt.setTag(msg.msgName);

		ideaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentEdit = singEt;
				signState = SIGN_SUCCESS;
				// Registering docLayout and then long-clicking it opens the context menu from a
				// plain click; currentEdit records which row receives the chosen idea.
				registerForContextMenu(docLayout);
				docLayout.performLongClick();
			}
		});

		signEtList.add(singEt);
		docLayout.addView(view, LP_FW);

	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		if (signState.equals(SIGN_SUCCESS)) {

			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle("选择常用意见");
			// Item ids are indexes into commonIdeas, and blank entries are skipped without
			// renumbering: for "a,,b" the items get ids 0 and 2, which onContextItemSelected maps
			// back to "a" and "b".
			for (int i = 0; i < commonIdeas.length; i++) {
				if (!StringHelper.isBlank(commonIdeas[i]))
					menu.add(Menu.NONE, i, i, commonIdeas[i]);
			}
		} else
			return;
	}

	public boolean onContextItemSelected(MenuItem item) {
		currentEdit.setText(commonIdeas[item.getItemId()]);
		return super.onContextItemSelected(item);
	}

	private void saveSign() {
		boolean hasSign = false;
		for (int i = 0; i < signEtList.size(); i++) {
			EditText et = signEtList.get(i);
			if (!StringHelper.isBlank(et.getText().toString().trim()))
				hasSign = true;
			// The untrimmed text is stored, but only text that is non-blank after trimming counts
			// as a sign.
			signList.get(i).msgContent = et.getText().toString();
		}
		// With no opinion the screen stays open; whatever was typed is already copied into
		// signList.
		if (!hasSign)
			showToast("请您填写签批意见!", Toast.LENGTH_SHORT);
		else
			quit();
	}

	/**
	 * 已填写意见时：需提交流程返回1，否则返回RESULT_OK；未填写意见返回RESULT_CANCELED
	 */
	private void quit() {
		boolean hasSign = false;
		for (SignMsg msg : signList) {
			if (!StringHelper.isBlank(msg.msgContent)) {
				hasSign = true;
				break;
			}
		}
		if (hasSign)
			setResult(isSubmit ? 1 : RESULT_OK);
		else
			setResult(RESULT_CANCELED);

		CollborateSignActivity.this.finish();
	}

	public class SignMsg {
		public String msgName;
		public String msgContent;

		public SignMsg(String name, String content) {
			msgName = name;
			msgContent = content;
		}
	}

	/**
	 * Back acts like cancel, so the result depends only on what signList already holds.
	 */
	public void onBackPressed() {
		quit();
	}

}
