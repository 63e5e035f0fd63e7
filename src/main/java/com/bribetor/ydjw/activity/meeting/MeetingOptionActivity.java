/*
 * Lets the user choose between the two meeting option codes, "00Y" and "00N". The radio buttons
 * are preset from the "opt" extra, and a missing extra closes the screen at once. forClick returns
 * the chosen code to the caller through setResult and then finishes.
 */
package com.bribetor.ydjw.activity.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

public class MeetingOptionActivity extends BaseActivity{
	
	private RadioButton yesRadioButton;
	private RadioButton noRadioButton;
	
	private String opt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_option);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		opt = getIntent().getStringExtra("opt");
		// The radio buttons are only looked up on this path, and forClick relies on them being
		// set.
		if(opt != null){
			yesRadioButton = (RadioButton) findViewById(R.id.meeting_option_yes);
			noRadioButton = (RadioButton) findViewById(R.id.meeting_option_no);
			// Any other non-null value leaves both buttons in their layout state.
			if(opt.equals("00Y")){
				yesRadioButton.setChecked(true);
				noRadioButton.setChecked(false);
			}else if(opt.equals("00N")){
				yesRadioButton.setChecked(false);
				noRadioButton.setChecked(true);
			}
		}else{
			showToast("参数传递错误!", 2000);
			this.finish();
		}
	}
	
	public void forClick(View v){
		intent = new Intent();
		switch (v.getId()) {
		case R.id.meeting_option_btn_ok:
			if(yesRadioButton.isChecked()){
				intent.putExtra("opt", "00Y");
			}else if(noRadioButton.isChecked()){
				intent.putExtra("opt", "00N");
			}
			// If neither button is checked, RESULT_OK is returned without an "opt" extra.
			setResult(RESULT_OK, intent);
			break;

		case R.id.meeting_option_btn_cancel:
			setResult(RESULT_CANCELED);
			break;

		default:
			break;
		}
		// Runs for every clicked id, so even an unmatched view closes the screen.
		MeetingOptionActivity.this.finish();
	}
}
