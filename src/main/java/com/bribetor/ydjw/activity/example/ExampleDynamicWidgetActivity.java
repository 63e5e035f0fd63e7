/*
 * Builds a form at runtime from assets/test.json, a JSON array of objects with ID, NAME, VALUE,
 * RIGHT and TYPE keys. onCreate parses the file and calls setDynamicWidget once per entry. Each
 * call adds a label to docLayout, then an input, date button or spinner chosen by TYPE. The
 * control is tagged with its ID, disabled when RIGHT is READONLY, and collected in widgetList. A
 * date button records itself in tmpBtn before calling showDialog. onCreateDialog seeds the shared
 * Calendar c from that button's text, and the picker writes the chosen value back into tmpBtn.
 */
package com.bribetor.ydjw.activity.example;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ExampleDynamicWidgetActivity extends BaseActivity {
    /**
     * TYPE values are compared against these strings exactly; any other value, like text, produces
     * only the label.
     */
    public final String WIDGET_TYPE_TEXT = "text";
    public final String WIDGET_TYPE_INPUT = "input";
    public final String WIDGET_TYPE_TEXTAREA = "textarea";
    public final String WIDGET_TYPE_DATE = "date";
    public final String WIDGET_TYPE_SELECT = "select";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog to choose a date or time
     * picker.
     */
    public final int DATE_TYPE_DATE = 0;
    public final int DATE_TYPE_TIME = 1;

    private List<Map<String, String>> ls;
    /**
     * Holds the created input controls in JSON order; label-only entries add nothing here.
     */
    private List<View> widgetList = new ArrayList<>();
    private Button tmpBtn;
    private LinearLayout docLayout;
    private Calendar c;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.doc_flows);
        initTopBar("测试动态控件");
        docLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
        try {
            InputStream in = getResources().getAssets().open("test.json");
            ObjectMapper om = new ObjectMapper();
            // Reading into a raw List.class gives one map per JSON object; the loop assumes every
            // value in those maps is a String.
            ls = om.readValue(in, List.class);
            for (Map<String, String> m : ls) {
                setDynamicWidget(m, this, docLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDynamicWidget(Map<String, String> m, Context context, LinearLayout docLayout) {
        String id = m.get("ID");
        String name = m.get("NAME");
        final String value = m.get("VALUE");
        String right = m.get("RIGHT");
        String type = m.get("TYPE");
        // RIGHT must be present in every entry, because equals is called on it directly.
        final boolean readonly = right.equals("READONLY");

        //设置控件名称
        TextView nameTv = new TextView(context);
        nameTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        nameTv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        nameTv.setTextColor(context.getResources().getColor(R.color.edit_label));
        nameTv.setText(name);
        docLayout.addView(nameTv, LP_FW);
        //设置控件区域
        if (type.equals(WIDGET_TYPE_TEXT)) {
            // plain text shows only the label
        } else if (type.equals(WIDGET_TYPE_INPUT) || type.equals(WIDGET_TYPE_TEXTAREA)) {
            EditText inputET = new EditText(context);
            inputET.setTag(id);
            inputET.setEnabled(!readonly);
            if (!StringHelper.isBlank(value)) {
                inputET.setText(value);
            }
            // A textarea is the same EditText as an input, but with a minimum height of three
            // lines.
            if (type.equals(WIDGET_TYPE_TEXTAREA)) {
                inputET.setMinLines(3);
            }
            docLayout.addView(inputET, LP_FW);
            widgetList.add(inputET);

        } else if (type.equals(WIDGET_TYPE_DATE)) {
            final Button btn = new Button(context);
            btn.setTag(id);
            btn.setEnabled(!readonly);
            btn.setBackgroundResource(R.drawable.bg_calendar_date);
            if (!StringHelper.isBlank(value)) {
                btn.setText(value);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog callbacks write into tmpBtn, so it has to point at the clicked
                    // button before showDialog runs.
                    tmpBtn = btn;
                    showDialog(DATE_TYPE_DATE);
                }
            });
            docLayout.addView(btn, LP_FW);
            widgetList.add(btn);

        } else if (type.equals(WIDGET_TYPE_SELECT)) {
            Spinner sel = new Spinner(context);
            sel.setTag(id);
            sel.setEnabled(!readonly);
            // VALUE is split on commas to make the options, so "a,b,c" gives three entries; no
            // option is preselected from it.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, value.split(",")) {
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sel.setAdapter(adapter);
            docLayout.addView(sel, LP_FW);
            widgetList.add(sel);
        }

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // On first use, or when the clicked button has no text, the picker starts at the current
        // time; otherwise it starts at the button's date, parsed by TimeHelper.parseDate.
        if (c == null || StringHelper.isBlank(tmpBtn.getText().toString())) {
            c = Calendar.getInstance();
        } else {
            c.setTime(TimeHelper.parseDate(tmpBtn.getText().toString()));
        }
        switch (id) {
            case DATE_TYPE_DATE:
                dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String month = "", day;
                        // monthOfYear is zero-based, so the shown month is monthOfYear + 1,
                        // zero-padded below 10: 8 becomes "09" and 9 becomes "10".
                        if ((monthOfYear) < 9) {
                            month = "0" + (monthOfYear + 1);
                        } else {
                            month = String.valueOf(monthOfYear + 1);
                        }
                        // Days are padded to two digits, so 5 becomes "05" and the button shows
                        // text such as 2000-01-05.
                        if (dayOfMonth < 10) {
                            day = "0" + dayOfMonth;
                        } else {
                            day = String.valueOf(dayOfMonth);
                        }
                        tmpBtn.setText(year + "-" + month + "-" + day);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                break;
            case DATE_TYPE_TIME:
                // The time picker shows a 12-hour clock (false), but the text it writes is
                // zero-padded hour:minute in 24-hour form, such as 07:05.
                dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hour = "", min;
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour = String.valueOf(hourOfDay);
                        }
                        if (minute < 10) {
                            min = "0" + minute;
                        } else {
                            min = String.valueOf(minute);
                        }
                        tmpBtn.setText(hour + ":" + min);
                        // c is then reset by passing TimeHelper.convertToTime2 the button's new
                        // text, a space and the same hour:minute again.
                        c.setTime(TimeHelper.convertToTime2(tmpBtn.getText() + " " + hour + ":" + min));
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        }
        return dialog;
    }

}
