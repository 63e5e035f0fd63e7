/*
 * Shows a list of candidate users passed in by the caller and returns the ones that get checked.
 * The title, isBack flag, userList and type come from the start intent and go straight to the top
 * bar and DocUserAdapter; the top-right button, restyled as OK, returns adapter.getCheckUser()
 * under selList with RESULT_OK and closes.
 */
package com.bribetor.ydjw.activity.doc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.DocUserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 公文流转用户选择
 */
public class DocSelectUserActivity extends BaseActivity {

	private String title;
	private boolean isBack;
	private String type;
	private Button btnOk;

	private List userList;

	private DocUserAdapter adapter;
	
	private ObjectMapper op;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 将titlebar去掉
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_list);
		title = getIntent().getStringExtra("title");
		isBack=getIntent().getBooleanExtra("isBack",false);
		// Read as a parcelable list extra under userList, the key the rollback screen uses when
		// sending it.
		userList = getIntent().getParcelableArrayListExtra("userList");
		type = getIntent().getStringExtra("type");
		op = new ObjectMapper();
		
		initLayout();
	}

	private void initLayout() {
		initTopBar(title);
		// The toolbar is hidden, leaving only the top bar and the list.
		findViewById(R.id.layout_toolbar).setVisibility(View.GONE);
		
		btnOk = (Button)findViewById(R.id.top_btn_search);
		btnOk.setBackgroundResource(R.drawable.btn_ok);
		btnOk.setOnClickListener(onClickListener);
		
		adapter = new DocUserAdapter(this, userList,isBack,type);

		listView = (ListView) findViewById(R.id.doc_list);
		listView.setAdapter(adapter);
	}

	private android.view.View.OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			intent = new Intent();
			// The caller reads the checked users under the key selList.
			intent.putParcelableArrayListExtra("selList", (ArrayList<? extends Parcelable>)adapter.getCheckUser());
			setResult(RESULT_OK, intent);
			finish();
		}
	};

}
