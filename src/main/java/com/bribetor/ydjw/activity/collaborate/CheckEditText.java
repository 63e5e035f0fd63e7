/*
 * A text watcher that keeps an EditText at no more than maxLen characters: after each change it
 * deletes the excess from the edited text and shows a toast naming the limit.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 输入框字数检查: 超过最大字数时去掉刚输入的多余文字并提示。
 */
public class CheckEditText implements TextWatcher {

	private int maxLen;
	private EditText editText;
	private Activity activity;

	public CheckEditText(int maxLen, EditText editText, Activity activity) {
		this.maxLen = maxLen;
		this.editText = editText;
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// 只在输入完成后检查
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 只在输入完成后检查
	}

	@Override
	public void afterTextChanged(Editable s) {
		int over = s.length() - maxLen;
		if (over > 0) {
			// 光标在刚输入文字的末尾时删掉它前面多出的部分; 整段设入的文字(光标不在其后)删掉末尾多出的部分
			int end = editText.getSelectionEnd() >= over ? editText.getSelectionEnd() : s.length();
			s.delete(end - over, end);
			Toast.makeText(activity, "最多只能输入" + maxLen + "个字", Toast.LENGTH_SHORT).show();
		}
	}
}
