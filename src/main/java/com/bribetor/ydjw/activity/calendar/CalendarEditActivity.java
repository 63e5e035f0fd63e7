/*
 * Creates or edits one calendar entry. onCreate reads the ID, date and MANDATORY_ID extras and
 * builds the form. It then fills the form from the local database row when ID is not -1, or from
 * the given or current date otherwise. Spinner listeners keep remindType, remindTime and isImport
 * matched to the chosen items, and the pickers write formatted text into the start and end views.
 * save() checks the form and starts saveRemoteTask, which sends the entry through CalendarClient.
 * On success an entry with no agent users is also written locally by saveLocal() with the returned
 * calendar id, while an agent entry just closes the screen.
 */
package com.bribetor.ydjw.activity.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.CalendarClient;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class CalendarEditActivity extends BaseActivity{
	private EditText titleEt,contentEt,remindTypeEt,remindTimeEt,importEt;
	private TextView startDateBtn,endDateBtn,startTimeBtn;
	private Button saveBtn;
	private Spinner selRemindType,selRemindTime,selImport;
	/**
	 * id is -1 for a new entry; isImport holds the importance spinner position, and remindTime
	 * holds the parsed number from remind_time_value.
	 */
	private int id,remindTime,isImport;
	private String date,remindType,title,content,startTime,endTime,agentUsers,calendarId;
	/**
	 * Counts calls to typeSelectedListener, so the first call (the spinner's initial selection)
	 * can skip the end-date prompt.
	 */
	private int count = 0;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int START_DATE_DIALOG = 0;
	private final int END_DATE_DIALOG = 1;
	private final int START_TIME_DIALOG = 2;
	/**
	 * Seed values for the pickers; the saved start and end strings are rebuilt from the text views
	 * in save(), not from these.
	 */
	private Calendar sc=null; 
	private Calendar ec=null; 
	private CalendarDBHelper dbHelper;
	private CalendarClient client;
	private SlidingDrawer drawer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calendar_edit);
        
        // The default of -1 marks a new entry and selects the branch taken in initDefaultValue,
        // saveLocal and the type listener.
        id = getIntent().getIntExtra("ID", -1);
	    date = getIntent().getStringExtra("date");
	    // A non-blank value switches to agent mode: the entry is saved only remotely, and
	    // initAgentUser shows the drawer of names.
	    agentUsers = getIntent().getStringExtra("MANDATORY_ID");
	    client = new CalendarClient();
        dbHelper = new CalendarDBHelper(this);
        // initLayout must run first, because initDefaultValue sets text and spinner selections on
        // the views it looks up.
        initLayout();
        initDefaultValue();
        initAgentUser();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a save-progress dialog that may still be showing if the activity is destroyed
		// while the task runs.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	private void initLayout(){
		initTopBar(getResources().getString(R.string.top_title_calendar_edit));
		btnBack.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				leave();
			}
			
		});
		btnOpt = (Button)findViewById(R.id.top_btn_opt);
		// Hidden by default; initAgentUser shows it again only in agent mode.
		btnOpt.setVisibility(View.GONE);
		titleEt = (EditText)findViewById(R.id.et_title);
		contentEt = (EditText)findViewById(R.id.et_content);
		remindTypeEt = (EditText)findViewById(R.id.et_remindType);
		remindTimeEt = (EditText)findViewById(R.id.et_remindTime);
		importEt = (EditText)findViewById(R.id.et_import);
		// These fields only display the current spinner label; the public remindType, remindTime
		// and important methods open the spinners themselves.
		AndroidHelper.setEditTextReadOnly(remindTypeEt);
		AndroidHelper.setEditTextReadOnly(remindTimeEt);
		AndroidHelper.setEditTextReadOnly(importEt);
		selRemindTime = (Spinner)findViewById(R.id.sel_remind_time);
		selRemindType = (Spinner)findViewById(R.id.sel_remind_type);
		selImport = (Spinner)findViewById(R.id.sel_import);
		startDateBtn = (TextView)findViewById(R.id.btn_start_date);
		startTimeBtn = (TextView)findViewById(R.id.btn_start_time);
		endDateBtn = (TextView)findViewById(R.id.btn_end_date);
		saveBtn = (Button)findViewById(R.id.btn_save);
		startDateBtn.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				showDialog(START_DATE_DIALOG);
			}
		});
		endDateBtn.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				showDialog(END_DATE_DIALOG);
			}
		});
		startTimeBtn.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				showDialog(START_TIME_DIALOG);
			}
		});
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.remind_time_text)){};
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.remind_type_text)){};
		ArrayAdapter<String> importAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
				new String[]{"一般","重要"}){};
		selRemindTime.setAdapter(timeAdapter);
		selRemindType.setAdapter(typeAdapter);
		selImport.setAdapter(importAdapter);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		importAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Android reports the initial selection to these listeners once they are attached, which
		// sets the read-only labels and is why count exists.
		selRemindTime.setOnItemSelectedListener(timeSelectedListener);
		selRemindType.setOnItemSelectedListener(typeSelectedListener);
		selImport.setOnItemSelectedListener(importSelectedListener);
		
		saveBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	private void initDefaultValue(){
		sc = Calendar.getInstance(); 
		ec = Calendar.getInstance(); 
		// Existing entry: any missing column or unparsable time string throws here and is only
		// logged, leaving the form partly filled.
		if(id != -1){
			try {
				Map<String,Object> m = dbHelper.queryByID(id);
				title = (String)m.get("TITLE");
				content = (String)m.get("CONTENT");
				// The casts expect IMPORT and REMIND_TIME to be Integer values; a null would fail
				// on unboxing and land in the catch.
				isImport = (Integer)m.get("IMPORT");
				startTime = (String)m.get("START_TIME");
				endTime = (String)m.get("END_TIME");
				calendarId = (String)m.get("CALENDAR_ID");
				remindType = (String)m.get("REMIND_TYPE");
				remindTime = (Integer)m.get("REMIND_TIME");
				titleEt.setText(title);
				contentEt.setText(content);
				selRemindType.setSelection(getDefaultType(remindType));
				// remindTime is turned into a string so it can match the entries of
				// remind_time_value; an unmatched value selects position 0.
				selRemindTime.setSelection(getDefaultTime(String.valueOf(remindTime)));
				selImport.setSelection(isImport);
				sc.setTime(TimeHelper.convertToTime2(startTime));
				ec.setTime(TimeHelper.convertToTime2(endTime));
				// startTime is read as "yyyy-MM-dd HH:mm...", so substring(0,10) is the date part
				// and substring(11,16) the HH:mm part.
				startDateBtn.setText(startTime.substring(0,10));
				endDateBtn.setText(endTime.substring(0,10));
				startTimeBtn.setText(startTime.substring(11,16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// New entry: a blank or missing date falls back to today, and the start time is the
			// HH:mm part of the current time.
			if(date==null || date.equals(""))  date = TimeHelper.getCurrentDate();
			String time = TimeHelper.getCurrentTime().substring(11,16);
			sc.setTime(TimeHelper.convertToTime2(date+" "+time));
			ec.setTime(TimeHelper.convertToDate(date));
			startDateBtn.setText(date);
			endDateBtn.setText(date);
			startTimeBtn.setText(time);
			// Defaults match position 0, which the spinners show initially.
			remindType = getRemindType(0);
			remindTime = getRemindTime(0);
		}
	}
	/**
	 * Each of these takes a View so it can serve as a click handler, and opens the matching
	 * spinner's list.
	 */
	public void remindType(View v){
		selRemindType.performClick();
	}
	public void remindTime(View v){
		selRemindTime.performClick();
	}
	public void important(View v){
		selImport.performClick();
	}
	/**
	 * With showDialog, this runs only the first time each id is shown, so the pickers start from
	 * sc and ec as they were at that moment.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		switch(id){
		case START_DATE_DIALOG:
			dialog = new DatePickerDialog(CalendarEditActivity.this, 
				new OnDateSetListener() {
                   public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                	   // DatePicker months are zero-based. month < 9 means the shown month is 1 to
                	   // 9, which gets a leading zero: month 8 gives "09", and month 9 gives "10".
                	   String smonth = month < 9 ? "0"+(month+1) : String.valueOf(month+1);
                	   String sday = dayOfMonth < 10 ? "0"+dayOfMonth : String.valueOf(dayOfMonth);
                	   startDateBtn.setText(year+"-"+smonth+"-"+sday);
                   }
               }, sc.get(Calendar.YEAR), sc.get(Calendar.MONTH), sc.get(Calendar.DAY_OF_MONTH));
			break; 
		case END_DATE_DIALOG:
			dialog = new  DatePickerDialog(CalendarEditActivity.this,
			new OnDateSetListener() {
                  public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                	  String smonth = month < 9 ? "0"+(month+1) : String.valueOf(month+1);
               	      String sday = dayOfMonth < 10 ? "0"+dayOfMonth : String.valueOf(dayOfMonth);
                	  endDateBtn.setText(year+"-"+smonth+"-"+sday);
                  }
            }, ec.get(Calendar.YEAR), ec.get(Calendar.MONTH), ec.get(Calendar.DAY_OF_MONTH));
			break;
		case START_TIME_DIALOG:
			dialog = new TimePickerDialog(CalendarEditActivity.this, new OnTimeSetListener(){

				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					String hour = hourOfDay < 10 ? "0"+hourOfDay : String.valueOf(hourOfDay);
					String min = minute < 10 ? "0"+minute : String.valueOf(minute);
					startTimeBtn.setText(hour+":"+min);
					// Only the time picker updates sc, combining the start date text with the
					// chosen time; the date pickers change only the text.
					sc.setTime(TimeHelper.convertToTime2(startDateBtn.getText()+" "+hour+":"+min));
				}
			},sc.get(Calendar.HOUR_OF_DAY), sc.get(Calendar.MINUTE), false);
			break;
		}
		return dialog;
	}
	/**
	 * An index past the end of the array gives "" (no repeat type) instead of throwing.
	 */
	private String getRemindType(int index){
		String[] value = getResources().getStringArray(R.array.remind_type_value);
		if(index > value.length-1)
			return "";
		return value[index];
	}
	/**
	 * Values are parsed as integers; an index past the end gives 0.
	 */
	private int getRemindTime(int index){
		String[] value = getResources().getStringArray(R.array.remind_time_value);
		if(index > value.length-1)
			return 0;
		return Integer.parseInt(value[index]);
	}
	/**
	 * Returns the spinner position whose stored value equals defV; a null or unmatched value gives
	 * 0.
	 */
	private int getDefaultType(String defV){
		String[] value = getResources().getStringArray(R.array.remind_type_value);
		int i;
		for(i=0;i<value.length;i++){
			if(value[i].equals(defV))
				return i;
		}
		return 0;
	}
	private int getDefaultTime(String defV){
		String[] value = getResources().getStringArray(R.array.remind_time_value);
		int i;
		for(i=0;i<value.length;i++){
			if(value[i].equals(defV))
				return i;
		}
		return 0;
	}
	private OnItemSelectedListener importSelectedListener = new OnItemSelectedListener() {

        // 选择的事件
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
        	isImport = position;
        	importEt.setText((String)parent.getItemAtPosition(position));
        }
       // 未选择的事件
        public void onNothingSelected(AdapterView<?> parent) {
            
        }
	};
	private OnItemSelectedListener timeSelectedListener = new OnItemSelectedListener() {

        // 选择的事件
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
        	// The displayed label comes from remind_time_text, and the stored value comes from
        	// remind_time_value at the same position.
        	remindTime = getRemindTime(position);
        	remindTimeEt.setText((String)parent.getItemAtPosition(position));
        }

       // 未选择的事件
        public void onNothingSelected(AdapterView<?> parent) {
        	
        }
	};
	private OnItemSelectedListener typeSelectedListener = new OnItemSelectedListener() {

        // 选择的事件
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
        	// A blank remindType means a non-repeating entry: the end-date row is hidden, ec is
        	// reset, and save() uses the start date for the end time.
        	remindType = getRemindType(position);
        	remindTypeEt.setText((String)parent.getItemAtPosition(position));
        	//判断日程类型是否选择 和是否提示设置日程结束时间
        	if(StringHelper.isBlank(remindType)){
        		findViewById(R.id.layout_end_date).setVisibility(View.GONE);
        		// The outer instance is named explicitly because the listener's own id parameter
        		// hides the activity field.
        		if(CalendarEditActivity.this.id != -1)
        			ec.setTime(TimeHelper.convertToTime2(endTime));
        		else
        			ec.setTime(TimeHelper.convertToDate(date));
        	}else {
        		findViewById(R.id.layout_end_date).setVisibility(View.VISIBLE);
        		// Skipped on the first call, so the prompt and end-date picker open only when the
        		// user changes the type.
        		if(count>0 ){
        			showToast("请设置日程重复结束日期!",Toast.LENGTH_SHORT);
        			endDateBtn.performClick();
        		}
        	}
        	count++;
        }

       // 未选择的事件
        public void onNothingSelected(AdapterView<?> parent) {
        	
        }
	};

    /**
     * Builds startTime as "date HH:mm:00" and endTime as 23:59:59 on either the start date or the
     * end date. It then checks the title, rejects angle brackets, and for repeating entries
     * rejects an end before the start.
     */
    private void save(){
    	try {
			saveBtn.requestFocus();
    		title = titleEt.getText().toString();
    		content = contentEt.getText().toString();
    		startTime = startDateBtn.getText()+" "+startTimeBtn.getText()+":00";
    		if(StringHelper.isBlank(remindType))
    			endTime = startDateBtn.getText()+" 23:59:59";
    		else
    			endTime = endDateBtn.getText()+" 23:59:59";

        	if(StringHelper.isBlank(title)){
    			// The title and content checks move focus away and back before setError, and the
    			// first failing check stops the save.
    			contentEt.requestFocus();
    			titleEt.requestFocus();
    			titleEt.setError("日程标题不能为空！");
    		} else if(title.indexOf("<")!=-1 || title.indexOf(">")!=-1){
    			contentEt.requestFocus();
    			titleEt.requestFocus();
    			titleEt.setError("请不要输入非法字符！");
    		} else if(content.indexOf("<")!=-1 || content.indexOf(">")!=-1){
    			titleEt.requestFocus();
    			contentEt.requestFocus();
    			contentEt.setError("请不要输入非法字符！");
    		} else if((!StringHelper.isBlank(remindType)&&TimeHelper.compareToDate(startTime, endTime, "yyyy-MM-dd HH:mm")>0)){
    			endDateBtn.requestFocus();
                showToast("结束时间不能早于开始时间！", Toast.LENGTH_SHORT);
    		} else {
    			// Hides the soft keyboard before the progress dialog appears.
    			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    			// The "" argument is not read by doInBackground.
    			new saveRemoteTask().execute("");
    		}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage(), Toast.LENGTH_SHORT);
		}
    }
	/**
	 * 保存到本地
	 */
    private void saveLocal(){
    	// Updates the existing row when id is set, or inserts a new one, in both cases using the
    	// calendarId returned by the server.
    	try {
	    	if(id != -1)
				dbHelper.edit(id, title, content, startTime, endTime, isImport, remindType, remindTime,calendarId);
	    	else
	    		dbHelper.insert(title,content,startTime,endTime,isImport,remindType,remindTime,calendarId);
	    	// Shared static flag that other calendar screens can read to know local data changed.
	    	CalendarHelper.DATA_CHANGED = true;
	    	showToast("保存日程成功!", Toast.LENGTH_SHORT);
	    	// Only new entries are reported through refreshUnread.
	    	if(id == -1)
	    		refreshUnread("menu_personal_schedule", 1);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage(),Toast.LENGTH_SHORT);
		}
    }
    @Override
    public void onBackPressed() {
    	leave();
    }
    
    private void leave(){
    	// Asks for confirmation only when the title or content has text; changes to the other
    	// fields alone are dropped without asking.
    	if(StringHelper.isBlank(titleEt.getText().toString()) && StringHelper.isBlank(contentEt.getText().toString()))
        	finish();
        else {
        	final AlertDialog alert = new AlertDialog.Builder(CalendarEditActivity.this).create();
            alert.setTitle("提示");
            alert.setIcon(android.R.drawable.ic_menu_revert);
            alert.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?");  
            // The positive button closes the dialog and finishes the activity; the second button
            // only closes the dialog.
            alert.setButton("确定", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int whichButton)
               {   alert.dismiss();
                   finish();
               }
            });
            
            alert.setButton2("取消", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int whichButton)
               {   
            	   alert.dismiss();
               }
            });
            alert.show();
        }
    }
    private void initAgentUser(){
    	// Runs only in agent mode; any failure while building the drawer is logged and the screen
    	// stays usable.
    	if(StringHelper.isNotBlank(agentUsers)){
    		try {
    			drawer = (SlidingDrawer)findViewById(R.id.slidingdrawer);
    			btnOpt.setBackgroundResource(R.drawable.con_tree_item_sel_icon);
    			btnOpt.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					if (drawer.isOpened())
    						drawer.close();
    					else
    						drawer.open();
    				}
    			});
    			drawer.setVisibility(View.VISIBLE);
    			btnOpt.setVisibility(View.VISIBLE);
    			// MANDATORY_NAME is a comma-separated list; each name becomes one row under the
    			// header.
    			String[] names = getIntent().getStringExtra("MANDATORY_NAME").split(",");
    			listView = (ListView) this.findViewById(R.id.content);
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Arrays.asList(names));
    			TextView header = new TextView(this);
    			header.setText("已选委托人列表");
    			header.setTextColor(Color.GREEN);
    			header.setTextSize(18);
    			header.setGravity(Gravity.CENTER);
    			// The header is added before setAdapter, which older ListView versions require.
    			listView.addHeaderView(header);
    			listView.setAdapter(adapter);
    			listView.getBackground().setAlpha(150);
    		} catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    /**
     * 保存
     *
     */
	private class saveRemoteTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Failure text shown by onPostExecute: the server's message or the exception's message.
		 */
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progressDialog is dismissed in the finally block of onPostExecute, or in onDestroy
			// if the activity goes first.
			progressDialog = ProgressDialog.show(CalendarEditActivity.this, "", "正在提交数据,请稍候...", true);
		}

		protected Boolean doInBackground(String... params) {
	    	try {
				// Runs off the UI thread and reads the fields save() has just set; a success code
				// of 0 counts as saved.
				resInfo = client.save(calendarId,title,content,startTime,endTime,isImport,remindType,remindTime,agentUsers);
				if (resInfo != null && resInfo.getSuccess()==0) {
					return true;
				} else {
					// If resInfo is null, this line throws and the catch below records the
					// exception message instead.
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				//保存成功
				if (result) {
					// The id returned by the server replaces calendarId before saveLocal, so the
					// local row carries the remote id.
					calendarId = resInfo.getString("CALENDAR_ID");//获取日程ID
					//委托人为空
					if(agentUsers == null || agentUsers.equals(""))
						saveLocal();//保存到本地
					else{
						showToast("委托日程成功!", Toast.LENGTH_SHORT);
						finish();
					}
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(),Toast.LENGTH_SHORT);
			}finally {
				// Runs on success, failure and exception alike, so the progress dialog is always
				// closed.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
