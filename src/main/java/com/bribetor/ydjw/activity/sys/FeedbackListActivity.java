/*
 * Shows a paged, searchable list of feedback entries and opens the detail screen for a tapped one.
 * Each page is fetched by the inner AsyncTask, which calls SysClient.getFeedbackList with the
 * current page number and search text, appends the parsed rows to feedbackListInfo and refreshes
 * the adapter. The fields TOTAL_PAGE, pageNum and pageNextNum carry paging state between runs. A
 * search resets them, each successful non-empty page advances pageNum, and a non-empty NEXT_PAGE
 * keeps a loading footer attached. Scrolling to the bottom or selecting the footer calls
 * loadRemnantListItem, which starts the next fetch only when no earlier one is still running.
 */
package com.bribetor.ydjw.activity.sys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.FeedbackListAdapter;
import com.bribetor.ydjw.client.SysClient;
import com.bribetor.ydjw.domain.FeedbackListInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 信息反馈列表页面
 */
public class FeedbackListActivity extends BaseActivity {

    private EditText searchEditText; //搜索框输入
    private ImageButton searchImageButton; //搜索图标按钮
    private LinearLayout list_footer;
    private LinearLayout loading;
    private ImageView cleanSearchImageView; //擦除搜索框输入图标按钮
    private ImageView startSearchImageView; //开始搜索图标按钮

    /**
     * Holds the most recently created instance of this screen; it is assigned in onCreate.
     */
    public static Activity feedback_list_activity;
    private SysClient sysClient = new SysClient();//系统接口
    /**
     * Incremented in doInBackground, so onPreExecute sees 0 only for the first request after a
     * reset. onPostExecute sees 1 only for that request's result, which is when the adapter is
     * created rather than just refreshed.
     */
    private int TOTAL_PAGE = 0; //请求次数累加，为0时显示进度框，为1时初始化列表
    private FeedbackListAdapter adapter; //显示数据列表适配器
    private Button queryBtn;//新建按钮对象
    private ListView listView; //信息反馈列表
    private String searchTitle = "";  //搜索框内容
    List<Map<String, Object>> contents; //列表数据
    /**
     * Backing list handed to FeedbackListAdapter. Pages are appended to it, and a new search
     * clears it rather than replacing it, so the adapter keeps the same reference.
     */
    private ArrayList<FeedbackListInfo> feedbackListInfo = new ArrayList<FeedbackListInfo>();
    /**
     * Only read in updateViews; when true, the list is emptied instead of attaching the footer.
     */
    Boolean footFlag = false;
    private String msg; //返回提示信息
    /**
     * Kept so a new search can cancel the pending load, and so loadRemnantListItem can skip
     * starting a second load while this one is unfinished.
     */
    private feedbackAsync currentTask; //当前列表加载任务

    /**
     * 建立
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_feedback_list);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        feedback_list_activity = this;
        //页面初始化
        init();
        // The first load uses the empty searchTitle, so it requests the unfiltered list.
        currentTask = new feedbackAsync();
        currentTask.execute("");
    }

    /**
     * 页面初始化和相关事件初始化
     */
    private void init() {
        initTopBar(getResources().getString(R.string.top_title_feedback_list));
        //跳转新建反馈页面
        queryBtn = (Button) findViewById(R.id.top_btn_opt);
        queryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackListActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        //搜索框
        searchEditText = (EditText) findViewById(R.id.search_edit);
        //清除搜索框输入
        cleanSearchImageView = (ImageView) findViewById(R.id.search_clean);
        cleanSearchImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
        //开始搜索
        startSearchImageView = (ImageView) findViewById(R.id.btn_start_search);
        startSearchImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is rejected with a toast, and no request is made.
                if (searchEditText.getText().toString().trim().equals("")) {
                    showToast("请输入查询内容!", 2000);
                } else {
                    // Clearing the shared list and notifying stops old rows from showing while the
                    // new search loads. The adapter is non-null here because the list is only
                    // non-empty after a page has been bound.
                    if (feedbackListInfo.size() > 0) {
                        feedbackListInfo.clear();
                        adapter.notifyDataSetChanged();
                    }
                    searchTitle = searchEditText.getText().toString().trim();
                    // Resetting TOTAL_PAGE to 0 and pageNum to "1" makes the next task show the
                    // progress dialog, start from the first page and build a fresh adapter when
                    // its result arrives.
                    TOTAL_PAGE = 0;
                    pageNum = "1";
                    if (listView != null) {
                        // The footer is removed so that updateViews re-adds it only if the new
                        // result reports a next page.
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(list_footer);
                        }
                    }
                    if (currentTask != null) {
                        // cancel(false) lets the old request finish in the background, but
                        // AsyncTask then skips its onPostExecute, so its rows are not appended to
                        // the new search's results.
                        currentTask.cancel(false);
                    }
                    feedbackAsync async = new feedbackAsync();
                    async.execute("");
                    currentTask = async;
                    //搜索出来，隐藏虚拟键盘
                    InputMethodManager im = (InputMethodManager) searchEditText.getContext().getSystemService(searchEditText.getContext().INPUT_METHOD_SERVICE);
                    // getCurrentFocus() supplies the window token; the keyboard is dismissed after
                    // the search has started.
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        //搜索按钮
        searchImageButton = (ImageButton) findViewById(R.id.search_image_btn);
        searchImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the magnifier handler above, except that the soft keyboard is left
                // open.
                if (searchEditText.getText().toString().trim().equals("")) {
                    showToast("请输入查询内容!", 2000);
                } else {
                    if (feedbackListInfo.size() > 0) {
                        feedbackListInfo.clear();
                        adapter.notifyDataSetChanged();
                    }
                    searchTitle = searchEditText.getText().toString().trim();
                    TOTAL_PAGE = 0;
                    pageNum = "1";
                    if (listView != null) {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(list_footer);
                        }
                    }
                    if (currentTask != null) {
                        currentTask.cancel(false);
                    }
                    feedbackAsync async = new feedbackAsync();
                    async.execute("");
                    currentTask = async;
                }
            }
        });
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
     * 初始化listView使用
     */
    private void updateViews() {
        contents = new ArrayList<Map<String, Object>>();
        if (footFlag) {
            feedbackListInfo.clear();
            adapter.notifyDataSetChanged();
        } else {
            // A non-empty pageNextNum means more pages exist, so the footer is inflated once and
            // attached if the list has none yet. loading is set only here, and that is what
            // enables loadRemnantListItem.
            if (!"".equals(pageNextNum)) {
                if (list_footer == null) {
                    list_footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
                }
                loading = (LinearLayout) list_footer.findViewById(R.id.loading);
                if (listView != null) {
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(list_footer);
                    }
                }
            }
        }
    }

    /**
     * 加载其他的数据
     */
    private void loadRemnantListItem() {
        // Does nothing until updateViews has set loading, that is, until a first page has reported
        // a next page.
        if (loading != null) {
            if (!"".equals(pageNextNum)) {
                // Scroll and selection events can fire repeatedly; returning while a fetch is
                // pending or running keeps the same page from being requested twice.
                if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                loading.setVisibility(View.VISIBLE);
                feedbackAsync async = new feedbackAsync();
                async.execute("");
                currentTask = async;
            } else {
                // With no next page, the footer is taken off instead.
                if (list_footer != null)
                    listView.removeFooterView(list_footer);
            }
        }
    }

    /**
     * 信息反馈列表加载异步处理类
     */
    private class feedbackAsync extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Only the first request after a reset shows the blocking dialog; later page loads
            // rely on the footer's loading view.
            if (TOTAL_PAGE == 0) {
                progressDialog = ProgressDialog.show(FeedbackListActivity.this,
                        "", "正在获取信息反馈列表，请稍候...", true);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on the worker thread before the request, so the counter also counts requests
            // that fail.
            TOTAL_PAGE++;
            try {
                resInfo = sysClient.getFeedbackList(pageNum, searchTitle);
                // A success code of 0 means the call worked. Otherwise the server message, or the
                // exception message below, is kept in msg for onPostExecute to show.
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

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    List<Map<String, String>> list = resInfo.getList("ADVICE_LIST");
                    // An empty NEXT_PAGE means this is the last page, so the footer is removed
                    // right away.
                    pageNextNum = resInfo.getString("NEXT_PAGE");
                    //满足不能下滑下拉情况，删除footer
                    if (pageNextNum.equals("")) {
                        if (listView != null) {
                            if (list_footer != null) {
                                listView.removeFooterView(list_footer);
                            }
                        }
                    }
                    // On the first response after a reset, the ListView is looked up once and
                    // updateViews attaches the footer if another page exists, before any adapter
                    // is set.
                    if (TOTAL_PAGE == 1) {
                        if (listView == null) {
                            listView = (ListView) findViewById(R.id.new_listview);
                        }
                        updateViews();
                    }
                    if (list != null && list.size() != 0) {
                        // pageNum advances only when rows came back, e.g. "1" becomes "2", so the
                        // next fetch asks for the following page; an empty page leaves it
                        // unchanged.
                        pageNum = String.valueOf(Integer.parseInt(pageNum) + 1);
                        Iterator<Map<String, String>> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            Map<String, String> resMap = iterator.next();
                            String ADVICE_TYPE = resMap.get("ADVICE_TYPE");
                            String ADVICE_NUMS = String.valueOf(resMap.get("ADVICE_NUMS"));
                            // Drops the last nine characters of the time string, so a 19-character
                            // value keeps its first 10.
                            String ADVICE_TIME = resMap.get("ADVICE_TIME").toString().substring(0, resMap.get("ADVICE_TIME").toString().length() - 9);
                            String ADVICE_CONTENT = resMap.get("ADVICE_CONTENT").toString();
                            // The subtitle joins count, type and shortened time; e.g. count 3 and
                            // type T give "3条    T    " followed by the time.
                            String ADVICE_TYPE_NS = ADVICE_NUMS + "条    " + ADVICE_TYPE + "    " + ADVICE_TIME;
                            String ADVICE_NEWEST = resMap.get("ADVICE_NEWEST").toString();
                            int ADVICE_IMAGE;
                            // The "00Y" flag picks the new-item icon and also sets ifNewest below;
                            // any other value gets the normal icon.
                            if (ADVICE_NEWEST.equals("00Y")) {
                                ADVICE_IMAGE = R.drawable.icon_feedback_list_new;
                            } else {
                                ADVICE_IMAGE = R.drawable.icon_feedback_list_normal;
                            }
                            String ADVICE_ID = resMap.get("ADVICE_ID").toString();
                            FeedbackListInfo fli = new FeedbackListInfo();
                            fli.setFeedbackIcon(ADVICE_IMAGE);
                            fli.setFeedbackTitle(ADVICE_CONTENT);
                            fli.setFeedbackContent(ADVICE_TYPE_NS);
                            fli.setFeedbackId(ADVICE_ID);
                            fli.setIfNewest(ADVICE_NEWEST.equals("00Y") ? true : false);
                            feedbackListInfo.add(fli);
                        }
                        // The adapter is created on the first page and only notified afterwards,
                        // since it wraps the same feedbackListInfo list.
                        if (TOTAL_PAGE == 1) {
                            adapter = new FeedbackListAdapter(FeedbackListActivity.this, feedbackListInfo);
                            listView.setAdapter(adapter);
                        } else if (TOTAL_PAGE > 1) {
                            adapter.notifyDataSetChanged();
                        }
                        // These listeners are registered again on every non-empty page load, each
                        // time with the same behaviour.
                        listView.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Taps on the footer row are ignored. Any other row is marked read
                                // locally (normal icon, ifNewest false) before the detail screen
                                // opens with its id as "adid".
                                if (view != list_footer) {
                                    FeedbackListInfo fli = feedbackListInfo.get(position);
                                    fli.setIfNewest(false);
                                    fli.setFeedbackIcon(R.drawable.icon_feedback_list_normal);
                                    adapter.notifyDataSetChanged();
                                    intent = new Intent(FeedbackListActivity.this, FeedbackViewActivity.class);
                                    intent.putExtra("adid", fli.getFeedbackId());
                                    startActivity(intent);
                                }
                            }
                        });
                        //页面滚动时，继续加载
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            }

                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // The next page is requested only once scrolling stops with the
                                // last position visible; getCount includes the footer, so that
                                // position is the footer row when it is attached.
                                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                                    loadRemnantListItem();
                                }
                            }
                        });
                        //获取焦点时，继续加载
                        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Selecting the footer with keys or a trackball also loads the
                                // next page.
                                if (list_footer == view) {
                                    loadRemnantListItem();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } else {
                        // An empty page shows a toast and drops the footer.
                        showToast("信息反馈无数据!", 2000);
                        listView.removeFooterView(list_footer);
                    }
                } else {
                    showToast(msg, 2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage(), 2000);
            } finally {
                // Dismissing in finally closes the dialog on success, on a server error and on an
                // exception alike.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
