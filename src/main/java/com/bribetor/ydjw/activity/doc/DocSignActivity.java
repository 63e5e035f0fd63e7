/*
 * Collects sign-off opinions, one text field per entry in the signList JSON passed in, with a menu
 * of common phrases taken from the comma-separated commonIdeas extra. Entries live in the static
 * signList, which is built only when null or empty, so text saved earlier is shown again when the
 * screen reopens. Save copies every field into signList and, like cancel or back, calls quit,
 * which returns RESULT_OK, or 1 when isSubmit is set, if any entry has text, and RESULT_CANCELED
 * otherwise.
 */
package com.bribetor.ydjw.activity.doc;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 公文意见签批
 */
public class DocSignActivity extends BaseActivity {

	/**
	 * signState gates the context menu; only an idea button sets it to SIGN_SUCCESS, and
	 * initLayout starts it at SIGN_FAILURE.
	 */
	private final String SIGN_SUCCESS = "true";
	private final String SIGN_FAILURE = "false";

	private Button saveBtn;
	private Button cancelBtn;
	private LinearLayout docLayout;

	/**
	 * 构建的对象列表
	 */
	public static List<SignMsg> signList;
	/**
	 * 进行签批的列表
	 */
	public List<EditText> signEtList = new ArrayList<EditText>();

	/**
	 * 是否为提交任务
	 */
	private boolean isSubmit;
	private String[] commonIdeas;
	private EditText currentEdit;
	private String signState;

	private ObjectMapper op = new ObjectMapper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);

		String json = getIntent().getStringExtra("signList");
		String common = getIntent().getStringExtra("commonIdeas");
		isSubmit = getIntent().getBooleanExtra("isSubmit", false);

		// Both extras are required; a blank one closes the screen before any layout is built.
		if (StringHelper.isBlank(json) || StringHelper.isBlank(common)) {
			showToast("未传入有效参数!", Toast.LENGTH_SHORT);
			this.finish();
			return;
		}
		try {
			commonIdeas = common.split(",");
			List<Map<String, String>> list = op.readValue(json, List.class);
			// An existing non-empty signList is reused as is, so the JSON only sets labels the
			// first time; each new entry takes its label from MODIF_NAME and starts empty.
			if (signList == null || signList.isEmpty()) {
				signList = new ArrayList<SignMsg>(list.size());
				for (Map<String, String> map : list) {
					String label = map.get("MODIF_NAME");
					signList.add(new SignMsg(label, ""));
				}
			}
		} catch (Exception e) {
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

		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSign();
			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				quit();
			}
		});

		for (int i = 0; i < signList.size(); i++) {
			addSign(signList.get(i));
		}

	}

	private void addSign(final SignMsg msg) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.doc_signs_item, null);
		final TextView labelTv = (TextView) view.findViewById(R.id.tv_label);
		TextView ideaBtn = (TextView) view.findViewById(R.id.btn_idea);
		final EditText singEt = (EditText) view.findViewById(R.id.et_sign);

		labelTv.setText(msg.msgName);
		singEt.setText(msg.msgContent);
		singEt.setTag(msg.msgName);

		// 通过长按布局弹出常用意见菜单
		ideaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentEdit = singEt;
				signState = SIGN_SUCCESS;
				// Registering the layout and then long-clicking it opens the context menu built
				// below, whose choice is written into currentEdit.
				registerForContextMenu(docLayout);
				docLayout.performLongClick();
			}
		});
		signEtList.add(singEt);
		docLayout.addView(view, LP_FW);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (signState.equals(SIGN_SUCCESS)) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle("选择常用意见");
			// Blank phrases are skipped but items keep their array index as id, e.g. "a,,b" gives
			// ids 0 and 2, so onContextItemSelected looks the text up by id.
			for (int i = 0; i < commonIdeas.length; i++) {
				if (!StringHelper.isBlank(commonIdeas[i]))
					menu.add(0, i, i, commonIdeas[i]);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		currentEdit.setText(commonIdeas[item.getItemId()]);
		return super.onContextItemSelected(item);
	}

	private void saveSign() {

		boolean hasSign = false;

		for (int i = 0; i < signEtList.size(); i++) {
			EditText et = signEtList.get(i);
			if (!StringHelper.isBlank(et.getText().toString().trim())) {
				hasSign = true;
			}
			// Every field is copied, blank ones too, so clearing a field also clears its saved
			// text.
			signList.get(i).msgContent = et.getText().toString();
		}
		if (!hasSign) {
			showToast("请您填写签批意见!", Toast.LENGTH_SHORT);
		} else {
			quit();
		}
	}

	private void quit() {
		boolean hasSign = false;
		// Reads the stored contents, not the fields, so cancel and back report what was last
		// saved.
		for (SignMsg msg : signList) {
			if (!StringHelper.isBlank(msg.msgContent)) {
				hasSign = true;
			}
		}
		if (hasSign) {
			if (isSubmit) {
				setResult(1);
			} else {
				setResult(RESULT_OK);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		this.finish();
	}

	@Override
	public void onBackPressed() {
		quit();
	}

	/**
	 * Label shown above one field and the text saved for it.
	 */
	public class SignMsg {

		public String msgName;
		public String msgContent;

		public SignMsg(String name, String msg) {
			msgName = name;
			msgContent = msg;
		}
	}
}
