/*
 * Lets the user edit three options for a new mail: keep a copy, request a receipt, and urgency. It
 * starts from the string extras it was given and returns the edited values as extras. The check
 * boxes map to "1" and "0" in both directions. Three radio buttons keep mailStep in step with the
 * selection through onCheckedChanged. OK returns RESULT_OK with all three values. Cancel, back and
 * any other button finish with RESULT_CANCELED.
 */
package com.bribetor.ydjw.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

/**
 * 新建邮件选项Activity
 */
public class MailAddOptionActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * 是否保存原件
	 */
	private CheckBox isSaveCb;
	private String isSave;
	/**
	 * 是否要求回执
	 */
	private CheckBox isReceiptCb;
	private String isReceipt;
	/**
	 * 邮件缓急程度
	 */
	private String mailStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getIntent().getExtras();
		setContentView(R.layout.mail_add_option);
		isSave = getIntent().getStringExtra("isSave");
		isReceipt = getIntent().getStringExtra("isReceipt");
		mailStep = getIntent().getStringExtra("mailStep");
		initLayout();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void initLayout() {
		isSaveCb = (CheckBox) findViewById(R.id.cb_is_save);
		isReceiptCb = (CheckBox) findViewById(R.id.cb_is_receipt);
		((RadioButton) findViewById(R.id.mail_step_01)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.mail_step_02)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.mail_step_03)).setOnCheckedChangeListener(this);

		// Only the exact string "1" checks a box; null, "0" or any other value leaves it
		// unchecked.
		isSaveCb.setChecked(isSave != null && isSave.equals("1") ? true : false);
		isReceiptCb.setChecked(isReceipt != null && isReceipt.equals("1") ? true : false);

		// The mapping is reversed: "1" selects mail_step_03 and "3" selects mail_step_01, the same
		// pairing that onCheckedChanged writes back. Because the listeners are attached first,
		// setChecked fires them and stores the same value again. A null or unknown value leaves
		// mailStep untouched.
		if (mailStep != null) {
			if (mailStep.equals("1")) {
				((RadioButton) findViewById(R.id.mail_step_03)).setChecked(true);
			} else if (mailStep.equals("2")) {
				((RadioButton) findViewById(R.id.mail_step_02)).setChecked(true);
			} else if (mailStep.equals("3")) {
				((RadioButton) findViewById(R.id.mail_step_01)).setChecked(true);
			}
		}
	}

	/**
	 * 选项按钮事件响应方法
	 * 
	 * @param v
	 */
	public void forClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			intent = new Intent();
			intent.putExtra("isSave", isSaveCb.isChecked() ? "1" : "0");
			intent.putExtra("isReceipt", isReceiptCb.isChecked() ? "1" : "0");
			// If no radio was ever checked, mailStep goes back exactly as it was received,
			// possibly null.
			intent.putExtra("mailStep", mailStep);
			setResult(RESULT_OK, intent);
		} else if (v.getId() == R.id.btn_cancel) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		// Uncheck events are ignored, so only the newly checked button sets mailStep.
		if (isChecked) {
			switch (btn.getId()) {
			case R.id.mail_step_01:
				mailStep = "3";
				break;
			case R.id.mail_step_02:
				mailStep = "2";
				break;
			case R.id.mail_step_03:
				mailStep = "1";
				break;
			default:
				break;
			}
		}
	}
}
