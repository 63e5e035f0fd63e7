/*
 * Shows two address books in one screen: a personal book read from a local database as a group
 * tree plus a staff list, and the device's own contacts obtained through ContactClient. onCreate
 * builds and wires every view, then binds to ContactService; once connected, the personal book is
 * shown directly or after the service reports the end of its sync. The two tab buttons swap
 * pre-inflated layouts into one container, and each swap starts an AsyncTask that loads cursors
 * into the shared cursor fields and sets list adapters. The sync button fetches a response through
 * the client, writes its groups and staff into the database, then reloads the personal view.
 */
package com.bribetor.ydjw.activity.contact;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.ConPersonLocalAdapter;
import com.bribetor.ydjw.adapter.ConPersonStaffAdapter;
import com.bribetor.ydjw.adapter.ConPersonTreeAdapter;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.db.ContactDbHelper;
import com.bribetor.ydjw.service.ContactService;

import java.util.List;
import java.util.Map;

/**
 * 自定义通讯录
 */
public class ConPersonalActivity extends BaseActivity {
    protected Button btnBack;
    protected Button btnSerach;
    protected LinearLayout layoutSearch;
    protected TextView btnUnit;
    protected TextView btnPerson;
    private LayoutInflater inflater;
    private ConPersonTreeAdapter treeAdapter;
    private ConPersonStaffAdapter personalAdapter;
    private ConPersonLocalAdapter localAdapter;
    private TextView switch_local;
    private TextView switch_personal;
    private LinearLayout contains;
    private LinearLayout export;
    private LinearLayout add;
    private LinearLayout delete;
    private LinearLayout backup;
    private LinearLayout syn;
    private ListView treeListView;
    private ListView personalListView;
    private ListView localListView;
    /**
     * Cursor fields are reassigned by the load tasks, the search watcher and the tree click
     * handler; onDestroy closes whichever cursor each field holds at that time.
     */
    private Cursor treeCursor;
    private Cursor personalCursor;
    private Cursor localCursor;
    private View personal;
    private View local;
    private EditText searchText;
    private ImageView searchClear;
    private ServiceConnection serviceConnection;
    private ContactService contactService;
    private ContactDbHelper dbHelper;
    /**
     * Written on the background thread of AsyConTask and read in its onPostExecute, which runs
     * after doInBackground returns.
     */
    private ResponseObject personResInfo;
    /**
     * Becomes true only in onServiceConnected and false on disconnect or unbind; it guards
     * unbindService in onDestroy.
     */
    private boolean bound = false;
    /**
     * Holds TYPE_PERSONAL or TYPE_LOCAL; the search watcher and onResume read it to decide which
     * list to reload.
     */
    private String TYPE;
    private String TYPE_PERSONAL = "PERSONAL";
    private String TYPE_LOCAL = "LOCAL";
    /**
     * Row count of the last successful device-contacts load, passed to the backup screen; it stays
     * 0 until AsyLocBookTask has run without error.
     */
    private int lacalCount = 0;
    private ContactClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_personal);

        // The database helper is created before initView because the search watcher wired there
        // queries it.
        activity = this;
        // 获取数据库操作类
        dbHelper = new ContactDbHelper(activity,
                "nma.db", null, 1);
        // 加载填充器
        inflater = LayoutInflater.from(activity);

        // 初始化视图
        initView();

        // 默认通讯录为个人通讯录
        TYPE = TYPE_PERSONAL;

        /** 初始化客户连接类 */
        this.client = new ContactClient();

        // 启动后台服务
        intent = new Intent(activity, ContactService.class);
        // 绑定服务
        bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    /** 按钮切换监听 */
    private View.OnClickListener switchBtnOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each tab shows only its own actions: the personal tab gets sync, export, add and
            // delete, and the device tab gets backup only.
            switch (v.getId()) {
                case R.id.personal:
                    switch_personal
                            .setBackgroundResource(R.drawable.bg_btn_left_pressed);// 切换选中状态
                    switch_local
                            .setBackgroundResource(R.drawable.bg_btn_right_normal);

                    switch_personal
                            .setTextColor(switch_personal.getResources().getColor(R.color.white));
                    switch_local
                            .setTextColor(switch_personal.getResources().getColor(R.color.black));

                    syn.setVisibility(View.VISIBLE);// 切换按钮
                    export.setVisibility(View.VISIBLE);// 切换按钮
                    add.setVisibility(View.VISIBLE);// 切换按钮
                    delete.setVisibility(View.VISIBLE);// 切换按钮
                    backup.setVisibility(View.GONE);// 切换按钮

                    // TYPE is set before switchView so that later searches and onResume refreshes
                    // read the newly chosen source.
                    TYPE = TYPE_PERSONAL;
                    switchView(TYPE);
                    break;
                case R.id.local:

                    switch_personal.setBackgroundResource(R.drawable.bg_btn_left_normal);
                    switch_local.setBackgroundResource(R.drawable.bg_btn_right_pressed);

                    switch_personal
                            .setTextColor(switch_personal.getResources().getColor(R.color.black));
                    switch_local
                            .setTextColor(switch_personal.getResources().getColor(R.color.white));

                    syn.setVisibility(View.GONE);// 切换按钮
                    export.setVisibility(View.GONE);// 切换按钮
                    add.setVisibility(View.GONE);// 切换按钮
                    delete.setVisibility(View.GONE);// 切换按钮
                    backup.setVisibility(View.VISIBLE);// 切换按钮

                    // Switching here reloads device contacts through AsyLocBookTask every time the
                    // tab is pressed.
                    TYPE =TYPE_LOCAL;
                    switchView(TYPE);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * 初始化视图
     *
     */
    private void initView() {
        // 返回键监听
        btnBack = (Button) findViewById(R.id.top_btn_back);
        // Back closes only this screen.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });

        //单位通讯录
        btnUnit = (TextView) findViewById(R.id.con_unit);
        btnUnit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The unit address book replaces this screen, which finishes so the two screens
                // are not stacked.
                intent = new Intent(activity, ConUnitActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        btnPerson = (TextView) findViewById(R.id.con_person);
        //设置“个人通讯录”按钮选中
        btnPerson.setBackgroundResource(R.drawable.bg_top_btn_two_right_pressed);
        btnPerson.setTextColor(btnUnit.getResources().getColor(R.color.option_text_color));

        // 显示内容布局
        contains = (LinearLayout) findViewById(R.id.contains);

        switch_personal = (TextView) findViewById(R.id.personal);// 获取个人通讯录切换按钮
        // Both tab buttons share one listener, which branches on the clicked view's id.
        switch_personal.setOnClickListener(switchBtnOnclickListener);// 设置个人通讯录切换按钮监听
        switch_local = (TextView) findViewById(R.id.local);// 获取本机通讯录切换按钮
        switch_local.setOnClickListener(switchBtnOnclickListener);// 设置本机通讯录切换按钮监听

        // 导出(本机通讯录导入选中页面)
        export = (LinearLayout) findViewById(R.id.export);
        export.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(activity, ConPersonalSelActivity.class);
                // The same selection screen handles export and delete; the CONTACT_OPT_TYPE extra
                // picks the mode.
                intent.putExtra(Constants.CONTACT_OPT_TYPE,
                        Constants.CONTACT_OPT_EXPORT);
                activity.startActivity(intent);
            }
        });

        // 添加通讯录(个人通讯录添加页面)
        add = (LinearLayout) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(activity,
                        ConPersonalEdit.class);
                // onActivityResult handles no result code, so the list refreshes on return only
                // through onResume.
                activity.startActivityForResult(intent, 111);
            }
        });

        // 删除通讯录(个人通讯录选中删除的页面)
        delete = (LinearLayout) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(activity, ConPersonalSelActivity.class);
                intent.putExtra(Constants.CONTACT_OPT_TYPE,
                        Constants.CONTACT_OPT_DELETE);
                // As with add, the list is reloaded on return by onResume rather than by this
                // request code.
                activity.startActivityForResult(intent, 222);

            }
        });

        // 同步通讯录
        syn = (LinearLayout) findViewById(R.id.syn);
        syn.setOnClickListener(new View.OnClickListener() {
            // The string argument is ignored by AsyConTask.doInBackground.
            public void onClick(View v) {
                //通过AsyConTask类执行从服务端拉下通讯录数据.
                new  AsyConTask().execute("");
            }
        });

        // 备份通讯录
        backup = (LinearLayout) findViewById(R.id.backup);
        backup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(activity,
                        ConPersonalBackup.class);
                // localSize is added only after a device cursor has been loaded, as the decimal
                // text of the count, e.g. 57 rows gives "57".
                if (localCursor != null) {
                    intent.putExtra("localSize", String.valueOf(lacalCount));
                }
                activity.startActivity(intent);
            }
        });

        // 搜索相关组建
        layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
        layoutSearch.setVisibility(View.GONE);
        btnSerach = (Button) findViewById(R.id.top_btn_search);
        btnSerach.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The search bar starts hidden and this button toggles it between GONE and
                // VISIBLE.
                if (layoutSearch.getVisibility() == View.GONE) {
                    layoutSearch.setVisibility(View.VISIBLE);
                } else {
                    layoutSearch.setVisibility(View.GONE);
                }
            }
        });
        searchText = (EditText) findViewById(R.id.search_edit);
        ImageButton searchOk = (ImageButton) findViewById(R.id.search_image_btn);
        // No confirm button is needed because the list is filtered on every text change.
        searchOk.setVisibility(View.GONE);
        searchText.setHint("请输入姓名进行查询");
        searchClear = (ImageView) findViewById(R.id.search_clean);
        // Returning false leaves the touch event unconsumed; setting empty text fires
        // afterTextChanged, which reloads the unfiltered list.
        searchClear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Clearing the text fires afterTextChanged with an empty string, so the current
                // list reloads unfiltered.
                searchText.setText("");
                searchText.setHint("请输入姓名进行查询");
                return false;
            }
        });
        // 文本框改变监听
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // 根据当前类型显示不同的数据源
                if (TYPE.equals(TYPE_PERSONAL)) {
                    // The query runs on the UI thread with an empty group argument, as in the
                    // initial load, and the typed text as the name filter; a fresh adapter
                    // replaces the old one.
                    personalCursor = dbHelper.getPersonalStaff("", arg0
                            .toString());
                    // 个人通讯录数据
                    personalAdapter = new ConPersonStaffAdapter(activity,
                            personalCursor);

                    personalListView.setAdapter(personalAdapter);
                } else {
                    // The device list is re-queried with the typed text and given a new adapter in
                    // the same way.
                    localCursor = client.getLocalCursor(activity,arg0.toString());
                    // 本机通讯录数据
                    localAdapter = new ConPersonLocalAdapter(activity,
                            localCursor);
                    localListView.setAdapter(localAdapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        //生成静态信息
        initPersonal(); // 初始化个人通讯录
        // Both layouts are inflated once here and reused on every tab switch, so their list views
        // keep the same identity.
        initLocal(); //初始化本机通讯录
    }

    /**
     * 初始化处理个人通讯录
     */
    private void initPersonal() {
        // 绑定处理的数据
        personal = inflater.inflate(R.layout.contact_personal_personal, null);
        // The personal layout holds two lists: groups on one side and the staff of the selected
        // group on the other.
        treeListView = (ListView) personal.findViewById(R.id.contact_tree);
        personalListView = (ListView) personal.findViewById(R.id.contact_staff);
    }

    /**
     * 初始化处理本机通讯录
     */
    private void initLocal() {
        // 本机通讯录数据
        local = inflater.inflate(R.layout.contact_personal_local, null);
        // 本地通讯录-绑定处理数据
        localListView = (ListView) local.findViewById(R.id.listView);
    }

    /**
     * 根据设定的类型展示不同的视图
     * @param type 通讯录类型
     */
    private void switchView(String type) {
        // 显示内容布局
        contains.removeAllViews();
        // removeAllViews detaches the previously shown layout first; re-adding a view that still
        // had a parent would throw IllegalStateException.
        View view = null;
        // Each call starts a new load task, so every tab switch, resume or finished sync reloads
        // its data from scratch.
        if (type.equals(TYPE_PERSONAL)) {
            //个人通讯录
            new AsyPersonalTask().execute("");
            // 个人通讯录布局内容
            view = personal;
        } else {
            //本机通讯录
            new AsyLocBookTask().execute("");
            // 本机通讯录布局内容
            view = local;
        }
        // Exactly one of the two pre-inflated layouts is in the container after each call.
        contains.addView(view);
    }

    /**
     * 活动销毁
     *
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消服务绑定
        if (bound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the bound check.
            unbindService(serviceConnection);
            bound = false;
        }
        // 关闭游标
        if (treeCursor != null) {
            // Cursors are closed before dbHelper so they are not left open on a closed database.
            treeCursor.close();
        }
        if (personalCursor != null) {
            personalCursor.close();
        }
        if (localCursor != null) {
            localCursor.close();
        }
        // 关闭数据操作
        if (dbHelper != null) {
            // The helper is closed last, after every cursor taken from it.
            dbHelper.close();
        }
    }

    /**
     * 活动恢复
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return from a child screen; at first start the service
        // callback may also call switchView, so the personal list can load twice.
        switchView(TYPE);
    }

    /**
     * 活动返回
     *
     * @param requestCode
     *            请求码
     * @param resultCode
     *            结果码（根据请求来判断）
     * @param data
     *            返回参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result code is handled; refreshing after a child screen relies on onResume.
        switch (resultCode) {
        }
    }

    /**
     * 服务监听
     *
     */
    {
        /**
         * ContactService对象
         *
         */
        serviceConnection = new ServiceConnection() {

            // serviceConnection is created in this instance initializer, which runs before
            // onCreate, so it is already set when bindService is called.
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder iBinder) {
                // The cast works only when the binder comes from ContactService in the same
                // process.
                ContactService.ConBinder binder = (ContactService.ConBinder) iBinder;
                contactService = binder.getContactService();

                // When the service is not updating, the personal book is shown at once; otherwise
                // a dialog waits on callbacks from the service.
                if (!ContactService.getIsUpdate()) {
                    // 默认显示个人通讯录
                    switchView(TYPE_PERSONAL);
                } else {
                    // This dialog uses the activity-level progressDialog, not the per-task dialogs
                    // declared in the AsyncTask classes.
                    progressDialog = ProgressDialog.show(activity, " ",
                            "正在同步通讯录,请稍候...", true);
                    // Every callback dismisses the dialog; only update() reloads the personal
                    // list, and the two failure paths just show a toast.
                    contactService
                            .personAsyFinish(new ContactService.RefreshUi() {

                                @Override
                                public void update() {
                                    // A successful sync reloads the personal view so the new
                                    // database rows are shown.
                                    progressDialog.dismiss();
                                    switchView(TYPE_PERSONAL);
                                }

                                @Override
                                public void upFailure() {
                                    progressDialog.dismiss();
                                    showToast("通讯录自动同步失败,请尝试手动同步", Toast.LENGTH_LONG);

                                }

                                @Override
                                public void upError() {
                                    progressDialog.dismiss();
                                    showToast("通讯录自动同步出错,请尝试手动同步", Toast.LENGTH_LONG);

                                }

                            });
                }
                // bound is set only after the optional sync callback has been registered.
                bound = true;
            }

            // Called only when the connection is lost unexpectedly, not on unbindService, so
            // onDestroy clears bound itself.
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }

        };
    }

    /**
     * 同步线程处理业务
     */
    private class AsyConTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Each task owns its own dialog, so overlapping tasks never dismiss each other's dialog.
         */
        private ProgressDialog progressDialog;

        /**
         * 在后台任务开始执行之间调用 运行在UI线程中 可以用来 对UI空间进行初始化
         *
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, "",
                    "正在同步通讯录,请稍候...", true);
        }

        /**
         * 后台任务方法 运行在子线程中,在后台任务中不能直接对UI空间进行操作,但是可以在结束或者调用时候返回结果等参数
         *
         * @param params
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // The result is false only when getPersonal throws; a null or unsuccessful response is
            // handled in onPostExecute.
            boolean ag = true;
            try {
                // The response is stored in a field because onPostExecute takes only the Boolean
                // result.
                personResInfo = client.getPersonal();
            } catch (Exception e) {
                e.printStackTrace();
                ag = false;
            }

            return ag;
        }

        /**
         * 后台任务结束后调用该方法 运行在UI现场中,可以用来返回执行结果 对UI控件进行更新操作
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    // A success code of 0 marks a usable response; any other code shows the server
                    // message.
                    if (personResInfo != null&&personResInfo.getSuccess()==0) {
                        // 根据数据将新的数据添加到数据库中
                        List<Map<String, String>> treePersonData = personResInfo
                                .getList("GROUP_LIST");
                        // GROUP_LIST carries the group tree and GROUP_USER_LIST the staff; each is
                        // written to the database only when present.
                        List<Map<String, String>> personData = personResInfo
                                .getList("GROUP_USER_LIST");
                        // Staff rows are written before the tree rows; a missing list leaves that
                        // table as it was.
                        if (personData != null){
                            dbHelper.asyPersonStaff(personData);
                        }
                        if (treePersonData != null){
                            dbHelper.asyPersonTree(treePersonData);
                        }
                    } else {
                        showToast(personResInfo.getMsg(),Toast.LENGTH_LONG);
                    }
                } else {
                    showToast("同步通讯录失败",Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block runs on success and failure alike, so the dialog always closes
                // and the personal view reloads from whatever the database now holds.
                progressDialog.dismiss();
                // 将获取的二级通讯录和个人通讯录数据显示到视图上
                switchView(TYPE_PERSONAL);
            }
        }
    }

    /**
     * 根据后台线程对应的界面更新类
     *
     */
    private class AsyLocBookTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        /**
         * 在后台任务开始执行之间调用 运行在UI线程中 可以用来 对UI空间进行初始化
         *
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, "",
                    "正在获取通讯录,请稍后...", true);
        }

        /**
         * 后台任务方法 运行在子线程中,在后台任务中不能直接对UI空间进行操作,但是可以在结束或者调用时候返回结果等参数
         *
         * @param params
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // The result is false only if the query or the count throws, for example when
            // getLocalCursor returns null.
            boolean ag = true;
            try {
                // 本机通讯录
                localCursor = client.getLocalCursor(activity,"");
                // An empty filter loads every device contact; the count is kept for the backup
                // screen's localSize extra.
                lacalCount = localCursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
                ag = false;
            }
            return ag;
        }

        /**
         * 后台任务结束后调用该方法 运行在UI现场中,可以用来返回执行结果 对UI控件进行更新操作
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    // A new adapter is built on each load rather than swapping the cursor of the
                    // old one.
                    localAdapter = new ConPersonLocalAdapter(activity,
                            localCursor);

                    localListView.setAdapter(localAdapter);

                } else {
                    showToast("获取通讯录失败",Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * 根据后台线程对应的界面更新类
     *
     */
    private class AsyPersonalTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        /**
         * 在后台任务开始执行之间调用 运行在UI线程中 可以用来 对UI空间进行初始化
         *
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, "",
                    "正在获取通讯,请稍后...", true);
        }

        /**
         * 后台任务方法 运行在子线程中,在后台任务中不能直接对UI空间进行操作,但是可以在结束或者调用时候返回结果等参数
         *
         * @param params
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Both queries use empty filters: the full group tree and the default staff list.
            boolean ag = true;
            try {
                // 树结构
                treeCursor = dbHelper.getPersonalTree();
                // 默认人员结构
                personalCursor = dbHelper.getPersonalStaff("", "");
            } catch (Exception e) {
                e.printStackTrace();
                ag = false;
            }
            return ag;
        }

        /**
         * 后台任务结束后调用该方法 运行在UI现场中,可以用来返回执行结果 对UI控件进行更新操作
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    // 有树结构数据
                    if (treeCursor != null && treeCursor.getCount() > 0) {
                        // The tree adapter and its click handler are set only when at least one
                        // group row exists.
                        treeAdapter = new ConPersonTreeAdapter(activity,
                                treeCursor);
                        treeListView.setAdapter(treeAdapter);
                        treeListView
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(
                                            AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                                        // The row's tag, set by the tree adapter, supplies the id
                                        // of the clicked group.
                                        ConPersonTreeAdapter.PersonHolder personHolder = (ConPersonTreeAdapter.PersonHolder) arg1
                                                .getTag();
                                        // The group id becomes the first argument of
                                        // getPersonalStaff, so only that group's staff are listed.
                                        String treeId = personHolder.id;
                                        treeCursor = dbHelper.getUnitDeptStaff(
                                                "", "");
                                        // 选中item位置
                                        treeAdapter.setSelItem(arg2);
                                        // 选中分组的人员
                                        personalCursor = dbHelper
                                                .getPersonalStaff(treeId, "");
                                        // 二级通讯录数据
                                        personalAdapter = new ConPersonStaffAdapter(
                                                activity, personalCursor);

                                        // The staff list is rebuilt with a new adapter on every
                                        // group click; the group list keeps its adapter and only
                                        // its selected position changes.
                                        personalListView
                                                .setAdapter(personalAdapter);
                                    }
                                });
                    }
                    // 个人通讯录数据(为空时清空列表)
                    if (personalCursor != null) {
                        // The staff list is filled even when there are no groups, using the
                        // default unfiltered cursor.
                        personalAdapter = new ConPersonStaffAdapter(activity,
                                personalCursor);

                        personalListView.setAdapter(personalAdapter);
                    }
                } else {
                    showToast("获取通讯录失败",Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The dialog is dismissed in finally so it closes even when building an adapter
                // throws.
                progressDialog.dismiss();
            }
        }
    }

}
