/*
 * Runs the home screen. Three swipeable pages (office, personal, settings) each hold a grid of
 * modules built from the menu list stored in Cache.menusMap at login. ViewFlow page changes and
 * taps on the three group tabs both update index, and switchGroup highlights the matching tab from
 * it. A broadcast receiver, registered in onCreate and removed in onDestroy, refreshes all grid
 * adapters when unread counts change. The header shows the organisation name and a logo loaded
 * asynchronously, and the search box opens ConUnitActivity with the query.
 */
package com.bribetor.ydjw.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.contact.ConUnitActivity;
import com.bribetor.ydjw.adapter.ModelsAdapter;
import com.bribetor.ydjw.domain.Module;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.ViewFlow.ViewSwitchListener;

public class MainActivity extends BaseActivity {
    /**
     * Holds one inflated page per entry of groupIds, in the same order, so the position of a page
     * equals its group index.
     */
    private ArrayList<View> mListViews = new ArrayList<View>();
    private MainAdapter adapter;
    private UneadReceiver receiver;
    private TextView orgName;
    private ImageView orgLogo;
    private EditText searchEt;
    private ImageView searchBtn;
    private LayoutInflater mInflater;
    /**
     * Current page, 0 to 2. Kept in step by the ViewFlow listener and by forClick, and used by
     * switchGroup.
     */
    private int index;
    private ViewFlow mViewFlow;
    private ViewSwitchListener viewSwitchListener = new ViewSwitchListener() {
        @Override
        public void onSwitched(View view, int position) {
            index = position;
            switchGroup();
        }
    };
    /**
     * These ids must match the "pid" values of the menu entries. A menu whose pid matches none of
     * them appears on no page.
     */
    private final String[] groupIds = { "menu_office", "menu_personal",
            "menu_settings" };
    /**
     * Holds adapters only for groups that have at least one module, so it can hold fewer than
     * three entries. The receiver refreshes all of them.
     */
    private ArrayList<ModelsAdapter> gadapterList = new ArrayList<ModelsAdapter>();
    /** 记录目录点击Grid的所有按钮数据 */
    protected HashMap<String, List<Module>> mglist = new HashMap<String, List<Module>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_main);
        findViewById(R.id.layout_main).setBackgroundColor(NmaSkinManager.bg_color_main);
        // Only when the activity is recreated after being killed: device info is set up again and
        // the Cache singleton obtained before the layout reads Cache fields.
        if (savedInstanceState != null) {
            this.initMobileInfo();
            Cache.getInstance();
            Cache cache = (Cache) savedInstanceState.getParcelable("cache");
        }
        initLayout();
        registerUnreadReceiver();
        startNmaService();
    }

    @Override
    protected void onResume() {
        // Skin colours and the tab highlight are applied again on every return, so changes made on
        // other screens show up here.
        orgName.setTextColor(NmaSkinManager.bg_color_title);
        findViewById(R.id.layout_main).setBackgroundColor(NmaSkinManager.bg_color_main);
        this.switchGroup();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("cache", Cache.getInstance());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        unregisterUnreadReceiver();
        super.onDestroy();
    }

    /**
     * 监听返回--是否退出程序
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // A single back press calls exit() and returns true, consuming it. Other keys go to
            // the default handling.
            exit();
        } else
            flag = super.onKeyDown(keyCode, event);
        return flag;
    }

    /**
     * 初始化界面
     */
    public void initLayout() {
        mInflater = getLayoutInflater();
        orgName = (TextView) findViewById(R.id.tv_org_name);
        orgLogo = (ImageView) findViewById(R.id.iv_org_logo);
        mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
        searchEt = (EditText) findViewById(R.id.search_edit);
        searchBtn = (ImageView) findViewById(R.id.btn_search);
        orgName.setText(Cache.ORG_DISPLAY_NAME);
        loadOrgLogo(orgLogo);
        initGrid();
        initView();
        // The pages must be built before the adapter is created, because the adapter reads the
        // mListViews list.
        adapter = new MainAdapter(mListViews);
        mViewFlow.setAdapter(adapter);
        mViewFlow.setOnViewSwitchListener(viewSwitchListener);
        mViewFlow.setSelection(index);

        searchBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // A blank or whitespace-only query shows a hint and keeps focus. Otherwise the
                // trimmed text goes to ConUnitActivity as "searchKey".
                if (StringHelper.isBlank(searchEt.getText().toString().trim())) {
                    searchEt.requestFocus();
                    showToast("请输入查询条件!", Toast.LENGTH_SHORT);
                    return;
                } else {
                    intent = new Intent(MainActivity.this, ConUnitActivity.class);
                    intent.putExtra("searchKey", searchEt.getText().toString()
                            .trim());
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * 设置Group样式
     */
    private void switchGroup() {
        try {
            // Exactly one of the three tab views gets its pressed background, matching index.
            // Other index values change nothing.
            switch (index) {
            case 0:
                findViewById(R.id.menu_office).setBackgroundResource(
                        NmaSkinManager.bg_menu_office_pressed);
                findViewById(R.id.menu_info).setBackgroundResource(
                        NmaSkinManager.bg_menu_info_normal);
                findViewById(R.id.menu_setting).setBackgroundResource(
                        NmaSkinManager.bg_menu_setting_normal);
                break;
            case 1:
                findViewById(R.id.menu_office).setBackgroundResource(
                        NmaSkinManager.bg_menu_office_normal);
                findViewById(R.id.menu_info).setBackgroundResource(
                        NmaSkinManager.bg_menu_info_pressed);
                findViewById(R.id.menu_setting).setBackgroundResource(
                        NmaSkinManager.bg_menu_setting_normal);
                break;
            case 2:
                findViewById(R.id.menu_office).setBackgroundResource(
                        NmaSkinManager.bg_menu_office_normal);
                findViewById(R.id.menu_info).setBackgroundResource(
                        NmaSkinManager.bg_menu_info_normal);
                findViewById(R.id.menu_setting).setBackgroundResource(
                        NmaSkinManager.bg_menu_setting_pressed);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group目录的点击事件
     * 
     * @param v
     */
    public void forClick(View v) {
        // The view's id chooses the page. switchGroup updates the tabs, and setSelection then
        // moves the ViewFlow to the same page.
        switch (v.getId()) {
        case R.id.menu_office:
            index = 0;
            break;
        case R.id.menu_info:
            index = 1;
            break;
        case R.id.menu_setting:
            index = 2;
            break;
        }
        switchGroup();
        mViewFlow.setSelection(index);
    }

    /**
     * 初始化Grid导航
     */
    private void initView() {
        for (int i = 0; i < groupIds.length; i++) {
            // Each page has its own inflated layout_menu with a GridView. The data for group i is
            // gathered before the adapter is attached.
            View v = mInflater.inflate(R.layout.layout_menu, null);
            GridView gv = (GridView) v.findViewById(R.id.gridview);
            initGridData(gv, i);
            initGridView(gv, groupIds[i]);
            mListViews.add(v);
        }
    }

    /**
     * 初始化Grid数据
     * 
     * @param gridView
     * @param index
     */
    private void initGridData(GridView gridView, int index) {
        try {
            List<Module> ls = new ArrayList<Module>();
            // Module icons are found by reflection on R.drawable, using the menu id as the field
            // name. If no such field exists, the icon stays icon_other.
            Class<R.drawable> cls = R.drawable.class;
            for (Map<String, String> menu : Cache.menusMap) {
                if (menu != null) {
                    String id = menu.get("id");
                    String name = menu.get("name");
                    String pid = menu.get("pid");
                    String type = menu.get("type");
                    int resId = R.drawable.icon_other;
                    try {
                        Field field = cls.getField(id);
                        resId = field.getInt(null);
                    } catch (Exception e) {
                    }
                    // Only entries whose pid equals this page's group id are kept. For example, an
                    // entry with pid "menu_personal" lands on page 1. An exception from any entry
                    // skips the put below, leaving no list for that group.
                    if (pid.equals(groupIds[index])) {
                        ls.add(new Module(id, name, resId, type));
                    }
                }
            }
            mglist.put(groupIds[index], ls);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化GridView样式，内容
     * 
     * @param gv
     * @param group
     */
    @SuppressWarnings("unchecked")
    protected void initGridView(GridView gv, String group) {
        List<Module> ls = mglist.get(group);
        // A missing or empty list leaves the grid without an adapter, so that page shows no
        // modules and is not refreshed by the receiver.
        if (ls != null && ls.size() > 0) {
            ModelsAdapter modelsAdapter = new ModelsAdapter(this, ls, height,
                    width);
            gv.setAdapter(modelsAdapter);
            gadapterList.add(modelsAdapter);
        }
    }

    /**
     * ViewFlow内容适配器
     */
    private class MainAdapter extends BaseAdapter {
        private List<View> mList;

        public MainAdapter(List<View> mListViews) {
            mList = mListViews;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int location) {
            return mList.get(location);
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int location, View arg1, ViewGroup arg2) {
            return mList.get(location);
        }
    }

    /**
     * 加载机构logo
     * 
     * @param view
     */
    private void loadOrgLogo(ImageView view) {
        try {
            String url;
            // A configured default logo is fetched relative to OA_URL. Otherwise the
            // organisation's own logo URL is built by appending ORG_ID.
            if (!StringHelper.isBlank(Cache.ORG_DEFAULT_LOGO)) {
                url = Cache.OA_URL + Cache.ORG_DEFAULT_LOGO;
            } else {
                url = Cache.ORG_LOGO_URL + Cache.ORG_ID;
            }
            // A non-null return value is set at once. Otherwise the callback sets the drawable
            // when it arrives, and ignores a null result.
            Drawable image = AsyncImageLoader.getInstance().loadDrawable(url,
                    view, false, new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {
							if (imageDrawable != null)
								imageView.setImageDrawable(imageDrawable);
						}
					});
            if (image != null) {
                view.setImageDrawable(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private void creatShorCut() {
        // Broadcasts the launcher's install-shortcut action. The shortcut opens LoginActivity,
        // with duplicates refused.
        Intent shortcutintent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent.putExtra("duplicate", false);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.logo);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
                getApplicationContext(), LoginActivity.class));
        sendBroadcast(shortcutintent);
    }

    public class UneadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every grid adapter and the page adapter are told their data changed, so the visible
            // items redraw with new unread values.
            for (int i = 0; i < gadapterList.size(); i++) {
                (gadapterList.get(i)).notifyDataSetChanged();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void registerUnreadReceiver() {
        receiver = new UneadReceiver();
        IntentFilter filter = new IntentFilter();
        // The action must match the one broadcast elsewhere for unread changes. The receiver stays
        // registered from onCreate to onDestroy.
        filter.addAction("com.bribetor.nma.action.NOTIFY_UNREAD");
        registerReceiver(receiver, filter);
    }

    private void unregisterUnreadReceiver() {
        unregisterReceiver(receiver);
    }

}
