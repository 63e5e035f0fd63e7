/*
 * Shows a list of users passed in through the intent and returns the ones the user checks.
 * onCreate reads the title, the isBack flag, the user list and the type from the intent.
 * initLayout then binds them to a DocUserAdapter. The top-bar button is restyled as an OK button.
 * It puts the adapter's checked users into a "selList" extra, sets RESULT_OK and finishes.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
 * 用户选择
 */
public class CollborateSelectUserActivity extends BaseActivity {
	private Button btnOk;
	private DocUserAdapter adapter;

	private String title;
	private boolean isBack;
	private List userList;
	private String type;
	
	private ObjectMapper op;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_list);
		
		title = getIntent().getStringExtra("title");
		isBack = getIntent().getBooleanExtra("isBack", false);
		// userList is null when the extra is absent, and it is handed to the adapter unchanged.
		userList = getIntent().getParcelableArrayListExtra("userList");
		type = getIntent().getStringExtra("type");
		
		op = new ObjectMapper();
		
		initLayout();
	}
	 
	private void initLayout() {
		initTopBar(title);
		findViewById(R.id.layout_toolbar).setVisibility(View.GONE);
		
		// The search button of the shared top bar is reused here as the confirm button.
		btnOk = (Button)findViewById(R.id.top_btn_search);
		btnOk.setBackgroundResource(R.drawable.btn_ok);
		btnOk.setOnClickListener(onClickListener);
		
		adapter = new DocUserAdapter(CollborateSelectUserActivity.this,userList,isBack,type);
		
		listView = (ListView) findViewById(R.id.doc_list);
		listView.setAdapter(adapter);
		
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			intent = new Intent();
			// getCheckUser must return an ArrayList, or this cast throws.
			intent.putParcelableArrayListExtra("selList", (ArrayList) adapter.getCheckUser()  );
			setResult(RESULT_OK, intent); 
			CollborateSelectUserActivity.this.finish();
		}
	}; 
}
