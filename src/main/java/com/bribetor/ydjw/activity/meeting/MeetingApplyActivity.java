/*
 * Runs the screen for applying for a meeting, or editing an existing one, and submits it through
 * MeetingClient.meetEdit. onCreate builds the form, fills in default dates and times, and starts
 * two background tasks: one turns the selected participants into names, the other loads the room
 * list. In edit mode, a successful room load then loads the meeting's details into the same
 * fields. Participant picks travel to and from ConUnitSelActivity through the shared static
 * Cache.conUnitSel map. Attachments travel through FileUploadActivity, and their group id is kept
 * in objectId. The submit button runs an ordered chain of checks and sends only when every check
 * passes.
 */
package com.bribetor.ydjw.activity.meeting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.MeetingClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.FileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MeetingApplyActivity extends BaseActivity {
	private EditText meetingThemeView;
	private EditText meetinContentView;
	private EditText meetingHostView;
	private EditText meetingStartDateView;
	private ImageButton meetingStartDateBtnView;
	private Spinner spinnerRepeat;
	private EditText repeatView;
	private ImageButton repertBtn;
	private EditText meetingEndDateView;
	private ImageButton meetingEndDateBtnView;
	private Button meetingStartTimeView;
	private Button meetingEndTimeView;
	private EditText meetingJionNamesView;
	private EditText meetingRecord;
	private EditText meetingExplainView;
	private EditText applyRoomView;
	private Spinner applyRoomSpinner;

	private LinearLayout filesLayout;
	private LinearLayout filesBtn;
	private ImageButton meetingJionBtn;
	private ImageButton roomBtnView;

	private MeetingClient client;
	private ProgressDialog submitDialog;
	private Button btnOk;
	private Button backButton;
	private ScrollView scrollView;

	/**
	 * Holds screen coordinates, reused by scrollTo and loadAttach. Index 0 is x and index 1 is y.
	 */
	private int[] location;

	private ResponseObject initResInfo;
	private ResponseObject subResInfo;

	/**
	 * This activity's own copy of the chosen participants, keyed by contact id. It is copied into
	 * Cache.conUnitSel before the picker opens, and copied back from it when the picker returns
	 * RESULT_OK.
	 */
	private Map<String, Contact> conSel = new HashMap<String, Contact>();

	/**
	 * Id of the chosen room, taken from roomId by spinner position or from M_ROOM_CODE in edit
	 * mode. Submission is refused while it is empty.
	 */
	private String room = "";
	/**
	 * "1" when the meeting repeats and "0" when it does not. It is set by the repeat spinner and
	 * decides whether the end-date checks run.
	 */
	private String repeat = "0";
	/**
	 * Comma-joined participant names and ids, built in InitSelPerson or read from the meeting
	 * details. They are sent unchanged to meetEdit. The names must be non-empty before submit goes
	 * through.
	 */
	private String names = "";
	private String nameIds = "";
	private String meetStartDate;
	private String meetEndDate;
	private String meetStartTime;
	private String meetEndTime;
	private String theme;
	private String content;
	private String registrant;
	private String record;
	private String explain;
	private String date;

	/**
	 * Read from the launching intent. After a successful submit they are replaced with the week
	 * number and date from the server, then returned in the result intent.
	 */
	private int isWeek;
	private String isDate;
	private int isTaday;
	/**
	 * Search state carried through from the caller and handed back unchanged on success. search
	 * stays null unless ifSearch was true.
	 */
	private Boolean bIfSearch;
	private String search;

	/**
	 * Writes picked dates as zero-padded yyyy-MM-dd. The validation compares these strings, so
	 * plain string order is also day order.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private ImageView fileIconImageView;
	private TextView fileNameTv;
	private ImageView fileDeleteBtn;
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	/**
	 * These request codes must match the literal cases 111, 0 and 2349 in onActivityResult.
	 * Changing one here means changing the case too.
	 */
	private int REQUEST_CODE_FILE = 111;
	private int REQUEST_CODE_USER = 0;
	/**
	 * Attachment group id returned by FileUploadActivity and passed back to it on the next upload.
	 * It is cleared when the last attachment is removed and sent with the meeting on submit.
	 */
	private String objectId = "";
	// 是否为编辑或查看
	private Boolean bIfEdit;
	// 会议ID
	private String meetingId = "";
	/**
	 * Parallel arrays filled from ROOM_LIST: index i of each is row i of the room spinner. The
	 * position the spinner reports is used directly as an index into both.
	 */
	private String[] roomId;
	private String[] roomName;

	/**
	 * Option code exchanged with MeetingOptionActivity: "00Y" shows 是 and "00N" shows 否. It is
	 * sent as the last argument of meetEdit.
	 */
	private String messageString;
	private final int REQUEST_MESSAGE_OPT=2349;
	private EditText messageEditText;
	private ImageButton messageImageButton;
	
	private ImageView directionImageView;
	private RelativeLayout settingsRelativeLayout;
	private LinearLayout settingsLinearLayout;
	private RelativeLayout repartView;
	private TextView repartLabel;
	/**
	 * Whether the extra settings block is currently shown. Each tap on the settings row flips it.
	 */
	private boolean bIfExpand=false;
	
	/**
	 * Running counter used to tag each separator and file row added to filesLayout. removeAttach
	 * lowers it once per view it removes.
	 */
	private int pos=0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_apply);

		activity = this;

		// 是否编辑/查看
		bIfEdit = getIntent().getBooleanExtra("bIfEdit", false);
		meetingId = getIntent().getStringExtra("meetingId");

		isWeek = getIntent().getIntExtra("isWeek", -1);
		isDate = getIntent().getStringExtra("isDate");
		isTaday = getIntent().getIntExtra("isTaday", -1);

		bIfSearch = getIntent().getBooleanExtra("ifSearch", false);
		if (bIfSearch) {
			search = getIntent().getStringExtra("search");
		}
		// The views must exist before the cache copy, the default values and the tasks below touch
		// them.
		initView();

		// Picks up any selection already waiting in the shared cache, so InitSelPerson can show it
		// at once.
		conSel.putAll(Cache.conUnitSel);

		client = new MeetingClient();

		initDefaultValue();
		// Both tasks write fields that the submit handler reads, so the form can be sent only
		// after they have finished.
		new InitSelPerson().execute("");
		new InitParasAsy().execute("");
	}

	private void initView() {
		initTopBar("会议申请");
		backButton = (Button) findViewById(R.id.top_btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// back() returns true when it has opened a confirm dialog that will finish the
				// activity itself. Only a false result finishes here.
				if (!back()) {
					finish();
				}
			}
		});
		scrollView = (ScrollView) findViewById(R.id.meeting_scroll_view);

		applyRoomSpinner = (Spinner) findViewById(R.id.meeting_choose_room);
		applyRoomView = (EditText) findViewById(R.id.meeting_choose_text);
		// The text field and the arrow button both only open the hidden room spinner. The
		// spinner's listener then writes the room name back into the field.
		applyRoomView.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				applyRoomSpinner.performClick();
			}
		});
		roomBtnView = (ImageButton) findViewById(R.id.meeting_choose_btn);
		meetingThemeView = (EditText) findViewById(R.id.meeting_title);
		meetinContentView = (EditText) findViewById(R.id.meeting_content);
		meetingHostView = (EditText) findViewById(R.id.meeting_host);

		meetingStartDateView = (EditText) findViewById(R.id.meeting_date_start_text);
		meetingStartDateBtnView = (ImageButton) findViewById(R.id.meeting_date_start_btn);

		spinnerRepeat = (Spinner) findViewById(R.id.meeting_apply_repeat_spinner);
		repeatView = (EditText) findViewById(R.id.meeting_apply_repeat_text);
		repeatView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				spinnerRepeat.performClick();
			}
		});
		repertBtn = (ImageButton) findViewById(R.id.meeting_apply_repeat_btn);
		
		repartLabel=(TextView)findViewById(R.id.meeting_date_end_label);
		repartView=(RelativeLayout)findViewById(R.id.meeting_date_end_view);

		// Position 0 is "否" (no repeat) and position 1 is "是" (repeat). The listener below matches
		// on the text, not on the position.
		ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, new String[] { "否", "是" }) {
		};
		repeatAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRepeat.setAdapter(repeatAdapter);
		spinnerRepeat.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing "是" shows the end-date row and sets repeat to "1". Any other choice
				// hides the row and resets repeat to "0", so a hidden end date is never checked.
				String repeatStr = parent.getItemAtPosition(position).toString();
				if (repeatStr.equals("是")) {
					repeat = "1";
					repartLabel.setVisibility(View.VISIBLE);
					repartView.setVisibility(View.VISIBLE);
					repeatView.setText("是");
				} else {
					repeat = "0";
					repartLabel.setVisibility(View.GONE);
					repartView.setVisibility(View.GONE);
					repeatView.setText("否");
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				repeat = "0";
			}
		});
		repertBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				spinnerRepeat.performClick();
			}
		});

		meetingEndDateView = (EditText) findViewById(R.id.meeting_date_end_text);
		meetingEndDateBtnView = (ImageButton) findViewById(R.id.meeting_date_end_btn);
		meetingStartTimeView = (Button) findViewById(R.id.meeting_start_time);
		meetingEndTimeView = (Button) findViewById(R.id.meeting_end_time);
		meetingJionNamesView = (EditText) findViewById(R.id.meeting_jion_names);
		meetingRecord = (EditText) findViewById(R.id.meeting_record);
		meetingExplainView = (EditText) findViewById(R.id.meeting_explain);
		meetingJionBtn = (ImageButton) findViewById(R.id.meeting_jion_btn);

		filesLayout = (LinearLayout) findViewById(R.id.meeting_file_names);
		registerForContextMenu(filesLayout);
		filesBtn = (LinearLayout) findViewById(R.id.meeting_files_btn);
		// The picker always opens on today's date, not on the date already in the field. The
		// chosen day is written back through df.
		meetingStartDateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Calendar cal = Calendar.getInstance();
				new DatePickerDialog(activity,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year,
									int month, int dayOfMonth) {
								/* 將使用者選到的日期資訊設定進去 */
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, month);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								meetingStartDateView.setText(df.format(cal
										.getTime()).toString());
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH)).show();
				;
			}
		});

		meetingStartDateBtnView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meetingStartDateView.performClick();
			}
		});
		// Same picker as the start date, but it writes to the end-date field. That field is only
		// checked when repeat is "1".
		meetingEndDateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Calendar cal = Calendar.getInstance();
				new DatePickerDialog(activity,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year,
									int month, int dayOfMonth) {
								/* 將使用者選到的日期資訊設定進去 */
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, month);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								meetingEndDateView.setText(df.format(
										cal.getTime()).toString());
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		meetingEndDateBtnView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meetingEndDateView.performClick();
			}
		});

		roomBtnView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				applyRoomSpinner.performClick();
			}
		});
		// setOnClickListener replaces any earlier listener, so this is the start-date handler that
		// actually runs. It behaves the same as the first one.
		meetingStartDateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Calendar cal = Calendar.getInstance();
				new DatePickerDialog(activity,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year,
									int month, int dayOfMonth) {
								/* 將使用者選到的日期資訊設定進去 */
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, month);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								meetingStartDateView.setText(df.format(
										cal.getTime()).toString());
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		// The picker opens at the stored start time when there is one. To get the hour and minute
		// it parses today's date plus "HH:mm"; otherwise it opens at the current time.
		meetingStartTimeView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				Calendar meetCal = Calendar.getInstance();
				if (meetStartTime != null && !meetStartTime.equals("")) {
					Date da = TimeHelper.convertDateTime("yyyy-MM-dd HH:mm",
							TimeHelper.getCurrentDate() + " " + meetStartTime);
					meetCal.setTime(da);
					cal = meetCal;
				}

				new TimePickerDialog(activity,
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minuteOfHour) {
								// Hour and minute are zero-padded, so 9 and 5 become "09:05". That
								// keeps the "HH:mm" strings comparable as plain text in the submit
								// checks.
								String hour = hourOfDay < 10 ? "0"
										+ String.valueOf(hourOfDay) : String
										.valueOf(hourOfDay);
								String minute = minuteOfHour < 10 ? "0"
										+ String.valueOf(minuteOfHour)
										: String.valueOf(minuteOfHour);

								meetingStartTimeView.setText(hour + ":"
										+ minute);
								meetStartTime = hour + ":" + minute;
							}
						}, cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE), true).show();
			}
		});
		// Mirrors the start-time picker for the end time, storing the result in meetEndTime and on
		// the button.
		meetingEndTimeView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				Calendar meetCal = Calendar.getInstance();
				if (meetEndTime != null && !meetEndTime.equals("")) {
					Date da = TimeHelper.convertDateTime("yyyy-MM-dd HH:mm",
							TimeHelper.getCurrentDate() + " " + meetEndTime);
					meetCal.setTime(da);
					cal = meetCal;
				}

				new TimePickerDialog(activity,
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minuteOfHour) {
								String hour = hourOfDay < 10 ? "0"
										+ String.valueOf(hourOfDay) : String
										.valueOf(hourOfDay);
								String minute = minuteOfHour < 10 ? "0"
										+ String.valueOf(minuteOfHour)
										: String.valueOf(minuteOfHour);
								meetingEndTimeView.setText(hour + ":" + minute);
								meetEndTime = hour + ":" + minute;
							}
						}, cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE), true).show();
			}
		});
		// Pushes this screen's selection into the shared cache so the picker opens with it
		// checked. The result comes back in onActivityResult under request code 0.
		meetingJionNamesView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Cache.conUnitSel.putAll(conSel);
				intent = new Intent(activity, ConUnitSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_CODE_USER);
			}
		});

		meetingJionBtn = (ImageButton) findViewById(R.id.meeting_jion_btn);
		meetingJionBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meetingJionNamesView.performClick();
			}
		});

		// Reads every field fresh from its view, then checks them in order. Only the first failing
		// check is reported, and nothing is sent until all of them pass.
		btnOk = (Button) findViewById(R.id.meeting_submit);
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				theme = meetingThemeView.getText().toString();
				content = meetinContentView.getText().toString();
				registrant = meetingHostView.getText().toString();
				record = meetingRecord.getText().toString();
				meetStartDate = meetingStartDateView.getText().toString();
				meetEndDate = meetingEndDateView.getText().toString();
				meetStartTime = meetingStartTimeView.getText().toString();
				meetEndTime = meetingEndTimeView.getText().toString();
				explain = meetingExplainView.getText().toString();
				// Characters 11 to 15 of the current-time string, used as the "HH:mm" part for the
				// same-day start check.
				String start_time = TimeHelper.getCurrentTime().substring(11,
						16);
				String start_date = TimeHelper.getCurrentDate();

				// For each failing text field, focus moves to another view first. scrollTo then
				// scrolls to the field and focuses it, and setError or a toast gives the message.
				if (theme.equals("")) {
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}
					scrollTo(meetingThemeView);
					meetingThemeView.setError("会议主题不能为空!");
				} else if (theme.indexOf("<") > -1) {
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}
					scrollTo(meetingThemeView);
					meetingThemeView.setSelection(
							theme.indexOf("<"), theme.indexOf("<") + 1);
					meetingThemeView.setError("请不要输入非法字符!");
				} else if (theme.indexOf(">") > -1) {
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}
					scrollTo(meetingThemeView);
					meetingThemeView.setSelection(
							theme.indexOf(">"), theme.indexOf(">") + 1);
					meetingThemeView.setError("请不要输入非法字符!");
				} else if (!content.equals("") && content.indexOf("<") > -1) {
					if (meetinContentView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetinContentView);
					meetinContentView.setSelection(
							content.indexOf("<"), content.indexOf("<") + 1);
					meetinContentView.setError("请不要输入非法字符!");
				} else if (!content.equals("") && content.indexOf(">") > -1) {
					if (meetinContentView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetinContentView);
					meetinContentView.setSelection(
							content.indexOf(">"), content.indexOf(">") + 1);
					meetinContentView.setError("请不要输入非法字符!");
				} else if (!registrant.equals("")
						&& registrant.indexOf("<") > -1) {
					if (meetingHostView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingHostView);
					meetingHostView.setSelection(
							registrant.indexOf("<"),
							registrant.indexOf("<") + 1);
					meetingHostView.setError("请不要输入非法字符!");
				} else if (!registrant.equals("")
						&& registrant.indexOf(">") > -1) {
					if (meetingHostView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingHostView);
					meetingHostView.setSelection(
							registrant.indexOf(">"),
							registrant.indexOf(">") + 1);
					meetingHostView.setError("请不要输入非法字符!");
				} else if (room.equals("")) {
					scrollTo(applyRoomView);
					showToast("请选择会议室!", Toast.LENGTH_LONG);
				} else if (meetStartDate.equals("")) {
					if (meetingStartDateView.isFocusable()) {
						meetingStartTimeView.requestFocus();
					}
					scrollTo(meetingStartDateView);
					meetingStartDateView.setError("会议开始日期不能为空!");
				} else if (meetStartDate.compareTo(start_date) < 0) {
					if (meetingStartDateView.isFocusable()) {
						meetingStartTimeView.requestFocus();
					}
					scrollTo(meetingStartDateView);
					showToast("会议开始日期不能早于今天!", 2000);
				} else if (repeat.equals("1") && meetEndDate.equals("")) {
					if (meetingEndDateView.isFocusable()) {
						meetingStartDateView.requestFocus();
					}
					scrollTo(meetingEndDateView);
					showToast("会议结束日期不能为空!", 2000);
				} else if (repeat.equals("1")
						&& meetEndDate.compareTo(meetStartDate) <= 0) {
					if (meetingEndDateView.isFocusable()) {
						meetingStartDateView.requestFocus();
					}
					scrollTo(meetingEndDateView);
					showToast("会议结束日期不能早于等于开始日期!", 2000);
				} else if (meetStartTime.equals("")) {
					scrollTo(meetingStartTimeView);
					showToast("会议开始时间不能为空!", 2000);
				} else if (meetStartDate.compareTo(start_date) == 0
						&& start_time.compareTo(meetStartTime) >= 0) {
					if (meetingStartTimeView.isFocused()) {
						meetingEndDateView.requestFocus();
					}
					scrollTo(meetingStartTimeView);
					showToast("会议开始时间不能早于、等于现在时间!", 2000);
				} else if (meetEndTime.equals("")) {
					scrollTo(meetingEndTimeView);
					showToast("会议结束时间不能为空!", 2000);
				} else if (theme.length() > 32) {
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}
					scrollTo(meetingThemeView);
					meetingThemeView.setError("会议主题长度不能大于32个字符!");
				} else if (content.length() > 128) {
					if (meetinContentView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetinContentView);
					meetinContentView.setError("会议内容长度不能大于128个字符!");
				} else if (registrant.length() > 16) {
					if (meetingHostView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingHostView);
					meetingHostView.setError("会议主持人长度不能大于16个字符!");
				} else if (record.length() > 16) {
					if (meetingRecord.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingRecord);
					meetingRecord.setError("会议记录人长度不能大于16个字符!");
				} else if (explain.length() > 256) {
					if (meetingExplainView.isFocusable()) {
						meetingRecord.requestFocus();
					}
					scrollTo(meetingExplainView);
					meetingExplainView.setError("会议记录人长度不能大于256个字符!");
				} else if (!explain.equals("") && explain.indexOf("<") > -1) {
					if (meetingExplainView.isFocusable()) {
						meetingJionBtn.requestFocus();
					}
					scrollTo(meetingExplainView);
					meetingExplainView.setSelection(
							explain.indexOf("<"),
							explain.indexOf("<") + 1);
					meetingExplainView.setError("请不要输入特殊字符!");
				} else if (!explain.equals("") && explain.indexOf(">") > -1) {
					if (meetingExplainView.isFocusable()) {
						meetingJionBtn.requestFocus();
					}
					scrollTo(meetingExplainView);
					meetingExplainView.setSelection(
							explain.indexOf(">"),
							explain.indexOf(">") + 1);
					meetingExplainView.setError("请不要输入特殊字符!");
				} else {
					try {
						// "HH:mm" strings compare in time order, so a start of "10:00" with an end
						// of "09:30" is refused. Equal start and end times pass.
						if (meetStartTime.compareTo(meetEndTime) > 0) {
							meetingEndTimeView.requestFocus();
							showToast("结束时间不能早于开始时间!", Toast.LENGTH_SHORT);
						} else if (repeatView.getVisibility() == View.VISIBLE
								&& !meetEndDate.equals("")
								&& meetStartDate.compareTo(meetEndDate) > 0) {
							scrollTo(meetingStartDateView);
							meetingStartDateView.requestFocus();
							showToast("结束日期不能早于开始日期!", Toast.LENGTH_SHORT);
						} else if (names.length() == 0) {
							meetingJionNamesView.requestFocus();
							showToast("会议参加人不能为空!", 2000);
						} else {
							// Blank content is replaced by the theme before sending, so the server
							// always gets some content.
							if(StringHelper.isBlank(content.trim()))
							{
								content=theme;
							}
							// Runs on the UI thread only after every check has passed. The task
							// reads the fields assigned above.
							new submitAsy().execute("");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// New applications start with the message option set to "00N".
		messageString="00N";
		messageEditText=(EditText)findViewById(R.id.meeting_apply_message_ed);
		messageEditText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent=new Intent(MeetingApplyActivity.this,MeetingOptionActivity.class);
				intent.putExtra("opt", messageString);
				startActivityForResult(intent, REQUEST_MESSAGE_OPT);
			}
		});
		messageImageButton=(ImageButton)findViewById(R.id.meeting_apply_message_btn);
		messageImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent=new Intent(MeetingApplyActivity.this,MeetingOptionActivity.class);
				intent.putExtra("opt", messageString);
				startActivityForResult(intent, REQUEST_MESSAGE_OPT);
			}
		});
		directionImageView=(ImageView)findViewById(R.id.meeting_apply_direction_img);
		settingsLinearLayout=(LinearLayout)findViewById(R.id.meeting_apply_setting_hide);
		settingsRelativeLayout=(RelativeLayout)findViewById(R.id.meeting_apply_middle_setting_rl);
		// Each tap toggles the extra settings block and swaps the arrow icon to match.
		settingsRelativeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bIfExpand) {
					settingsLinearLayout.setVisibility(View.GONE);
					directionImageView.setBackgroundResource(R.drawable.icon_meeting_down);
					bIfExpand = false;
				} else {
					settingsLinearLayout.setVisibility(View.VISIBLE);
					directionImageView.setBackgroundResource(R.drawable.icon_meeting_up);
					bIfExpand = true;
				}
			}
		});
		// 如果是新增会议，将用户名填入
		if (!bIfEdit) {
			meetingHostView.setText(Cache.userName);
			meetingRecord.setText(Cache.userName);
		}
	}

	/**
	 * Uses the view's on-screen position as the scroll offset. For the start-time button, y is
	 * forced to 0, which scrolls to the top. The view is then focused.
	 */
	private void scrollTo(View view) {
		location = new int[2];
		view.getLocationOnScreen(location);
		if (view.getId() == R.id.meeting_start_time) {
			location[1] = 0;
		}
		scrollView.scrollTo(location[0], location[1]);
		view.requestFocus();
	}

	/**
	 * Prefills today's date and the current "HH:mm" into the start fields. Left unchanged, the
	 * start time fails the "later than now" check on submit.
	 */
	private void initDefaultValue() {
		date = TimeHelper.getCurrentDate();
		meetingStartDateView.setText(date);
		meetingStartTimeView.setText(TimeHelper.getCurrentTime().substring(11,
				16));
		meetingEndTimeView
				.setText(TimeHelper.getCurrentTime().substring(11, 16));
	}

	/**
	 * Shown on a long press of filesLayout, which was registered for a context menu in initView.
	 * Item ids 1 to 3 start an upload and 4 only closes the menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// 添加菜单项
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is passed as operType, so FileUploadActivity can tell camera, album and
		// local file apart. objectId is passed so the new file joins the existing attachment
		// group.
		switch (item.getItemId()) {
		case 1:
		case 2:
		case 3:
			intent = new Intent(activity, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			intent.putExtra("objectId", objectId);
			intent.putExtra("uploadType", 1);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Adds one attachment row to filesLayout, preceded by a separator line unless it is the first
	 * child. It then shows the list and scrolls to the new row. Any failure is only logged.
	 */
	private void loadAttach(FileInfo file) {
		try {
			if (filesLayout.getChildCount() > 0) {
				View sepLine = new View(activity);
				sepLine.setBackgroundColor(activity.getResources().getColor(
						R.color.listviewseperate));
				// The same shared layout-params object has its margins set before every separator
				// is added.
				LP_FW_1_H.setMargins(0, 10, 0, 10);
				sepLine.setTag(pos++ + "");
				filesLayout.addView(sepLine, LP_FW_1_H);
			}
			LinearLayout itemView = null;
			itemView = (LinearLayout) LayoutInflater.from(activity).inflate(
					R.layout.list_item_file_edit, null);
			fileIconImageView = (ImageView) itemView.findViewById(R.id.iv_icon);
			if(bIfEdit)
			{
				// When editing, server files are typed by the extension taken from the name, e.g.
				// "a.doc" gives ".doc"; a name without a dot gives an empty extension.
				fileIconImageView.setBackgroundResource(AndroidHelper
						.getTypePic(file.getFileName().lastIndexOf(".") >= 0 ? file.getFileName().substring(file.getFileName().lastIndexOf(".")) : ""));
			}else
			{
				// New uploads are typed by the FileInfo's own file type.
				fileIconImageView.setBackgroundResource(AndroidHelper
						.getTypePic(file.getFileType()));
			}
			fileNameTv = (TextView) itemView.findViewById(R.id.tv_title);
			fileDeleteBtn = (ImageView) itemView.findViewById(R.id.iv_delete);
			// The name is followed by its size, shown in green through Html.fromHtml.
			String txt = file.getFileName()
					+ " <font color='green'>("
					+ file.getFileSize() + ")</span>";
			fileNameTv.setText(Html.fromHtml(txt));
			// The delete button carries its FileInfo as the tag. confirmDelete reads it from
			// there, and removeAttach removes the button's parent row.
			fileDeleteBtn.setTag(file);
			fileDeleteBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					confirmDelete(v);
				}
			});
			itemView.setTag(pos++ + "");
			filesLayout.addView(itemView, LP_FW);
			filesLayout.setVisibility(View.VISIBLE);
			// Scrolls to the new row's screen position.
			location = new int[2];
			itemView.getLocationOnScreen(location);
			scrollView.scrollTo(location[0], location[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation, then deletes the file on the server by its id. The row is removed
	 * only when resInfo reports success code 0; otherwise the server message is shown.
	 */
	private void confirmDelete(final View v) {
		final FileInfo file = (FileInfo) v.getTag();
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setIcon(R.drawable.icon_attachment)
				.setMessage(
						"您确定要删除该文件(" + file.getFileName().toString() + ")吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new DeleteFileTask() {
									protected void onPostExecute(Exception error) {
										try {
											// A task error is rethrown so it ends in the same
											// catch, which shows the failure toast.
											if (error != null) {
												throw error;
											}
											if (resInfo != null
													&& resInfo.getSuccess() == 0) {
												removeAttach(file, v);
												showToast("删除附件成功!", Toast.LENGTH_SHORT);
											} else {
												showToast(resInfo.getMsg(),
														Toast.LENGTH_SHORT);
											}
										} catch (Exception e) {
											e.printStackTrace();
											showToast("删除附件失败!" + e.getMessage(),
													Toast.LENGTH_SHORT);
										}
									}
								}.execute(file.getFileId());
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

	}

	/**
	 * Separators sit before every row except the first. When a row is removed, its separator goes
	 * too: the one before it (index p - 1), or for the first row the one after it at index 1. For
	 * example, children [row0, sep, row1] with row1 deleted at p = 2 lose index 1 and then row1.
	 */
	private void removeAttach(FileInfo file, View view) {
		try {
			if (filesLayout.getChildCount() > 1) {
				// The row's current child index in filesLayout.
				int p = filesLayout.indexOfChild((View) view.getParent());
				filesLayout.removeView(filesLayout.getChildAt(p > 0 ? p - 1
						: 1));
				pos--;
			}
			if (fileList != null && fileList.size() > 0) {
				// List.remove drops the first element equal to file by FileInfo.equals.
				fileList.remove(file);
			}
			// Once the list is empty, the attachment group id is dropped so the next upload starts
			// a new group, and the empty list is hidden.
			if (fileList != null && fileList.size() == 0) {
				objectId = "";
				filesLayout.setVisibility(View.GONE);
			}
			filesLayout.removeView((View) view.getParent());
			pos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Participant picker, request code 0. The cache now holds the full new selection, so it
		// replaces conSel. The cache is then cleared and the names and ids are rebuilt.
		case 0:
			if (resultCode == RESULT_OK) {
				conSel.clear();
				conSel.putAll(Cache.conUnitSel);
				Cache.conUnitSel.clear();
				new InitSelPerson().execute("");
			}
			break;
		// Upload, request code 111. The returned objectId replaces the current one, and the new
		// file is added to fileList and drawn as a row.
		case 111:
			if (resultCode == RESULT_OK) {
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data
						.getSerializableExtra("fileInfo");
				fileList.add(file);
				loadAttach(file);
			}
			break;
		// Message option, request code 2349. Only "00Y" and "00N" change the field's text. In
		// every case, including cancel, the view scrolls back to that field.
		case 2349:
			if (resultCode == RESULT_OK) {
				messageString=data.getStringExtra("opt");
				if(messageString.equals("00Y"))
				{
					messageEditText.setText("是");
					messageString="00Y";
				}else if(messageString.equals("00N"))
				{
					messageEditText.setText("否");
					messageString="00N";
				}
				scrollTo(messageEditText);
			}else if(resultCode==RESULT_CANCELED)
			{
				scrollTo(messageEditText);
			}
			break;
		}
	}

	/**
	 * Returns false, and resets the shared selection cache, when the theme, content and
	 * explanation are all blank. Otherwise it opens a discard-confirm dialog and returns true. The
	 * dialog's confirm button resets the cache and finishes the activity.
	 */
	private Boolean back() {
		if (meetingThemeView.getText().toString().trim().equals("")
				&& meetinContentView.getText().toString().trim().equals("")
				&& meetingExplainView.getText().toString().trim().equals("")) {
			Cache.conUnitSel = new HashMap<String, Contact>();
			return false;
		} else {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("提示");
			alert.setIcon(android.R.drawable.ic_menu_revert);
			alert.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?");
			alert.setButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Cache.conUnitSel = new HashMap<String, Contact>();
					alert.dismiss();
					finish();
				}
			});
			alert.setButton2("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					alert.dismiss();
				}
			});
			alert.show();
			return true;
		}
	}

	/**
	 * Only the first back press, not a key repeat, is handled here. It is consumed only when
	 * back() opened the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && back()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles clicks from the attachment icon and label. Simulating a long press on filesLayout
	 * opens its context menu.
	 */
	public void forClick(View view) {
		switch (view.getId()) {
		case R.id.meeting_attach_img:
		case R.id.meeting_attach_txt:
			filesLayout.performLongClick();
			break;
		}
	}

	/**
	 * Sends the whole form. A true result only means the call did not throw; the request counts as
	 * successful only when subResInfo reports success code 0.
	 */
	private class submitAsy extends AsyncTask<String, Integer, Boolean> {
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MeetingApplyActivity.this, "",
					"正在申请会议，请稍候...");
		}

		/**
		 * Every argument comes from fields set on the UI thread by the submit handler and the
		 * other tasks. meetingId is null when the intent had no such extra.
		 */
		protected Boolean doInBackground(String... params) {
			try {
				subResInfo = client.meetEdit(meetingId, theme, content,
						registrant, record, room, repeat, meetStartDate,
						meetEndDate, meetStartTime, meetEndTime, nameIds,
						names, explain, objectId,messageString);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * The progress dialog is dismissed in finally, so it also closes when parsing the reply
		 * throws.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (subResInfo != null && subResInfo.getSuccess() == 0) {
						showToast("申请会议成功!", 2000);
						Cache.conUnitSel = new HashMap<String, Contact>();
						intent = new Intent();
						// NUM must parse as an int. If it does not, the exception skips setResult
						// and finish and is only logged.
						isWeek = Integer.parseInt(subResInfo.getString("NUM"));
						isDate = subResInfo.getString("MEET_DATE");
						isTaday = -1;
						intent.putExtra("isWeek", isWeek);
						intent.putExtra("isDate", isDate);
						intent.putExtra("isTaday", isTaday);
						intent.putExtra("ifSearch", bIfSearch);
						intent.putExtra("search", search == null ? "" : search);
						setResult(RESULT_OK, intent);
						finish();
					} else if (subResInfo != null) {
						showToast(subResInfo.getMsg(), 2000);
					} else {
						showToast("申请会议失败!", 2000);
					}
				} else {
					showToast("申请会议失败!", 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Loads the rooms into the room spinner. Any failure shows a toast and finishes the activity,
	 * because no room can be chosen without the list.
	 */
	private class InitParasAsy extends AsyncTask<String, Integer, Boolean> {
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MeetingApplyActivity.this, "",
					"正在获取会议室信息,请稍候...");
		}

		protected Boolean doInBackground(String... params) {
			try {
				initResInfo = client.getRoomList();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			try {
				super.onPostExecute(result);
				if (result) {
					if (initResInfo != null && initResInfo.getSuccess() == 0) {
						// An empty or missing ROOM_LIST leaves the spinner without an adapter, so
						// room stays empty and submit is refused.
						List<Map<String, String>> ls = initResInfo
								.getList("ROOM_LIST");
						if (ls != null && ls.size() > 0) {
							roomId = new String[ls.size()];
							roomName = new String[ls.size()];
							for (int i = 0; i < ls.size(); i++) {
								String id = ls.get(i).get("M_ROOM_ID");
								String name = ls.get(i).get("M_ROOM_NAME");
								roomId[i] = id;
								roomName[i] = name;
							}
							ArrayAdapter<String> roomAdapter = new ArrayAdapter<String>(
									activity, android.R.layout.simple_spinner_item,
									roomName) {
							};
							roomAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							applyRoomSpinner.setAdapter(roomAdapter);
							// A selection copies both the id and the visible name for the same
							// index. When nothing is selected, the first room is used.
							applyRoomSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
									room = roomId[position];
									applyRoomView.setText(roomName[position]);
								}

								public void onNothingSelected(AdapterView<?> parent) {
									room = roomId[0];
									applyRoomView.setText(roomName[0]);
								}
							});
						}
					} else {
						if (initResInfo != null
								&& !initResInfo.getMsg().equals("")) {
							showToast(initResInfo.getMsg(), Toast.LENGTH_LONG);
						} else {
							showToast("获取会议室出错!", Toast.LENGTH_LONG);
						}
						setResult(RESULT_CANCELED);
						activity.finish();
					}
				} else {
					showToast("获取会议室出错!", Toast.LENGTH_LONG);
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("获取会议室出错!", Toast.LENGTH_LONG);
				// Clearing the edit flag stops the finally block from starting a detail load for
				// an activity that is finishing.
				bIfEdit = false;
				activity.finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The dialog is dismissed before the next task starts, because MeetViewAsync puts
				// its own dialog in the same progressDialog field. Details load only in edit mode
				// and only after a successful room load.
				if (result && initResInfo != null
						&& initResInfo.getSuccess() == 0 && bIfEdit) {
					new MeetViewAsync().execute("");
				}
			}
		}
	}

	/**
	 * Joins the keys and user names of conSel into nameIds and names. Both are built in the same
	 * loop over the map, so the two lists line up position by position.
	 */
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		StringBuffer ids;
		StringBuffer users;

		protected void onPreExecute() {
			super.onPreExecute();
			ids = new StringBuffer();
			users = new StringBuffer();
		}

		protected Boolean doInBackground(String... params) {
			try {
				// With nothing selected names and nameIds are cleared, so the join-names field is
				// emptied.
				if (!conSel.isEmpty()) {
					for (Entry<String, Contact> c : conSel
							.entrySet()) {
						ids.append(c.getKey()).append(",");
						users.append(c.getValue().getUserName()).append(",");
					}
					names = users.toString();
					nameIds = ids.toString();
					// Cuts the trailing comma: entries u1→A and u2→B give "u1,u2," and "A,B,",
					// which become "u1,u2" and "A,B".
					names = names.substring(0, names.lastIndexOf(","));
					nameIds = nameIds.substring(0, nameIds.lastIndexOf(","));
				} else {
					names = "";
					nameIds = "";
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				meetingJionNamesView.setText(names);
			}
		}
	}

	/**
	 * Loads an existing meeting into the form. It sets the visible fields and also the room,
	 * names, nameIds, times and attachment list that submit sends back.
	 */
	private class MeetViewAsync extends AsyncTask<String, Integer, Boolean> {
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "",
					"正在获取会议详情,请稍候...");
		}

		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getMeetView(meetingId);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (resInfo != null && resInfo.getSuccess() == 0) {
						meetingThemeView.setText(resInfo.getString("MEET_TITLE"));
						meetinContentView.setText(resInfo.getString("MEET_CONTENT"));
						meetingHostView.setText(resInfo.getString("MEET_PERSON"));
						meetingRecord.setText(resInfo
								.getString("MEET_RECORDER"));
						applyRoomView.setText(resInfo.getString("M_ROOM_NAME"));
						meetingStartDateView.setText(resInfo.getString("MEET_DATE"));
						meetingJionNamesView.setText(resInfo
								.getString("MEET_USERS"));
						meetingExplainView.setText(resInfo.getString("MEET_DESC"));

						// The times go into both the fields and the buttons, because the time
						// pickers open at the stored values.
						meetStartTime = resInfo.getString("MEET_START_TIME");
						meetEndTime = resInfo.getString("MEET_END_TIME");
						meetingStartTimeView.setText(meetStartTime);
						meetingEndTimeView.setText(meetEndTime);
						room = resInfo.getString("M_ROOM_CODE");
						names = resInfo.getString("MEET_USERS");
						nameIds = resInfo.getString("MEET_USERIDS");
						// The i-th id is paired with the i-th name: "u1,u2" with "A,B" gives u1→A
						// and u2→B.
						String[] arr_ids = nameIds.split(",");
						String[] arr_names = names.split(",");
						for (int i = 0; i < arr_ids.length; i++) {
							if(arr_ids[i] != "," && arr_names[i] != ","){
								Contact contact = new Contact();
								contact.setId(arr_ids[i]);
								contact.setUserName(arr_names[i]);
								// These contacts go into the shared cache, not conSel, and ids
								// already there are kept. When the picker is opened, conSel is
								// added on top of them.
								if(!Cache.conUnitSel.containsKey(contact.getId())){
									Cache.conUnitSel.put(contact.getId(), contact);
								}
							}
						}
						List<Map<String, String>> ls = resInfo
								.getList("MEET_FILE_LIST");
						if (ls != null && ls.size() > 0) {
							for (int i = 0; i < ls.size(); i++) {
								FileInfo fileInfo = new FileInfo();
								fileInfo.setFileId(ls.get(i)
										.get("MEET_FILE_ID"));
								fileInfo.setFileName(ls.get(i).get(
										"MEET_FILE_TITLE"));
								fileInfo.setFileType(ls.get(i).get(
										"MEET_FILE_TYPE"));
								fileInfo.setFileSize(ls.get(i).get(
										"MEET_FILE_SIZE"));
								fileList.add(fileInfo);
								// Each server file is added to fileList and drawn with loadAttach,
								// which in edit mode picks the icon from the name's extension.
								loadAttach(fileInfo);
							}
						}
					} else {
						showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("获取会议详情失败!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
