/*
 * Shows one week of meetings: seven day boxes with their dates, and a list of the meetings for one
 * chosen day, loaded from MeetingClient by the GetDataAsy background task. Every load sends three
 * shared fields as strings: isWeek (a week offset), isDate (a chosen date) and isTaday (a day
 * index). onPostExecute writes the returned days into the boxes, takes the entry flagged IS_TODAY,
 * highlights it through switchWeekBg and fills meetList for the adapter. Day clicks, the week
 * buttons and results from the apply and view screens change those fields and start a new load.
 * onResume removes a meeting deleted in the view screen, using static flags on
 * MeetingViewActivity.
 */
package com.bribetor.ydjw.activity.meeting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.NmaSkinManager;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.MeetingDataAdapter;
import com.bribetor.ydjw.client.MeetingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 会议列表
 * 
 * 可实现：
 * 点击一周中某一天查询某一天的会议列表
 * 点击上周或下周查询相关会议
 * 点击本周查询该当天会议列表
 * 点击申请进行会议申请
 * 点击搜索按钮查验相关会议
 * 
 */
public class MeetingListActivity extends BaseActivity {
	/**
	 * The one list the adapter shows. The same instance is cleared in onPreExecute, refilled in
	 * onPostExecute and trimmed in onResume, so these steps must keep working on it rather than
	 * replacing it.
	 */
	private List<Map<String,String>> meetList						
		= new ArrayList<Map<String,String>>();
	/**
	 * Created anew after each successful load. onResume calls notifyDataSetChanged on it after
	 * removing an item from meetList.
	 */
	private MeetingDataAdapter meetAdpater;
	private MeetingClient client;								//操作客户端
		
	
	/**
	 * Index 0 to 6 of the highlighted day box, Monday first, or -1 for none. switchWeekBg ignores
	 * -1, and onPostExecute sets it from the entry marked IS_TODAY.
	 */
	private int isTaday = -1;									//表征星期几的变量
	/**
	 * Date of the shown day. It is sent with each load, reset to "" in onPreExecute, and set again
	 * in onPostExecute from the IS_TODAY entry.
	 */
	private String isDate = "";									//表征当前查阅天数的变量
	/**
	 * Week offset sent to the server. 0 is the starting week; the last-week button adds 1 and the
	 * next-week button subtracts 1.
	 */
	private int isWeek = 0;										//表征查阅周数的变量
	
	private ImageView startImageView;
	private ImageButton searchOk;
	private Button searchButton;
	private LinearLayout searchRL;
	private EditText searchText;
	private ImageView clearImageView;
	private ImageView searchClear;
	private LinearLayout apply;									//用于申请会议
	private TextView mondayText,tuesdayText,wednesdayText,
					 thursdayText,fridayText,saturdayText,sundayText;
	private TextView mondayLabel,tuesdayLabel,wednesdayLabel,
	 				 thursdayLabel,fridayLabel,saturdayLabel,sundayLabel;
	private LinearLayout mondayLayout,tuesdayLayout,wednesdayLayout,
			 			 thursdayLayout,fridayLayout,saturdayLayout,sundayLayout;
	private LinearLayout lastWeak;								//点击查询上周会议列表
	private LinearLayout nextWeak;								//点击查询下周会议列表
	private LinearLayout thisWeak;								//点击查询本周会议列表
	
	private ListView meetingListView;							//会议列表


	/**
	 * Request codes passed to startActivityForResult. onActivityResult handles both the same way,
	 * so only their difference from other codes matters.
	 */
	private final int REQ_MEET_ADD = 329823;					//会议申请请求参数(Add)
	private final int REQ_MEET_VIEW = 324984;					//会议查看请求参数(View)
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_list);
		// Set before initView, because the listeners created there build intents and toasts from
		// this field.
		activity = MeetingListActivity.this;
		// Views must be found before the first load starts, since onPostExecute writes dates and
		// the adapter into them.
		initView();		
		
		//初次加载获取会议列表
		new GetDataAsy(String.valueOf(isWeek),isDate,String.valueOf(isTaday)).execute();
	}
	
	/**
	 * 获得从会议申请与会议查阅返回的数据数据并刷新
	 */
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A cancelled apply or view screen leaves the list as it is.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					// No break here, so both request codes fall through to the same reload.
					case REQ_MEET_ADD :
					case REQ_MEET_VIEW :
						// The defaults 0 and -1 match the fields' starting values, so a missing
						// extra falls back to the starting week with no day selected.
						isWeek = data.getIntExtra("isWeek", 0);
						// getStringExtra gives null when the extra is absent, and that null is
						// then passed to GetDataAsy as the date.
						isDate = data.getStringExtra("isDate");
						isTaday = data.getIntExtra("isTaday", -1);
					
						new GetDataAsy(String.valueOf(isWeek),isDate,String.valueOf(isTaday)).execute();
						break;
				}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		initTopBar("会议管理");
		
		searchRL = (LinearLayout) findViewById(R.id.layout_search);
		mondayLayout = (LinearLayout) findViewById(R.id.monday_layout);
		tuesdayLayout = (LinearLayout) findViewById(R.id.tuesday_layout);
		wednesdayLayout = (LinearLayout) findViewById(R.id.wednesday_layout);
		thursdayLayout = (LinearLayout) findViewById(R.id.thursday_layout);
		fridayLayout = (LinearLayout) findViewById(R.id.friday_layout);
		saturdayLayout = (LinearLayout) findViewById(R.id.saturday_layout);
		sundayLayout = (LinearLayout) findViewById(R.id.sunday_layout);
		
		// All seven boxes share one listener. It learns which day was clicked from the tag that
		// initWeek puts on each box.
		mondayLayout.setOnClickListener(weekOnClickListener);
		tuesdayLayout.setOnClickListener(weekOnClickListener);
		wednesdayLayout.setOnClickListener(weekOnClickListener);
		thursdayLayout.setOnClickListener(weekOnClickListener);
		fridayLayout.setOnClickListener(weekOnClickListener);
		saturdayLayout.setOnClickListener(weekOnClickListener);
		sundayLayout.setOnClickListener(weekOnClickListener);
		
		mondayLabel = (TextView) findViewById(R.id.monday_label);
		tuesdayLabel = (TextView) findViewById(R.id.tuesday_label);
		wednesdayLabel = (TextView) findViewById(R.id.wednesday_label);
		thursdayLabel = (TextView) findViewById(R.id.thursday_label);
		fridayLabel = (TextView) findViewById(R.id.friday_label);
		saturdayLabel = (TextView) findViewById(R.id.saturday_label);
		sundayLabel = (TextView) findViewById(R.id.sunday_label);
		mondayText = (TextView) findViewById(R.id.monday_text);
		tuesdayText = (TextView) findViewById(R.id.tuesday_text);
		wednesdayText = (TextView) findViewById(R.id.wednesday_text);
		thursdayText = (TextView) findViewById(R.id.thursday_text);
		fridayText = (TextView) findViewById(R.id.friday_text);
		saturdayText = (TextView) findViewById(R.id.saturday_text);
		sundayText = (TextView) findViewById(R.id.sunday_text);
		
		meetingListView = (ListView) findViewById(R.id.meet_meeting);
		//点击查看会议详情
		meetingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Items come from meetList through the adapter, so each one is a map of meeting
				// fields keyed by names such as MEETING_ID.
				Map<String,String> data = (Map<String,String>)parent.getItemAtPosition(position);
				String meetingId = data.get("MEETING_ID");
				intent = new Intent(activity, MeetingViewActivity.class);
				intent.putExtra("meetingId", meetingId);
				// The current week, date and day index go to the view screen so it can send them
				// back. onActivityResult then reloads the same week and day.
				intent.putExtra("isWeek", isWeek);
				intent.putExtra("isDate", isDate);
				intent.putExtra("isTaday", isTaday);
				startActivityForResult(intent, REQ_MEET_VIEW);
			}
		});
		
		lastWeak = (LinearLayout)findViewById(R.id.last_week);
		lastWeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last-week button raises the offset by one. The date and day index from the
				// current state go with it.
				isWeek = isWeek + 1;
				new GetDataAsy(String.valueOf(isWeek),isDate,String.valueOf(isTaday)).execute();
			}
		});
		nextWeak = (LinearLayout)findViewById(R.id.next_week);
		nextWeak.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The next-week button lowers the offset by one, mirroring the last-week button.
				isWeek = isWeek - 1;
				new GetDataAsy(String.valueOf(isWeek),isDate,String.valueOf(isTaday)).execute();
				
			}
		});
		thisWeak = (LinearLayout)findViewById(R.id.this_week);
		thisWeak.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the starting week and clears the day index, so the reply alone
				// decides which box is highlighted.
				isWeek = 0;
				isTaday = -1;
				new GetDataAsy(String.valueOf(isWeek),isDate,String.valueOf(isTaday)).execute();
				
			}
		});
		
		apply = (LinearLayout) findViewById(R.id.apply);	//申请
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Like the item click, this hands over the current state so onActivityResult can
				// reload the same view once the apply screen returns RESULT_OK.
				intent = new Intent(activity, MeetingApplyActivity.class);
				intent.putExtra("isWeek", isWeek);
				intent.putExtra("isDate", isDate);
				intent.putExtra("isTaday", isTaday);
				startActivityForResult(intent, REQ_MEET_ADD);
			}
		});
		
		//查询会议
		searchClear = (ImageView) this.findViewById(R.id.search_clean);
		
		// searchText is assigned further down, but this listener only runs after initView has
		// finished, so the field is set by then.
		searchClear.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchText.setText("");
				searchText.setHint("请输入会议主题进行查询");
				// Returning false leaves the touch unconsumed, so the click listener that
				// clearImageView sets on the same view id still receives it.
				return false;
			}
		});
		
		searchText = (EditText) this.findViewById(R.id.search_edit);
		searchText.setHint("请输入会议主题进行查询!");
		searchOk = (ImageButton) this.findViewById(R.id.search_image_btn);
		searchOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String temp = "";
				// An empty box only shows a toast. Any non-empty text, even spaces, opens the
				// search screen.
				if(searchText.getText().toString().equals(temp))
				{
					showToast("请输入查询条件!", Toast.LENGTH_LONG);
				}
				else
				{
					// Started with startActivity rather than startActivityForResult, so nothing
					// comes back to onActivityResult from the search screen.
					intent = new Intent(activity, MeetingSerarchActivity.class);
					intent.putExtra("SEARCH", searchText.getText().toString());
					activity.startActivity(intent);
				}
			}
		});
		
		startImageView = (ImageView) this.findViewById(R.id.btn_start_search);
		startImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String temp = "";
				// Same empty check and search launch as searchOk, for the second search control.
				if(searchText.getText().toString().equals(temp))
				{
					showToast("请输入查询条件!", Toast.LENGTH_LONG);
				}
				else
				{
					intent = new Intent(activity, MeetingSerarchActivity.class);
					intent.putExtra("SEARCH", searchText.getText().toString());
					activity.startActivity(intent);
				}
			}
		});
		
		// Same view id as searchClear, so this is that same view, here given a click listener that
		// empties the box.
		clearImageView = (ImageView) this.findViewById(R.id.search_clean);
		clearImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
		searchButton = (Button) this.findViewById(R.id.top_btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap toggles the search bar between GONE and VISIBLE. Any other state, such
				// as INVISIBLE, counts as visible and becomes GONE.
				if(searchRL.getVisibility() == View.GONE)
				{
					searchRL.setVisibility(View.VISIBLE);
				}
				else
				{
					searchRL.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * 设置一周中某一天的日期显示及其标签数据
	 * @param week
	 * @param position
	 */
	private void initWeek(Map week, int position){		
		// Position maps to the boxes Monday through Sunday. Any value outside 0 to 6 sets nothing,
		// so only the first seven days of a reply are shown.
		switch (position) {
		case 0:
			// Keeps the date from index 5 on; a ten-character value shows its last five
			// characters. A date shorter than five characters throws
			// StringIndexOutOfBoundsException, which the catch in onPostExecute turns into a
			// failure toast.
			mondayText.setText(((String)week.get("date")).substring(5));
			// The whole map becomes the tag, and weekOnClickListener reads its date key when the
			// box is clicked.
			mondayLayout.setTag(week);
			break;
		case 1:
			tuesdayText.setText(((String)week.get("date")).substring(5));
			tuesdayLayout.setTag(week);
			break;
		case 2:
			wednesdayText.setText(((String)week.get("date")).substring(5));
			wednesdayLayout.setTag(week);
			break;
		case 3:
			thursdayText.setText(((String)week.get("date")).substring(5));
			thursdayLayout.setTag(week);
			break;
		case 4:
			fridayText.setText(((String)week.get("date")).substring(5));
			fridayLayout.setTag(week);
			break;
		case 5:
			saturdayText.setText(((String)week.get("date")).substring(5));
			saturdayLayout.setTag(week);
			break;
		case 6:
			sundayText.setText(((String)week.get("date")).substring(5));
			sundayLayout.setTag(week);
			break;
		}
	
	}
	
	private View.OnClickListener weekOnClickListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
	
			try{
				// A box that never got a tag yields null here. week.get then throws, and the catch
				// below shows the failure toast.
				Map<String,Object> week = (Map<String,Object>) v.getTag();
				isDate = (String)week.get("date");
				// Highlights the index left by the last load, not the clicked box. The reply to
				// the load below sets isTaday and highlights again.
				switchWeekBg(isTaday);
				//获取所选日期的会议列表
				new GetDataAsy(String.valueOf(isWeek),isDate,String.valueOf(isTaday)).execute();
			}catch(Exception e){
				e.printStackTrace();
				showToast("获取会议列表失败!" , 2000);
			}
			
		}
	};
	
	/**
	 * 点击变换星期几的相关选择
	 * @param select
	 */
	private void switchWeekBg(int select){
		// Each case gives one box the selected skin background and white text, and resets the
		// other six to the normal background and black text. For example, 2 highlights Wednesday
		// only. Any other value, including -1, changes nothing.
		switch (select) {
			case 0:
				mondayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.white));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.white));
				tuesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.black));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.black));
				wednesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.black));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.black));
				thursdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.black));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.black));
				fridayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.black));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.black));
				saturdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.black));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.black));
				sundayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.black));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.black));
				break;
			case 1:
				mondayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.black));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.black));
				tuesdayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.white));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.white));
				wednesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.black));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.black));
				thursdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.black));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.black));
				fridayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.black));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.black));
				saturdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.black));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.black));
				sundayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.black));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.black));
				break;
			case 2:	
				mondayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.black));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.black));
				tuesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.black));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.black));
				wednesdayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.white));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.white));
				thursdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.black));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.black));
				fridayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.black));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.black));
				saturdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.black));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.black));
				sundayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.black));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.black));
				break;
			case 3:
				mondayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.black));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.black));
				tuesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.black));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.black));
				wednesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.black));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.black));
				thursdayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.white));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.white));
				fridayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.black));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.black));
				saturdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.black));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.black));
				sundayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.black));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.black));
				break;
			case 4:	
				mondayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.black));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.black));
				tuesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.black));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.black));
				wednesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.black));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.black));
				thursdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.black));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.black));
				fridayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.white));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.white));
				saturdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.black));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.black));
				sundayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.black));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.black));
				break;
			case 5:
				mondayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.black));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.black));
				tuesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.black));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.black));
				wednesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.black));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.black));
				thursdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.black));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.black));
				fridayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.black));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.black));
				saturdayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.white));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.white));
				sundayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.black));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.black));
				break;
			case 6:
				mondayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				mondayText.setTextColor(mondayText.getResources().getColor(R.color.black));	mondayLabel.setTextColor(mondayLabel.getResources().getColor(R.color.black));
				tuesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				tuesdayText.setTextColor(tuesdayText.getResources().getColor(R.color.black));tuesdayLabel.setTextColor(tuesdayLabel.getResources().getColor(R.color.black));
				wednesdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				wednesdayText.setTextColor(wednesdayText.getResources().getColor(R.color.black));wednesdayLabel.setTextColor(wednesdayLabel.getResources().getColor(R.color.black));
				thursdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				thursdayText.setTextColor(thursdayText.getResources().getColor(R.color.black));thursdayLabel.setTextColor(thursdayLabel.getResources().getColor(R.color.black));
				fridayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				fridayText.setTextColor(fridayText.getResources().getColor(R.color.black));	fridayLabel.setTextColor(fridayLabel.getResources().getColor(R.color.black));
				saturdayLayout.setBackgroundResource(R.drawable.meeting_tree_bg_normal);
				saturdayText.setTextColor(saturdayText.getResources().getColor(R.color.black));saturdayLabel.setTextColor(saturdayLabel.getResources().getColor(R.color.black));
				sundayLayout.setBackgroundResource(NmaSkinManager.meeting_tree_bg_sel);
				sundayText.setTextColor(sundayText.getResources().getColor(R.color.white));	sundayLabel.setTextColor(sundayLabel.getResources().getColor(R.color.white));
				break;
		}
	}
	
	/**
	 * 获取会议列表
	 */ 
	private class GetDataAsy extends AsyncTask<String, Integer, Boolean> {
		/**
		 * The request values are copied when the task is built. onPreExecute resetting isDate
		 * afterwards therefore does not change the date this task sends.
		 */
		private String week;
		private String date;
		private String taday;

		public GetDataAsy(String week, String date, String taday) {
			this.week = week;
			this.date = date;
			this.taday = taday;
		}

		/**
		 * 获取数据过程中弹出进度条
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Modal progress while loading. It is dismissed in the finally block of onPostExecute,
			// on success and on failure alike.
			progressDialog = ProgressDialog.show(
					activity, "", "正在获取会议列表,请稍后...");
			// The old meetings are dropped before the request. If the load fails, the list stays
			// empty until the next successful one.
			meetList.clear();
			// Cleared so that isDate only holds a date when the reply marks one day as today.
			// Otherwise it stays "".
			isDate = "";
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The execute params are not used here; the values come from the constructor
				// fields. A new client is made for each load and also stored in the client field.
				client = new MeetingClient();
				resInfo = client.getMeetList(week,date,taday);
			} catch (Exception e ) {
				e.printStackTrace();
				// Any failure in the request becomes false, and onPostExecute shows the generic
				// failure toast for it.
				return false;
			}
			
			return true;
		}

		/**
		 * 加载会议列表信息
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// getSuccess() == 0 is the success code. When doInBackground caught an exception
				// resInfo may still hold the previous response, so result is checked first and a
				// failed request shows the failure toast instead.
				if(result&&resInfo!=null&&resInfo.getSuccess()==0){
					// Each value in this map describes one day, with WEEK_DAY, MEET_DATE, IS_TODAY
					// and MEET_LIST.
					Map<String,Object> dataMap = resInfo.getData();
					Set<String> dataSet = dataMap.keySet();
					// Counts days in the key set's iteration order, so the first key fills the
					// Monday box, the second Tuesday, and so on.
					int i = 0;
					for(Iterator<String>it = dataSet.iterator();it.hasNext();){							
						Map meetMap = (Map) dataMap.get(it.next());
								
							
						// Only the weekday and date are copied into the tag map. Clicking a box
						// later reads just the date from it.
						Map map = new HashMap();						
						map.put("week", meetMap.get("WEEK_DAY"));
						map.put("date", meetMap.get("MEET_DATE"));
							
					    initWeek(map,i);

						// IS_TODAY is compared as the string "true". A missing value or any other
						// text leaves this day unselected.
						String istoday = (String) meetMap.get("IS_TODAY");
						if(istoday != null){
							if(istoday.equals("true")){
								// The index of the flagged day becomes the highlight. If several
								// days are flagged, the last one wins for isTaday and isDate, and
								// the meetings of all of them are appended to meetList.
								isTaday = i;
								List ls = (List)meetMap.get("MEET_LIST");
								// A missing MEET_LIST becomes an empty list, so addAll does not
								// get null and the day just shows no meetings.
								if(ls==null||ls.size()==0){
									ls = new ArrayList();
								}
								meetList.addAll(ls);
								isDate = (String)meetMap.get("MEET_DATE");
							}
								
						}		
						i++;
					}
					// Runs after the loop so the highlight uses the final index. If no day was
					// flagged, isTaday keeps its earlier value.
					switchWeekBg(isTaday);
					// A new adapter is built over the refilled meetList each time, replacing the
					// previous one.
					meetAdpater = new MeetingDataAdapter(activity, meetList);
					meetingListView.setAdapter(meetAdpater);
				}else{
					// A request that ran but reported a non-zero code shows the server's message.
					// If resInfo is null here, getMsg throws and the catch below shows the generic
					// toast.
					showToast(result ? resInfo.getMsg() : "获取会议列表失败!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("获取会议列表失败!", Toast.LENGTH_LONG);
			}finally{
				// The dialog opened in onPreExecute is always dismissed, whatever happened above.
				progressDialog.dismiss();
			}
		}

	}
	
	/**
	 * 删除操作
	 */
	protected void onResume(){
		super.onResume();
		
		// MeetingViewActivity sets this static flag and the deleted meeting's id. They are read
		// here when this screen comes back to the front.
		if(MeetingViewActivity.B_IF_DELETE){
			
			int i = 0;
			Iterator iterator = meetList.iterator();
			// Walks meetList until an item's MEETING_ID equals the deleted id. The break leaves i
			// at that item's index.
			while(iterator.hasNext()){
				if(((Map<String,String>)iterator.next()).get("MEETING_ID").equals(MeetingViewActivity.S_DELETED_ID)){
					break;
				}
				i++;
			}
			// The item is removed from meetList itself, and the call below makes the adapter show
			// the change without a new load.
			meetList.remove(i);
		
			meetAdpater.notifyDataSetChanged();
			// Both statics are reset so that the same deletion is not applied again on a later
			// resume.
			MeetingViewActivity.B_IF_DELETE = false;
			MeetingViewActivity.S_DELETED_ID = "";
		}
	}

}
