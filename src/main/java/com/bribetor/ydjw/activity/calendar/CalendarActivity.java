/*
 * Shows a month calendar above a list of the schedules stored locally for one selected day, and
 * opens the list, edit, detail and agent screens from it. The field date holds that day as
 * "yyyy-MM-dd". Day taps, the date picker, the today button and the month arrows each set date and
 * call reloadList. reloadList refills the shared list in place, so the SimpleAdapter built once in
 * initLayout keeps showing it. Every child screen is started with request code 1 and comes back
 * through onActivityResult, which redraws only when CalendarHelper.DATA_CHANGED is set. Sync and
 * delete run CalendarClient calls in AsyncTasks and update the database, list and view in
 * onPostExecute.
 */
package com.bribetor.ydjw.activity.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.components.calendar.CalendarCell;
import com.bribetor.components.calendar.CalendarLayout;
import com.bribetor.components.calendar.CalendarLayout.OnDayClickListener;
import com.bribetor.components.calendar.CalendarView;
import com.bribetor.components.calendar.CalendarView.OnMonthChangeListener;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.CalendarClient;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 日历主界面
 */
public class CalendarActivity extends BaseActivity implements OnMonthChangeListener, OnDayClickListener {

    /**
     * Month view owned by mCalendarLayout. Its getMonth is 1-based: the title prints it directly,
     * while the date picker and toSameDay are given getMonth() - 1.
     */
    private CalendarView mView;
    private CalendarLayout mCalendarLayout;
    private TextView displayText;

    private LinearLayout searchLayout;
    private EditText searchEt;
    private ImageButton searchBtn;
    private ImageView searchClearBtn;

    /**
     * Snapshot of the view's date, used only to seed the date picker in pickData.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Row maps from dbHelper.queryByDate with keys such as ID, CALENDAR_ID, ICON, TITLE, CONTENT
     * and START_TIME. The adapter holds this object, so after initLayout it must be changed in
     * place, never reassigned.
     */
    private List<Map> list = new ArrayList<Map>();
    private CalendarClient client;
    private CalendarDBHelper dbHelper;
    private SimpleAdapter adapter;

    /**
     * Selected day in "yyyy-MM-dd" form, read by reloadList, reloadView and add.
     */
    private String date;
    private Button showSearchBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, because Android refuses
        // window features requested after the content is set.
        setContentView(R.layout.calendar_main);
        client = new CalendarClient();
        dbHelper = new CalendarDBHelper(this);
        // Runs after dbHelper is created, since initLayout queries the database for the first
        // list.
        initLayout();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Empties the static schedules cache so it does not outlive this screen; reloadView clears
        // it the same way before redrawing.
        CalendarHelper.schedules.clear();
        super.onDestroy();
    }

    @Override
    public void onMonthChanged() {
        displayText.setText(mView.getYear() + "年" + mView.getMonth() + "月");
    }

    @Override
    public void onDayClick(boolean dbClick) {
        try {
            CalendarCell cell = mView.getmTouchedCell();
            if (cell != null) {
                if (dbClick) {
                    Intent intent = new Intent(this, CalendarListActivity.class);
                    // Pads month and day to two digits, so month 3 and day 7 become "03" and "07"
                    // in the "date" extra.
                    String month = cell.getMonth() < 10 ? "0" + cell.getMonth() : String.valueOf(cell.getMonth());
                    String day = cell.getDayOfMonth() < 10 ? "0" + cell.getDayOfMonth() : String.valueOf(cell
                            .getDayOfMonth());
                    intent.putExtra("date", cell.getYear() + "-" + month + "-" + day);
                    startActivityForResult(intent, 1);
                } else {
                    // Cell months are passed straight to parseDate, which takes a 1-based month,
                    // as onDateSet shows with monthOfYear + 1.
                    Date d = TimeHelper.parseDate(cell.getYear(), cell.getMonth(), cell.getDayOfMonth());
                    Long time = d.getTime();
                    date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
                    reloadList(date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pickData() {
        mYear = mView.getYear();
        mMonth = mView.getMonth();
        mDay = mView.getDay();
        // DatePickerDialog uses 0-based months, so it is seeded with mMonth - 1 while mYear and
        // mDay pass as they are.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only years 1901 to 2049 inclusive are accepted. Any other year shows the error
                // dialog and leaves the calendar and list untouched.
                if (year >= 1901 && year <= 2049) {// 校验年份是否在可跳转范围内
                    // toSameDay takes the 0-based month while parseDate takes the 1-based one.
                    // Picking the third month gives monthOfYear 2, so the calls are toSameDay(y,
                    // 2, d) and parseDate(y, 3, d).
                    mCalendarLayout.toSameDay(year, monthOfYear, dayOfMonth);
                    Date d = TimeHelper.parseDate(year, monthOfYear + 1, dayOfMonth);
                    Long time = d.getTime();
                    date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
                    reloadList(date);
                } else {
                    new AlertDialog.Builder(CalendarActivity.this).setTitle("错误日期").setMessage("跳转日期范围(1901/1/1-2049/12/31)")
                            .setPositiveButton("确认", null).show();
                }

            }
        }, mYear, mMonth - 1, mDay);
        dialog.show();
    }

    public void initLayout() {
        initTopBar(getResources().getString(R.string.top_title_calendar));
        initSearchBar();
        // 是否可以委托日程
        findViewById(R.id.btn_agent).setVisibility(CalendarHelper.CAN_AGENT ? View.VISIBLE : View.GONE);
        // Registering both listeners ties month moves to the title text and day taps to
        // onDayClick.
        mCalendarLayout = (CalendarLayout) findViewById(R.id.calendar_view);
        mView = mCalendarLayout.getMainView();
        mView.setMonthChangeListener(this);
        mCalendarLayout.setDayClickListener(this);

        displayText = (TextView) findViewById(R.id.tv_month);
        displayText.setText(mView.getYear() + "年" + mView.getMonth() + "月");
        // Tapping the month title opens the same date picker as the switch button.
        displayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickData();
            }
        });

        date = TimeHelper.getCurrentDate();
        // This is the only place list is reassigned, and it happens before the adapter is created;
        // later loads go through reloadList.
        list = dbHelper.queryByDate(date);
        // 绑定布局
        listView = (ListView) findViewById(R.id.calendar_list_view);
        // 绑定适配器
        adapter = new SimpleAdapter(this, (List) list, R.layout.calendar_list_item, new String[] { "ICON", "TITLE", "CONTENT",
                "START_TIME" }, new int[] { R.id.iv_icon, R.id.tv_title, R.id.tv_content, R.id.tv_time });
        // The adapter maps ICON, TITLE, CONTENT and START_TIME from each row map to the icon,
        // title, content and time views of calendar_list_item.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListerer);
    }

    private void initSearchBar() {
        searchLayout = (LinearLayout) findViewById(R.id.layout_search);
        searchBtn = (ImageButton) findViewById(R.id.search_image_btn);
        searchEt = (EditText) findViewById(R.id.search_edit);
        searchClearBtn = (ImageView) findViewById(R.id.search_clean);
        showSearchBtn = (Button) findViewById(R.id.top_btn_search);

        // Toggles the search panel between VISIBLE and GONE.
        showSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchLayout.getVisibility() == View.GONE) {
                    searchLayout.setVisibility(View.VISIBLE);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
            }

        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEt.setText("");
            }
        });
        // The second start button reuses searchBtn's listener through performClick, so both
        // buttons run search().
        findViewById(R.id.btn_start_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBtn.performClick();
            }
        });
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here do nothing.
     */
    public void forClick(View v) {
        if (v.getId() == R.id.btn_sync) {
            // The "" argument is ignored by doInBackground.
            new SyncRemoteTask().execute("");
        } else if (v.getId() == R.id.btn_switch) {
            pickData();
        } else if (v.getId() == R.id.btn_agent) {
            intent = new Intent(this, CalendarAgentActivity.class);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.btn_today) {
            // Jumps the calendar to today, selects today and loads today's list.
            mCalendarLayout.toToday();
            date = TimeHelper.getCurrentDate();
            reloadList(date);
        } else if (v.getId() == R.id.btn_add) {
            add();
        } else if (v.getId() == R.id.iv_pre_month) {
            switchMonth(-1, v);
        } else if (v.getId() == R.id.iv_next_month) {
            switchMonth(1, v);
        }
    }

    /**
     * 当变动量大时，视图的显示还未来得及跟上变动的节奏，所以每次动作都至少延迟700ms以等待显示才能显示完整
     * 
     * @param code
     * @param v
     */
    private void switchMonth(int code, View v) {
        // A code of -1 moves back one month; any other value moves forward. Both arrows are
        // disabled until the delayed runnable re-enables them, so no second move can start before
        // the list is reloaded.
        if (code == -1) {
            findViewById(R.id.iv_pre_month).setEnabled(false);
            findViewById(R.id.iv_next_month).setEnabled(false);
            mCalendarLayout.toPreMonth();
            // The Handler is created on the UI thread, so the delayed runnable runs there and may
            // touch views.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.iv_pre_month).setEnabled(true);
                    findViewById(R.id.iv_next_month).setEnabled(true);
                    // Reads the view's date after the move has settled, so the list follows
                    // whatever day the layout lands on.
                    Date d = TimeHelper.parseDate(mView.getYear(), mView.getMonth(), mView.getDay());
                    Long time = d.getTime();
                    date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
                    reloadList(date);
                }
            }, 700);// 延迟700ms以等待显示、因为月份滑动会有延迟
        } else {
            findViewById(R.id.iv_pre_month).setEnabled(false);
            findViewById(R.id.iv_next_month).setEnabled(false);
            mCalendarLayout.toNextMonth();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.iv_pre_month).setEnabled(true);
                    findViewById(R.id.iv_next_month).setEnabled(true);
                    Date d = TimeHelper.parseDate(mView.getYear(), mView.getMonth(), mView.getDay());
                    Long time = d.getTime();
                    date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
                    reloadList(date);
                }
            }, 700);// 延迟700ms以等待显示、因为月份滑动会有延迟
        }
    }

    /**
     * Empties the list and notifies, then adds the new rows and notifies again. The list is
     * mutated in place because the adapter keeps this same object.
     */
    private void reloadList(String date) {
        list.clear();
        adapter.notifyDataSetChanged();
        list.addAll(dbHelper.queryByDate(date));
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the schedules cache and moves the layout to its current day to force a redraw. The
     * 1-based view month is turned into toSameDay's 0-based one, so month 5 is passed as 4. The
     * list is then reloaded for date.
     */
    private void reloadView() {
        CalendarHelper.schedules.clear();
        mCalendarLayout.toSameDay(mView.getYear(), mView.getMonth() - 1, mView.getDay());
        reloadList(date);
    }

    /**
     * Passes the selected day so the edit screen starts on it.
     */
    private void add() {
        intent = new Intent(this, CalendarEditActivity.class);
        intent.putExtra("date", date);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores requestCode and resultCode; child screens report changes only through the static
        // DATA_CHANGED flag. Resetting the flag keeps a later return without changes from
        // redrawing.
        if (CalendarHelper.DATA_CHANGED) {
            reloadView();
            CalendarHelper.DATA_CHANGED = false;
        }
    }

    /**
     * 查看详情
     * 
     * @param id
     */
    private void view(int id) {
        intent = new Intent(this, CalendarViewActivity.class);
        // The row's local ID goes to the detail screen under the "ID" extra.
        intent.putExtra("ID", id);
        startActivityForResult(intent, 1);
    }

    /**
     * 关键字查询,提交到日程列表
     */
    private void search() {
        // The blank check uses the trimmed text, but the untrimmed text is what goes into the
        // "search" extra.
        if (StringHelper.isBlank(searchEt.getText().toString().trim())) {
            searchEt.requestFocus();
            showToast("请输入查询关键字!", Toast.LENGTH_SHORT);
        } else {
            intent = new Intent(this, CalendarListActivity.class);
            intent.putExtra("search", searchEt.getText().toString());
            startActivityForResult(intent, 1);
            // Hides the search panel once the query has been handed to the list screen.
            searchLayout.setVisibility(View.GONE);
        }
    }

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentview, View view, int position, long id) {
            // The empty-list guard stops the get call on a list that reload has just cleared. The
            // row's ID value must be an Integer for the cast to succeed.
            if (!list.isEmpty()) {
                Map m = list.get(position);
                view((Integer) m.get("ID"));
            }
        }

    };

    /**
     * 删除
     */
    private int index;
    /**
     * Together with index, these hold the long-pressed row for DeleteRemoteTask and deleteLocal:
     * id is the local database key and calendarId is the key sent to client.delete.
     */
    private int id;
    private String calendarId;

    private OnItemLongClickListener onItemLongClickListerer = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long rowId) {
            if (!list.isEmpty()) {
                index = position;
                Map m = list.get(position);
                id = (Integer) m.get("ID");
                calendarId = (String) m.get("CALENDAR_ID");
                new AlertDialog.Builder(CalendarActivity.this).setTitle("删除确认").setMessage("您确认要删除该日程吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs remotely first; the local row is removed only
                                // after the server reports success.
                                new DeleteRemoteTask().execute("");
                            }
                        }).setNegativeButton("取消", null).show();
            }
            // Returning true consumes the long-press, so the row's click does not follow.
            return true;
        }
    };

    /**
     * 远程删除日程(同时删除本地)
     */
    private class DeleteRemoteTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Error text shown by onPostExecute when the delete does not succeed.
         */
        private String msg = "";

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(CalendarActivity.this, "", "数据删除中,请稍候...", true);
        }

        protected Boolean doInBackground(String... params) {
            try {
                // Runs off the UI thread. A getSuccess() of 0 counts as success; any other outcome
                // stores the server or exception message in msg and returns false.
                resInfo = client.delete(calendarId);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    return true;
                } else {
                    msg = resInfo.getMsg();
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            return false;
        }

        /**
         * Runs on the UI thread. The finally block dismisses the progress dialog after success,
         * failure or an exception.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    deleteLocal(id);
                } else {
                    showToast(msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage(), Toast.LENGTH_SHORT);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * 删除本地
     */
    private void deleteLocal(int id) {
        try {
            dbHelper.delete(id);
            list.remove(index);
            adapter.notifyDataSetChanged();
            showToast("删除日程成功！", Toast.LENGTH_SHORT);
            refreshUnread("menu_personal_schedule", -1);
            reloadView();
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 同步日程数据
     */
    private class SyncRemoteTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Error text shown by onPostExecute when the sync does not succeed.
         */
        private String msg = "";

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(CalendarActivity.this, "", "数据同步中,请稍候...", true);
        }

        protected Boolean doInBackground(String... params) {
            try {
                // Passes this activity to syncCalendar. Success again means getSuccess() of 0;
                // otherwise msg receives the server or exception message.
                resInfo = client.syncCalendar(CalendarActivity.this);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    return true;
                } else {
                    msg = resInfo.getMsg();
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    showToast("同步日程数据成功!", Toast.LENGTH_SHORT);
                    // After a successful sync, reloadView redraws the calendar and reloads the
                    // day's rows from the local database.
                    reloadView();
                } else {
                    showToast(msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage(), Toast.LENGTH_SHORT);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

}
