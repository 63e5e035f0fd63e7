/*
 * Provides the shared base for the app's screens: each instance registers with CompleteQuit in
 * onCreate and is removed in onDestroy, builds a common six-item options menu, and offers helpers
 * that subclasses call for the top bar, dialogs, toasts, display size, saved settings and version
 * checks. Device details, session values and unread counters live in static Cache fields that
 * these helpers read and write. The row builders fill a caller's LinearLayout with label-and-HTML
 * rows or attachment rows whose taps lead to FileDownloadActivity. Startup and shutdown paths
 * start or stop NmaService, ContactService and the optional push service, and the exit path
 * confirms, notifies NmaService, then calls CompleteQuit.exitAll.
 */
package com.bribetor.ydjw.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.components.DropDownListView;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.CompleteQuit;
import com.bribetor.util.Configuration;
import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.calendar.CalendarHelper;
import com.bribetor.ydjw.activity.file.FileDownloadActivity;
import com.bribetor.ydjw.activity.sys.AboutActivity;
import com.bribetor.ydjw.activity.sys.FeedbackListActivity;
import com.bribetor.ydjw.activity.sys.HelpActivity;
import com.bribetor.ydjw.activity.sys.SwitchUserActivity;
import com.bribetor.ydjw.client.FileClient;
import com.bribetor.ydjw.domain.FileInfo;
import com.bribetor.ydjw.service.ContactService;
import com.bribetor.ydjw.service.NmaService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elderen.client.ServiceManager;
import org.apache.http.util.EncodingUtils;

/**
 * Subclasses that override onCreate or onDestroy must call super, or the CompleteQuit push and pop
 * for that instance no longer pair up.
 */
public abstract class BaseActivity extends Activity {
	
	protected Activity activity;
	protected DropDownListView dropDownListView;
	protected TextView topTitle;
	protected Button btnBack, btnOpt;
	protected Intent intent;
	protected Bundle bundle;
	protected ProgressDialog progressDialog;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that constructs the
	 * activity, which is the main thread for activities the system creates.
	 */
	protected Handler handler = new Handler();
	protected LinearLayout list_footer, loading;
	protected ListView listView;
	protected ProgressBar progress;
	/**
	 * Paging values are held as strings; the accessors further down only read and replace them,
	 * with no parsing or checking.
	 */
	protected String pageNum = "1", pageNextNum= "";

	/**
	 * Layout presets shared by the row builders: setRowView gives LP_FW to each label and LP_WF to
	 * each WebView, and setFileRowView adds every file row with LP_FW, so editing one of these
	 * instances changes every row that uses it.
	 */
	protected LinearLayout.LayoutParams LP_FF = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	protected LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	protected LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	protected LinearLayout.LayoutParams LP_WF = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
	/**
	 * The second argument is a height in pixels, giving a one-pixel-high full-width strip.
	 */
	protected LinearLayout.LayoutParams LP_FW_1_H = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, 1);

	/**
	 * Written only by DeleteFileTask.doInBackground on a worker thread; read it once that task's
	 * onPostExecute runs, when AsyncTask makes the background writes visible.
	 */
	protected ResponseObject resInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// onDestroy pops this same instance, so each created activity is pushed once and popped
		// once.
		CompleteQuit.getInstance().pushActivity(this);
		super.onCreate(savedInstanceState);	
	}

	@Override
	protected void onDestroy() {
		CompleteQuit.getInstance().popActivity(this);		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Reads NmaSkinManager.bg_topbar on every resume, so a value changed while this screen was
		// hidden is applied when it returns; layouts without a layout_top view are skipped.
		if(findViewById(R.id.layout_top)!=null){
			findViewById(R.id.layout_top).setBackgroundResource(NmaSkinManager.bg_topbar);			
		}
		super.onResume();
	}

	/**
	 * 创建通用菜单，各具体窗体根据具体情况加入扩展菜单内容
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		// LoginActivity gets no common items. The ids 1 to 6 are what onOptionsItemSelected
		// switches on, and onPrepareOptionsMenu addresses these items by position 0 to 3, so they
		// must stay the first items added and keep this order.
		if (!(this instanceof LoginActivity)) {
			menu.add(0, 1, 1, "首页").setIcon(R.drawable.ic_menu_home);
			menu.add(0, 2, 1, "系统帮助").setIcon(R.drawable.ic_menu_help);
			menu.add(0, 3, 1, "关于").setIcon(R.drawable.ic_menu_about);
			menu.add(0, 4, 1, "信息反馈").setIcon(R.drawable.ic_menu_feedback);
			menu.add(0, 5, 1, "切换用户").setIcon(R.drawable.ic_menu_switch);
			menu.add(0, 6, 1, "退出").setIcon(R.drawable.ic_menu_exit);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Positions 0 to 3 hold home, help, about and feedback, so each branch hides the item that
		// would open the screen already showing; switch user and exit at positions 4 and 5 are
		// never hidden.
		if (!(this instanceof LoginActivity)) {
			if (this instanceof MainActivity) {
				menu.getItem(0).setVisible(false);
			}
			else if (this instanceof HelpActivity) {
				menu.getItem(1).setVisible(false);
			} else if (this instanceof AboutActivity) {
				menu.getItem(2).setVisible(false);
			} else if (this instanceof FeedbackListActivity) {
				menu.getItem(3).setVisible(false);
			} else {
				menu.getItem(0).setVisible(true);
				menu.getItem(1).setVisible(true);
				menu.getItem(2).setVisible(true);
				menu.getItem(3).setVisible(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any id, including ones not listed, so the selection is always treated
		// as handled. Cases 2 to 5 overwrite the shared intent field, replacing whatever a
		// subclass stored there.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1:						
			CompleteQuit.getInstance().exitAllButOne(MainActivity.class);			
			break;
		case 2:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(this, FeedbackListActivity.class);
			startActivity(intent);
			break;
		case 5:
			intent = new Intent(this, SwitchUserActivity.class);
			startActivity(intent);
			break;
		case 6:
			exit();
			break;
		default:
			break;
		}
		return true;
	}	
	
	/**
	 * Fills static Cache fields with the app version, files folder and telephony values. These
	 * calls run in order inside one try, so if any throws, the Cache fields after it in the try
	 * stay unchanged; model and resolution below are set regardless.
	 */
	protected void initMobileInfo() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Cache.NMAVERSION = getVersion();
			
			Cache.LOCAL_FOLDER = getFilesDir().getAbsolutePath().toString();
			Cache.IMSI = tm.getSubscriberId().toString(); // imsi
			Cache.IMEI = tm.getDeviceId().toString(); // imei
			Cache.HANDSYS = tm.getDeviceSoftwareVersion();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Build build = new Build();
		Cache.HANDMODEL = Build.MODEL;
		// Width comes first: a display 480 pixels wide and 800 high in the current orientation
		// gives "480*800".
		Cache.RESOLUTION = this.getEqumentWidth() + "*"
				+ this.getEqumentHeight();
		
	}
	
	
	/**
	 * 获取资源文件内容
	 * 
	 * @param fileName
	 * @return
	 */
	protected String getFromAssets(String fileName) {
		// Any failure to open or read the asset is printed and leaves this empty, so callers get
		// an empty result rather than an exception.
		String result = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);

			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);

			// Bytes are decoded with Constants.CHAR_SET, so assets read here must be stored in
			// that charset.
			result = EncodingUtils.getString(buffer, Constants.CHAR_SET);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取缓存文件内容
	 * 
	 * @param fileName
	 * @return
	 */
	public String loadCacheData(String fileName) {
		// openFileInput reads from this app's private files folder; a missing file throws
		// FileNotFoundException, which is logged under the NMA tag and leaves the empty result.
		String data = "";
		try {
			FileInputStream  in = this.openFileInput(fileName); //获得输入流
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);

			data = EncodingUtils.getString(buffer, Constants.CHAR_SET);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NMA", "读取数据缓存出错："+e.getMessage());
		}
		return data;
	}
	
	/**
	 * 初始化顶部标题栏
	 * 
	 * @param titleText
	 */
	protected void initTopBar(String titleText) {
		// Applies the same top bar background as onResume, then the skin's title colour if the
		// layout has a top_title view.
		if(findViewById(R.id.layout_top)!=null){
			findViewById(R.id.layout_top).setBackgroundResource(NmaSkinManager.bg_topbar);			
		}
		topTitle = (TextView) this.findViewById(R.id.top_title);
		if(topTitle!=null){
			topTitle.setText(titleText);
			topTitle.setTextColor(NmaSkinManager.bg_color_title);
		}
		// Unlike the title, the back button is not null-checked, so any layout passed through this
		// method needs a top_btn_back view; tapping it finishes this activity.
		btnBack = (Button) this.findViewById(R.id.top_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.this.finish();
			}
		});
	}

	/**
	 * 显示提示框
	 */
	protected void showAlertDialog(String msg, String positiveName, String title) {
		// One-button form: the button only dismisses the dialog and the activity stays open.
		final AlertDialog alert = new AlertDialog.Builder(BaseActivity.this)
				.create();
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setButton(positiveName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				alert.dismiss(); // 关闭alert对话框架
			}
		});
		alert.show();
	}
	
	/**
	 * 显示提示框
	 */
	protected void showAlertDialog(String msg, String okValue, String quitValue, String title) {
		// Two-button form: the okValue button finishes this activity, while the quitValue button
		// only dismisses the dialog.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(msg);

		alert.setButton(okValue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				BaseActivity.this.finish();
			}
		});
		alert.setButton2(quitValue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				alert.dismiss(); // 关闭alert对话框架
			}
		});
		alert.show();
	}

	/**
	 * 文字显示提示
	 */
	protected void showToast(String msg, int time) {
		// Uses the application context, so the toast does not hold this activity; time is a Toast
		// duration such as LENGTH_SHORT or LENGTH_LONG.
		Toast t = Toast.makeText(this.getApplicationContext(), msg, time);
		t.show();
	}

	/**
	 * Metrics are read fresh on each call and follow the current orientation, so width and height
	 * swap when the screen rotates.
	 */
	protected int getEqumentWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	protected int getEqumentHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * 存储基础参数，包括用户登录信息
	 * 
	 * @param map
	 */
	protected void savaInitParams(Map map) {
		// Null or empty maps write nothing. Each entry is stored with toString on key and value,
		// so both must be non-null; keys already saved but absent from the map are kept, and a
		// repeated key is overwritten.
		if (map == null || map.isEmpty()) {
			return;
		}

		// Mode 0 is Context.MODE_PRIVATE; all three settings methods use the same "NMA_SETTING"
		// file, so they see each other's data.
		SharedPreferences settings = getSharedPreferences(
				"NMA_SETTING", 0);
		SharedPreferences.Editor edit = settings.edit();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			edit.putString(e.getKey().toString(), e.getValue().toString());
		}
		// commit writes synchronously on the calling thread before returning.
		edit.commit();
	}

	/**
	 * 清除指定的基础参数
	 * 
	 * @param key
	 */
	protected void removeInitParams(String key) {
		// Null or empty keys are ignored; a key that is not stored is removed without error.
		if (key == null || "".equals(key)) {
			return;
		}

		SharedPreferences settings = getSharedPreferences(
				"NMA_SETTING", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove(key);
		edit.commit();
	}

	/**
	 * 获取基础参数，包括用户登录信息
	 * 
	 * @return
	 */
	protected Map getInitParams() {
		SharedPreferences settings = getSharedPreferences(
				"NMA_SETTING", 0);
		// Returns every stored entry; values written by savaInitParams come back as strings.
		return settings.getAll();
	}

	/**
	 * 获取sid
	 * 
	 * @return
	 */
	protected String getSid() {
		return Cache.SID;
	}

	/**
	 * 获取 oaurl
	 * 
	 * @return
	 */
	protected String getOaUrl() {
		return Cache.OA_URL;
	}

	/**
	 * 获取 img url
	 * 
	 * @return
	 */
	protected String getImgUrl() {
		return Cache.IMG_URL;
	}
	/**
	 * 获取当前软件版本
	 * @return
	 */
	protected String getVersion() {
		// Looks up the fixed package name rather than getPackageName(); if no package is installed
		// under that name, the "1.0.0" fallback is returned.
		String versionName = "1.0.0";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo("com.bribetor.ydjw.activity",0);	
			versionName = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 直接拨打400服务电话调用
	 */
	private void to400Service() {
		try {
			Uri uri = Uri.parse("tel:"
					+ getResources().getString(R.string.tel_service).replace(
							"-", ""));
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
		} catch (Exception e) {
			// not support
		}
	}

	/**
	 * 清除用户缓存信息
	 */
	protected void clearUserCache() {

		// Steps run in order inside one try, so a failure in any step skips the ones after it,
		// including stopping the two services.
		try {
			Cache.conUnitSel.clear();
			Cache.conPersonSel.clear();
			CalendarHelper.clear();			
			
			CompleteQuit.getInstance().exitAll(false);
	
			stopService(new Intent(this, NmaService.class));
			stopService(new Intent(this, ContactService.class));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 退出确认提示
	 */
	protected void exit() {
		// Only the confirm button reaches quit(true); the cancel button has no listener and just
		// closes the dialog.
		new AlertDialog.Builder(this).setTitle("提示").setIcon(
				android.R.drawable.ic_menu_revert).setMessage("您确定要退出吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						quit(true);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 退出
	 */
	protected void quit(boolean logff) {
		try {
			// With logff true, NmaService is started with the current sid, session id and isExist
			// set to true before the activities are closed.
			if (logff) {
				Intent service = new Intent(this, NmaService.class);
				service.putExtra("sid", Cache.SID);
				service.putExtra("sessionId", Cache.SESSION_ID);
				service.putExtra("isExist", true);
				startService(service);
			}
			
			// Build.VERSION.SDK is the API level as a string, so "8" parses to 8 and takes the
			// first branch; at 7 or below the code also calls restartPackage on this package and
			// finishes this activity.
			if(Integer.parseInt(Build.VERSION.SDK)>7){
				CompleteQuit.getInstance().exitAll(true);
			}else{
				CompleteQuit.getInstance().exitAll(true);
				ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(this.getPackageName());
				this.finish();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加一行的显示信息
	 * 
	 * @param layout
	 * @param context
	 * @param label
	 * @param content
	 * @param contentType
	 */
	protected void setRowView(LinearLayout layout, Context context,
			String label, String content, String contentType) {

		/** 标题显示格式 */
		if ("0".equals(contentType)) {
			// For contentType "0", label and content share one TextView. The label part ends where
			// content begins: label "Title" and content "Body" give " Title\n Body", 12
			// characters, so 0 to 8 is bold, black and 26 pixels, and 8 to 12 is gray and 21
			// pixels. content must be non-null since its length sets that boundary.
			String str = " " + label + "\n " + content;
			TextView labelText = new TextView(context);
			
			SpannableString lablesp = new SpannableString(str); 
			lablesp.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length()-content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
			lablesp.setSpan(new AbsoluteSizeSpan(26), 0, str.length()-content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
			lablesp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, str.length()-content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
			lablesp.setSpan(new AbsoluteSizeSpan(21), str.length()-content.length(), str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			lablesp.setSpan(new ForegroundColorSpan(Color.GRAY), str.length()-content.length(), str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);   

			labelText.setText(lablesp);  

			labelText.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
			
			layout.addView(labelText);
			// 添加分割线
			ImageView view=new ImageView(context);
			view.setBackgroundResource(R.drawable.bg_seperate);
			view.setMinimumWidth(LayoutParams.FILL_PARENT);
			view.setMaxHeight(1);
			layout.addView(view);
		} else {
			
			// Any other contentType, null included, shows the label with a colon above a WebView
			// that renders content as HTML.
			TextView labelTV = new TextView(context);
			labelTV.setText(label + ":");
			labelTV.setLayoutParams(LP_FW);
			labelTV.setGravity(android.view.Gravity.LEFT);
			labelTV.setMinWidth(120);
			labelTV.setTextColor(Color.BLACK);
			labelTV.setBackgroundColor(context.getResources().getColor(R.color.danlvse));
			labelTV.setTextSize(20);
			layout.addView(labelTV);
			
			WebView webViewWv = new WebView(context);
			String oaUrl = getOaUrl();
			String imgUrl = getImgUrl();
			// replaceAll treats imgUrl as a regular expression and prefixes every match with the
			// OA URL: with imgUrl "/img/" and OA URL "X", "/img/a.png" becomes "X/img/a.png".
			// content and imgUrl must be non-null.
			String s = content.replaceAll(imgUrl, oaUrl+imgUrl).trim();
			webViewWv.setVerticalScrollBarEnabled(false);
			webViewWv.setLayoutParams(LP_WF);
			try{
				// The base URL is null, so relative paths in the HTML have no host to resolve
				// against; the prefixing above supplies one for image paths.
				webViewWv.loadDataWithBaseURL(null, s, "text/html","utf-8",null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			layout.addView(webViewWv);
					
		}
	}

	/**
	 * 设置文件显示行
	 * 
	 * @param layout
	 * @param context
	 * @param fileInfoList
	 * @param type  下载类型
	 */
	protected void setFileRowView(LinearLayout layout, Context context,
			List<FileInfo> fileInfoList,final int type) {
		
		// A null list adds nothing; each FileInfo becomes one inflated row with a name, size and
		// type icon.
		if (fileInfoList != null) {
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) LP_FW);
			lp.setMargins(2, 2, 2, 2);

			LayoutInflater mInflater = LayoutInflater.from(context);			
			
			for (Iterator<FileInfo> it = fileInfoList.iterator(); it.hasNext();) {
				FileInfo fileInfo = it.next();
				final String fileName = fileInfo.getFileName();
				final String fileSize=fileInfo.getFileSize();
				final String fileId = fileInfo.getFileId();
				
				String displayName = fileName + " <font color='green'>(" + fileSize + ")</span>";
				
				View view = mInflater.inflate(R.layout.list_item_file_view, null);
				TextView fileNameTv = (TextView) view.findViewById(R.id.tv_title);
				ImageView fileIconIv = (ImageView)view.findViewById(R.id.iv_icon);
				fileNameTv.setSingleLine(false);
				fileNameTv.setText(Html.fromHtml(displayName));
				// Takes the text from the last '.' onward, lowercased, so "Report.PDF" gives
				// ".pdf"; a file name with no '.' gives an empty extension.
				String ext=fileName.lastIndexOf(".")>=0?fileName.substring(fileName.lastIndexOf("."), fileName.length()).toLowerCase():"";
				int resid= AndroidHelper.getTypePic(ext);
				fileIconIv.setBackgroundResource(resid);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// The check is an exact string compare, so only a size of "0.00K" shows
						// the damaged-file toast; "0K" or "0.0K" still open the dialog.
						if(fileSize.equals("0.00K")){
							Toast.makeText(BaseActivity.this, "该文件已损坏，不能打开！", Toast.LENGTH_LONG).show();
						}else{
							Intent detailsIntent = new Intent(BaseActivity.this,FileDownloadActivity.class);
							detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							// Both buttons start FileDownloadActivity with the same fileId,
							// fileName and downloadType; "打开" sets isOpen true and "下载" sets it
							// false.
							builder.setTitle("提示").setIcon(R.drawable.icon_attachment).setMessage("请选择文件操作类型：").setPositiveButton("打开",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
													Intent intent = new Intent(BaseActivity.this,FileDownloadActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.putExtra("fileId", fileId);
													intent.putExtra("fileName", fileName);
													intent.putExtra("isOpen", true);
													intent.putExtra("downloadType", type);
													startActivity(intent);
												}
											}).setNegativeButton("下载",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
													Intent intent = new Intent(BaseActivity.this,FileDownloadActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.putExtra("fileId", fileId);
													intent.putExtra("fileName", fileName);
													intent.putExtra("isOpen", false);
													intent.putExtra("downloadType", type);
													startActivity(intent);
												}
											}).show();
						}
					}
				});
				
				// The container background is set inside the loop, so an empty list leaves it
				// unchanged.
				layout.setBackgroundResource(R.drawable.bg_file_list);
				layout.addView(view, LP_FW);
			}
		}
	}

	/**
	 * @return the pageNum
	 */
	public String getPageNum() {
		return pageNum;
	}

	/**
	 * @param pageNum
	 *            the pageNum to set
	 */
	public void setPageNum(String pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * @return the pageNextNum
	 */
	public String getPageNextNum() {
		return pageNextNum;
	}

	/**
	 * @param pageNextNum
	 *            the pageNextNum to set
	 */
	public void setPageNextNum(String pageNextNum) {
		this.pageNextNum = pageNextNum;
	}

	/**
	 * Grid cell size in pixels, 80 by 80 until initGrid picks a bucket.
	 */
	protected int width = 80;
	protected int height = 80;

	/**
	 * Buckets by current width: 240 to 319 gives 60, 320 to 479 gives 75, 480 to 539 gives 100,
	 * 540 to 719 gives 120, 720 and up gives 140; below 240 the current values stay. A 480 by 800
	 * screen held in landscape measures 800 wide and gets 140.
	 */
	public void initGrid() {
		if (getEqumentWidth() >= 240 && getEqumentWidth() < 320) {
			width = 60;
			height = 60;
		} else if (getEqumentWidth() >= 320 && getEqumentWidth() < 480) {
			width = 75;
			height = 75;
		} else if (getEqumentWidth() >= 480 && getEqumentWidth() < 540) {
			width = 100;
			height = 100;
		} else if (getEqumentWidth() >= 540 && getEqumentWidth() < 720) {
			width = 120;
			height = 120;
		} else if (getEqumentWidth() >= 720) {
			width = 140;
			height = 140;
		}
	}
	
	/**
     * 判断是否需要更新版本
     */
    protected boolean isUpdate(String newVer){
    	
    	// Any difference counts as an update, even an older server version: "1.0.9" against
    	// "1.0.10" gives true, equal strings give false. A null newVer throws inside the try,
    	// which is caught and leaves false.
    	boolean result = false;
    	try {   		
    		String current = getVersion();
    		if(!newVer.equals(current)){
    			result = true;
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
    /**
	 * 启动消息推送服务
	 */    
	protected void startPushService(Context context){
		ServiceManager serviceManager = new ServiceManager(context);
		serviceManager.setNotificationIcon(R.drawable.logo);
		
		// A push service already running (e.g. started at boot) is restarted, so it connects as
		// the user now logged in.
		if(AndroidHelper.isServiceRunning(this, "org.elderen.client.NotificationService")){
	    	serviceManager.stopService();
	    }
	    serviceManager.startService();
	}
	
	/**
	 * 后台运行通讯
	 */
	protected void startNmaService() {
		// 启动后台通讯service
		startService(new Intent(this, NmaService.class));
		startService(new Intent(this, ContactService.class));

		// The push service starts only when client.notify is exactly "true", case-sensitive; a
		// missing property skips it.
		String notify = Configuration
				.getPropertyByStr("client.notify");
		if (notify != null && notify.equals("true")) {
			startPushService(BaseActivity.this);
		}
	}	
	
	/**
	 * 获取显示文件大小格式的字符串
	 * @param size 以字节为单位的long数值
	 * @return xxB 或 xxKB 或 xxMB
	 */
	public String getShowFileSize(long size){
		
		// Integer division truncates: 1023 gives "1023B", 1536 gives "1KB", 2621440 gives "2MB".
		// Negative sizes fall into the byte branch.
		if(size<1024){
			return size+"B";
		}
		
		if(size<1024*1024){
			long kb = size/1024;
			return kb+"KB";
		}
		
		long mb = size/(1024*1024);
		
		return mb+"MB";
	}
	
	/**
	 * String.matches must match the whole string, so "123" passes "\\d+" but "a123" does not. The
	 * loop stops at the first pattern that matches; an empty array gives false.
	 */
	protected Boolean ifMeetRequire(String checkedStr,String[] regStr){
		Boolean res = false;
		
		for(String s : regStr){
			if(checkedStr.matches(s)){
				res = true;
				break;
			}
		}
		return res;
	}


	// 模拟资源回收机制调用的方法
	protected void unbindDrawables(View view) {
	    // Clears each background's callback, recursing into children before removeAllViews;
	    // reversing that order would leave getChildCount at zero and skip the children.
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }

	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }

	}
	
	protected void refreshUnread(String biz,int step){
		// Each counter moves by step but never drops below 0: a count of 2 with step -5 becomes 0.
		// An unknown biz changes no counter, yet the broadcast below is still sent; a null biz
		// throws.
		if(biz.equals("menu_personal_schedule")){
			Cache.calendarCount = (Cache.calendarCount+step)>=0?(Cache.calendarCount+step):0;
		}else if(biz.equals("menu_office_mail")){
			Cache.mailCount = (Cache.mailCount+step)>=0?(Cache.mailCount+step):0;
		}else if(biz.equals("menu_personal_infos")){
			Cache.infoCount = (Cache.infoCount+step)>=0?(Cache.infoCount+step):0;
		}
		
		sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_UNREAD"));
	}

	/**
	 * Deletes an attachment (by its file id) at the server off the main thread. The reply is left
	 * in resInfo; onPostExecute gets the exception that stopped the call, or null.
	 */
	protected class DeleteFileTask extends AsyncTask<String, Integer, Exception> {
		/**
		 * Only the first id is used. Calling execute with no ids throws
		 * ArrayIndexOutOfBoundsException inside the try, and it is returned like any other
		 * failure. On failure resInfo keeps its earlier value.
		 */
		protected Exception doInBackground(String... fileId) {
			try {
				resInfo = new FileClient().deleteFile(fileId[0], "1");
				return null;
			} catch (Exception e) {
				return e;
			}
		}
	}

}
