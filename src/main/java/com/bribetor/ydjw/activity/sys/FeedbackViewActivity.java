/*
 * Shows the message thread for one feedback entry and lets the user post a reply to it. The entry
 * id arrives as the "adid" intent extra, and without it the screen closes at once. One AsyncTask
 * class serves both jobs, chosen by the sign field. It starts as "get" and loads
 * ADVICE_DETAIL_LIST into fvliArrayList; after a successful load it switches to "submit", so later
 * runs send the typed text through SysClient.insertFeedbackInView. A successful submit appends the
 * text as a local row instead of reloading the thread.
 */
package com.bribetor.ydjw.activity.sys;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.FeedbackViewAdapter;
import com.bribetor.ydjw.client.SysClient;
import com.bribetor.ydjw.domain.FeedbackViewListInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 信息反馈查看页面
 */
public class FeedbackViewActivity extends BaseActivity {

    private ListView listView; //显示数据列表
    private FeedbackViewAdapter adapter; //显示数据列表适配器
    private EditText infoEditText; //反馈信息输入框
    private Button submitButton; //提交按钮
    private List<Map<String, Object>> contents; //列表数据
    private SimpleAdapter simpleAdapter;
    private String adid; // 获取数据参数
    private String msg; //返回提示信息
    /**
     * Switches from "get" to "submit" only after a load succeeds; until then, a submit press runs
     * another load instead of sending text.
     */
    private String sign = "get";//get为初始化，submit为提交
    private SysClient sysClient = new SysClient();//信息反馈接口
    private List<Map<String, String>> resList = new ArrayList<Map<String, String>>(); //返回集合
    /**
     * Rows shown by FeedbackViewAdapter; both the loaded rows and locally added replies are
     * appended here.
     */
    private ArrayList<FeedbackViewListInfo> fvliArrayList = new ArrayList<FeedbackViewListInfo>(); //显示列表对象

    /**
     * 建立
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adid = getIntent().getStringExtra("adid");
        // With no id, a toast is shown and the activity finishes without setting its layout.
        if (adid == null) {
            showToast("参数传递错误!", 2000);
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.sys_feedback_view);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            initTopBar(getResources().getString(R.string.top_title_feedback_view));
            //触发事件初始化
            infoEditText = (EditText) findViewById(R.id.advice_message_ll_ed);
            submitButton = (Button) findViewById(R.id.advice_message_11_btn);
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text is refused, and so is text containing '<' or '>', with '<'
                    // checked first. For those two, the first offending character is selected so
                    // it stands out in the field.
                    if (infoEditText.getText().toString().equals("")) {
                        infoEditText.setError("请您输入信息后提交");
                    } else if (infoEditText.getText().toString().indexOf("<") >= 0) {
                        infoEditText.setError("请不要输入非法字符");
                        infoEditText.setSelection(infoEditText.getText().toString().indexOf("<"), infoEditText.getText().toString().indexOf("<") + 1);
                    } else if (infoEditText.getText().toString().indexOf(">") >= 0) {
                        infoEditText.setError("请不要输入非法字符");
                        infoEditText.setSelection(infoEditText.getText().toString().indexOf(">"), infoEditText.getText().toString().indexOf(">") + 1);
                    } else {
                        //隐藏虚拟键盘
                        InputMethodManager im = (InputMethodManager) infoEditText.getContext().getSystemService(infoEditText.getContext().INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        //提交数据
                        feedbackViewAsync async = new feedbackViewAsync();
                        async.execute("");
                    }
                }
            });
            // Initial load, run with sign still "get".
            feedbackViewAsync async = new feedbackViewAsync();
            async.execute("");
        }
    }

    /**
     * 返回按钮触发事件，关闭当前页面
     */
    public void forClick(View view) {
        if (view.getId() == R.id.top_btn_back) {
            // finish() is queued on handler rather than called inline.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // 监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    /**
     * 关闭当前页面
     */
    private void back() {
        finish();
    }

    /**
     * 查看，提交信息反馈异步处理类
     */
    private class feedbackViewAsync extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            String progressMsg = "";
            // Only the exact value "get" picks the loading message; every other value shows the
            // submitting message.
            if (sign.equals("get")) {
                progressMsg = "正在获取信息反馈详情，请稍候...";
            } else {
                progressMsg = "正在提交信息，请稍候...";
            }
            progressDialog = ProgressDialog.show(FeedbackViewActivity.this,
                    "", progressMsg, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The reply is sent with type "00A", the same code that detail rows use below to
                // mark the user's own entries.
                if (sign.equals("get")) {
                    //获取数据
                    resInfo = sysClient.getFeedbackViewList(adid);
                } else if (sign.equals("submit")) {
                    //提交数据
                    resInfo = sysClient.insertFeedbackInView(adid, infoEditText.getText().toString(), "00A");
                }
                // Success needs a non-null result with code 0; any other outcome leaves its text
                // in msg for the toast.
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    return true;
                } else {
                    msg = resInfo.getMsg();
                }
            } catch (Exception e) {
                msg = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    //获取详情
                    if (sign.equals("get")) {
                        resList = resInfo.getList("ADVICE_DETAIL_LIST");
                        // No rows leads to a toast and an early return; the finally block still
                        // dismisses the dialog.
                        if (resList == null || resList.size() == 0) {
                            showToast("亲，您的网络不给力哦！", 2000);
                            return;
                        }
                        contents = new ArrayList<Map<String, Object>>();
                        String nameStr = "";
                        for (Iterator<Map<String, String>> iterator = resList.iterator(); iterator.hasNext(); ) {
                            Map<String, String> resMap = iterator.next();
                            FeedbackViewListInfo fvli = new FeedbackViewListInfo();
                            String ADVICE_CONTENT = resMap.get("ADVICE_CONTENT").toString();
                            String ADVICE_USER = resMap.get("ADVICE_USER").toString();
                            String ADVICE_TIME = resMap.get("ADVICE_TIME").toString();
                            // ADVICE_EX_TYPE "00A" marks the user's own entry; other rows are
                            // titled with the replier's name plus 的回复.
                            if (resMap.get("ADVICE_EX_TYPE").toString().equals("00A")) {
                                nameStr = "我的反馈";
                            } else {
                                nameStr = ADVICE_USER + "的回复";
                            }
                            fvli.setTitle(nameStr);
                            // The server time is reformatted by TimeHelper into the 年月日 pattern.
                            fvli.setTime(TimeHelper.formatDate(ADVICE_TIME, "yyyy年MM月dd日"));
                            fvli.setContent(ADVICE_CONTENT);
                            fvli.setIfFeedback(resMap.get("ADVICE_EX_TYPE").toString().equals("00A") ? true : false);
                            fvliArrayList.add(fvli);
                        }
                        // The ListView and adapter are bound after the rows are built. The submit
                        // branch relies on adapter existing, and sign changes to "submit" only
                        // here, after binding.
                        listView = (ListView) findViewById(R.id.new_listview);
                        adapter = new FeedbackViewAdapter(FeedbackViewActivity.this, fvliArrayList);
                        listView.setAdapter(adapter);
                        sign = "submit";
                        //提交反馈
                    } else if (sign.equals("submit")) {
                        showToast("提交信息成功!", 2000);
                        // The new row reads the input text and uses today's date; the text is read
                        // before setText("") clears the field.
                        FeedbackViewListInfo fvli = new FeedbackViewListInfo();
                        fvli.setTitle("我的反馈");
                        fvli.setContent(infoEditText.getText().toString());
                        fvli.setTime(TimeHelper.getCurrentDateTimeForFormat("yyyy年MM月dd日"));
                        fvli.setIfFeedback(true);
                        fvliArrayList.add(fvli);
                        infoEditText.setText("");
                        infoEditText.requestFocus();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    showToast(msg, 2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage(), 2000);
            } finally {
                // Dismissing in finally also covers the early return and any exception above.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
