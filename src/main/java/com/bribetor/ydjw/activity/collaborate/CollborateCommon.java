/*
 * Builds form widgets at runtime from field descriptors (maps with ID, NAME, VALUE, RIGHT and
 * TYPE) and adds them to a caller's LinearLayout, and supplies the date and time picker dialogs
 * that date buttons open. Each field gets a label, then an EditText, date Button or Spinner for
 * the input, textarea, date and select types, tagged with the field ID and kept in widgetList in
 * call order. A date button stores itself in tmpBtn before calling showDialog, and onCreateDialog
 * and the picker callbacks read and write that button's text, so tmpBtn and calendar are state
 * shared between a click and its dialog.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CollborateCommon extends BaseActivity{
	
	public final String WIDGET_TYPE_TEXT = "text";
	public final String WIDGET_TYPE_INPUT = "input";
	public final String WIDGET_TYPE_TEXTAREA = "textarea";
	public final String WIDGET_TYPE_DATE = "date";
	public final String WIDGET_TYPE_SELECT = "select";
	
	public final int DATE_TYPE_DATE = 0;
	public final int DATE_TYPE_TIME = 1;
	
	/**
	 * Button whose click opened the current picker dialog; the pickers read their start value from
	 * it and write the chosen value back to it.
	 */
	private Button tmpBtn;
	private List<Map<String, String>> ls;
	private Calendar calendar;
	
	/**
	 * Input widgets in the order their fields were added, each tagged with its field ID; text-only
	 * fields add nothing here.
	 */
	private List<View> widgetList = new ArrayList<View>();
	
	/**
	 * 动态加载控件
	 * @param field
	 * @param context
	 * @param docLayout
	 */
	void setDynamicWidget(final Map<String, String> field, final Context context, LinearLayout docLayout){
		String id = field.get("ID");
		String name = field.get("NAME");
		String value = field.get("VALUE");
		String right = field.get("RIGHT");
		String type = field.get("TYPE");
		
		// RIGHT and TYPE must be non-null, as equals is called on them; a RIGHT of "READONLY"
		// disables the input, and "HIDDEN" sets the label and input to GONE.
		boolean readonly = right.equals("READONLY");
		boolean visible = right.equals("HIDDEN");
		
		TextView tv = new TextView(context); //text
	    tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tv.setTextColor(context.getResources().getColor(R.color.edit_label));
		tv.setText(name);
		if(visible){
			tv.setVisibility(View.GONE);
		}
		docLayout.addView(tv, LP_FW);
		
		// The "text" type shows only the label, and a TYPE that matches none of the branches below
		// also adds only the label.
		if(!type.equals(WIDGET_TYPE_TEXT)){//不是文字,则继续加载其他控件
			if(type.equals(WIDGET_TYPE_INPUT) || type.equals(WIDGET_TYPE_TEXTAREA)){//输入框,多行输入框
				EditText inputET = new EditText(context);
				inputET.setTag(id);
				inputET.setEnabled(!readonly);
				if(!StringHelper.isBlank(value)){
					inputET.setText(value);
				}
				
				if(type.equals(WIDGET_TYPE_TEXTAREA)){
					// A textarea is the same EditText as an input, only at least three lines tall.
					inputET.setMinLines(3);
				}
				
				if(visible){
					inputET.setVisibility(View.GONE);
				}
				
				docLayout.addView(inputET, LP_FW);
				
				widgetList.add(inputET);
			}else if(type.equals(WIDGET_TYPE_DATE)){//日期
				final Button btn = new Button(context);
				btn.setTag(id);
				btn.setEnabled(!readonly);
				btn.setBackgroundResource(R.drawable.bg_calendar_date);
				if(!StringHelper.isBlank(value)){
					btn.setText(value);
				}
				
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The button must be recorded before showDialog, because onCreateDialog
						// and the date callback work on tmpBtn.
						tmpBtn = btn;
						showDialog(DATE_TYPE_DATE);
					}
				});
				
				if(visible){
					btn.setVisibility(View.GONE);
				}
				
				docLayout.addView(btn, LP_FW);
				
				widgetList.add(btn);
			}else if(type.equals(WIDGET_TYPE_SELECT)){//下拉框
				Spinner sel = new Spinner(context);
				sel.setTag(id);
				sel.setEnabled(!readonly);
				// For a select field VALUE holds the options joined by commas, so "A,B,C" gives
				// three entries.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, value.split(",")) {
				};
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sel.setAdapter(adapter);
				
				if(visible){
					sel.setVisibility(View.GONE);
				}
				
				docLayout.addView(sel, LP_FW);
				
				widgetList.add(sel);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// The picker starts from the button's current text when calendar exists and the text is
		// not blank; otherwise it starts from the current moment.
		if (null != calendar && !StringHelper.isBlank(tmpBtn.getText().toString())) {
			calendar.setTime(TimeHelper.parseDate(tmpBtn.getText().toString()));
		}else{
			calendar = Calendar.getInstance();
		}

		switch (id) {
		case DATE_TYPE_DATE:
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							String tempMonth = null;
							String tempDay = null;

							// Month is zero-based from the picker and is padded to two digits, so
							// monthOfYear 2 and dayOfMonth 5 produce "-03-05" after the year.
							if ((monthOfYear + 1) < 10) {
								tempMonth = "0" + (monthOfYear + 1);
							} else {
								tempMonth = String.valueOf(monthOfYear + 1);
							}

							if (dayOfMonth < 10) {
								tempDay = "0" + dayOfMonth;
							} else {
								tempDay = String.valueOf(dayOfMonth);
							}

							tmpBtn.setText(new StringBuilder().append(year)
									.append("-").append(tempMonth).append("-")
									.append(tempDay).toString());
						}
					}, calendar.get(Calendar.YEAR), calendar
							.get(Calendar.MONTH), calendar
							.get(Calendar.DAY_OF_MONTH));
			break;
		case DATE_TYPE_TIME:
			dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							String hour = null;
							String minu = null;

							// Hour and minute are zero-padded, so 9 and 5 give "09:05" on the
							// button.
							if (hourOfDay < 10) {
								hour = "0" + hourOfDay;
							} else {
								hour = String.valueOf(hourOfDay);
							}

							if (minute < 10) {
								minu = "0" + minute;
							} else {
								minu = String.valueOf(minute);
							}
							tmpBtn.setText(new StringBuilder().append(hour)
									.append(":").append(minu).toString());
							calendar.setTime(TimeHelper
									.convertToTime2(tmpBtn.getText() + " "
											+ hour + ":" + minu));
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar
							.get(Calendar.MINUTE), false);
			break;
		}

		return dialog;
	}
}
