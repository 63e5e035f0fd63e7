/*
 * Lists the users the current user can delegate schedules to, then opens CalendarEditActivity with
 * the checked users. The user list is cached in the static CalendarHelper.agentUser. A non-empty
 * cache is shown at once; otherwise AgentUserTask fetches the list through CalendarClient and
 * fills the cache. The confirm button starts hidden and is shown only once a list with entries is
 * bound, so edit runs only when an adapter exists.
 */
package com.bribetor.ydjw.activity.calendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.CalendarAgentAdapter;
import com.bribetor.ydjw.client.CalendarClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 人员委托列表
 */
public class CalendarAgentActivity extends BaseActivity {
    /**
     * Checked user ids and names from the adapter, sent on as the MANDATORY_ID and MANDATORY_NAME
     * extras.
     */
    private String agentUserIds;
    private String agentUserNames;

    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private CalendarClient client;
    private CalendarAgentAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calendar_agent);
        client = new CalendarClient();
        initLayout();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void initLayout() {
        initTopBar(getResources().getString(R.string.top_title_calendar_agent));

        btnOpt = (Button) findViewById(R.id.top_btn_opt);
        btnOpt.setVisibility(View.GONE);
        btnOpt.setBackgroundResource(R.drawable.btn_ok);
        btnOpt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edit();
            }
        });
        listView = (ListView) findViewById(R.id.calendar_list_view);

        if (CalendarHelper.agentUser.size() > 0) {
            // Uses the cached list object itself rather than a copy, so the adapter and the cache
            // share it.
            list = CalendarHelper.agentUser;
            // 绑定适配器
            adapter = new CalendarAgentAdapter(this, list);
            listView.setAdapter(adapter);
            btnOpt.setVisibility(View.VISIBLE);
        } else {
            // An empty cache triggers a fetch; the "" argument is not used.
            new AgentUserTask().execute("");
        }

    }

    private void edit() {
        agentUserIds = adapter.getCheckUser();
        agentUserNames = adapter.getCheckUserName();
        // An empty string from getCheckUser means no user is checked.
        if (agentUserIds.equals("")) {
            showToast("请选择要委托日程的用户!", Toast.LENGTH_SHORT);
        } else {
            intent = new Intent(this, CalendarEditActivity.class);
            intent.putExtra("MANDATORY_ID", agentUserIds);
            intent.putExtra("MANDATORY_NAME", agentUserNames);
            startActivity(intent);
            // Closes this screen so going back from the edit screen does not return to the user
            // list.
            finish();
        }
    }

    private class AgentUserTask extends AsyncTask<String, Integer, Boolean> {
        private String msg = "";

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(CalendarAgentActivity.this, "", "数据加载中,请稍候...", true);
        }

        protected Boolean doInBackground(String... params) {
            // Stays false unless the server reports getSuccess() of 0.
            boolean result = false;
            try {
                resInfo = client.getAgentUser();
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    result = true;
                } else {
                    msg = resInfo.getMsg();
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            return result;
        }

        /**
         * Runs on the UI thread. The finally block dismisses the progress dialog whatever the
         * outcome.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    // Stores the server list in the shared cache, an empty one when it is null; when
                    // there is nothing to pick the confirm button stays hidden.
                    list = resInfo.getList("AGENT_LIST");
                    CalendarHelper.agentUser = list != null ? list : new ArrayList<Map<String, String>>();
                    if (list != null && list.size() > 0) {
                        adapter = new CalendarAgentAdapter(CalendarAgentActivity.this, list);
                        listView.setAdapter(adapter);
                        btnOpt.setVisibility(View.VISIBLE);
                    }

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
