/*
 * Edits three sending options passed in as extras (save, receipt and a step value) and hands them
 * back to the caller through setResult. The checkboxes start checked only when their extra is
 * exactly "1", and the radio buttons are matched to the step in reverse order. The OK button
 * returns all three values as strings, while cancel and back return RESULT_CANCELED with no data.
 */
package com.bribetor.ydjw.activity.outMail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

public class OutMailAddOptionActivity extends BaseActivity implements OnCheckedChangeListener {

	private CheckBox isSaveCb;
	private CheckBox isReceiptCb;
	private String isSave;// 是否保存
	private String isReceipt;// 是否回执
	private String mailStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = this.getIntent().getExtras();
		setContentView(R.layout.mail_out_add_option);

		isSave = this.getIntent().getStringExtra("isSave");
		isReceipt = this.getIntent().getStringExtra("isReceipt");
		mailStep = this.getIntent().getStringExtra("mailStep");
		initLayout();
	}

	@Override
	public void onBackPressed() {
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}

	private void initLayout() {
		isSaveCb = (CheckBox) findViewById(R.id.cb_is_save);
		isReceiptCb = (CheckBox) findViewById(R.id.cb_is_receipt);

		((RadioButton) findViewById(R.id.mail_step_01)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.mail_step_02)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.mail_step_03)).setOnCheckedChangeListener(this);

		isSaveCb.setChecked(isSave != null && isSave.equals("1") ? true : false);

		isReceiptCb.setChecked(isReceipt != null && isReceipt.equals("1") ? true : false);

		// Mapping is reversed: step "1" checks mail_step_03 and "3" checks mail_step_01; a null or
		// unknown step leaves the radio buttons as the layout sets them.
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

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		// Only the newly checked button is handled, so the uncheck event of the previous button
		// does not overwrite mailStep; for example, tapping mail_step_01 sets mailStep to "3".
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
			}
		}
	}

	public void forClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			intent = new Intent();
			intent.putExtra("isSave", isSaveCb.isChecked() ? "1" : "0");
			intent.putExtra("isReceipt", isReceiptCb.isChecked() ? "1" : "0");
			// May be null if the caller sent no step and the user picked none.
			intent.putExtra("mailStep", mailStep);
			setResult(Activity.RESULT_OK, intent);
		} else if (v.getId() == R.id.btn_cancel) {
			setResult(Activity.RESULT_CANCELED);
		}
		// Any other clicked view also finishes; with no setResult call the caller receives
		// RESULT_CANCELED.
		finish();
	}

}
