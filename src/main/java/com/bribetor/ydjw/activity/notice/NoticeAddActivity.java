/*
 * Lets a user compose and publish a notice. On creation a background task fetches the publish
 * types the user may use and fills a spinner with them. The user then picks a range, and for a
 * custom range picks recipients on the contact selection screen, whose picks arrive through the
 * shared static map Cache.conUnitSel. Attachments come back from the upload screen as FileInfo
 * rows plus an objectId. A second background task validates nothing further and submits the
 * collected fields. That map is reset when the screen is left through back() or after a successful
 * submit.
 */
package com.bribetor.ydjw.activity.notice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.NoticeClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.FileInfo;
import com.bribetor.ydjw.domain.NoticePublicType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 通知公告增加
 * 
 */
public class NoticeAddActivity extends BaseActivity {

	private EditText publishTypeEditText;
	private Spinner publishTypeSpinner;

	private ProgressDialog submitProgressDialog;
	private NoticeClient client;
	private ResponseObject subMitInfo;
	private ResponseObject initParamInfo;

	/**
	 * Backs the publish type spinner; index 0 is always a placeholder entry and the permitted
	 * types follow it.
	 */
	private NoticePublicType[] type;
	/**
	 * Type id passed in by the caller; the load task preselects the first spinner entry whose id
	 * equals it.
	 */
	private String noticeType;
	private String titleName;
	private ArrayAdapter<NoticePublicType> adapter;
	/**
	 * Spinner labels; their order matters because the load task selects index 2 to mean the custom
	 * range.
	 */
	private final String[] range_type = new String[]{"本单位","本部门","自定义"};
	private LinearLayout fileView;// 附件所在区域
	private LinearLayout filesLayout;// 附件列表
	private ImageView fileIconImageView;// 附件小图标
	private TextView fileNameTv;// 显示附件名
	private ImageView fileDeleteBtn;// 附件的删除按钮
	/**
	 * Attachments added on this screen; when it empties, objectId is cleared and the attachment
	 * list hidden.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();// 附件信息集合
	private ImageButton noticeRangeBtn;
	/** 文件添加标识 **/
	private int REQUEST_CODE_FILE = 111;
	/** 人员选择标识 **/
	private int REQUEST_CODE_USER = 0;
	private Button backButton;
	private RelativeLayout defineView;// 自定义
	
	/**
	 * Range code sent on submit: the department label maps to "1", the unit label to "2" and the
	 * custom label to "3".
	 */
	private String noticeRange = "1";// 通知范围
	private EditText defineText;
	private EditText title;
	private EditText content;
	private Button btnOk;// 提交按钮
	/**
	 * Set from each upload result, handed back to the upload screen on the next upload and sent
	 * with the notice.
	 */
	private String objectId = "";// 文件信息objectId
	/**
	 * Recipient names and ids, each comma-joined in the same order, filled from Cache.conUnitSel.
	 */
	private String names = "";
	private String userId = "";
	/**
	 * Counter used as the tag of every attachment row and separator; it rises by one per view
	 * added and falls by one per view removed.
	 */
	private int pos = 0;
	private String noticeTitle;
	private String noticeContent;
	private EditText noticeRangeView;
	private String publishTypeId;
	private Spinner rangeSpinner;
	private ImageButton publishTypeImageButton;
	private ImageButton defineBtn;
	private ScrollView scrollView;

	/**
	 * initView must run before the load task starts, because that task's result handler fills the
	 * spinners and fields that initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_add);
		activity = this;
		noticeType = getIntent().getStringExtra("NOTICETYPE");
		titleName = getIntent().getStringExtra("TITLENAME");
		initView();
		client = new NoticeClient();
		new InitParasAsy().execute("");
	}
	
	/**
	 * Both add-attachment views trigger a long click on filesLayout. That layout is registered for
	 * a context menu, so the long click opens the menu built in onCreateContextMenu.
	 */
	public void forClick(View v){
		switch (v.getId()) {
		case R.id.notice_add_img:
		case R.id.notice_add_txt:
			filesLayout.performLongClick();// 弹出附件操作菜单
			break;
		default:
			break;
		}
	}

	/**
	 * 通知公告信息与视图绑定
	 */
	private void initView() {
		try {
			this.initTopBar("通知公告");
			backButton = (Button) findViewById(R.id.top_btn_back);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// back() returns false only when there is nothing to lose; otherwise it has
					// already shown a confirm dialog.
					if(!back()){
						//返回
						finish();
					}
				}
			});
			// 发布类型
			publishTypeEditText = (EditText) findViewById(R.id.notice_publish_type_ed);
			publishTypeSpinner = (Spinner) findViewById(R.id.notice_publish_type);
			publishTypeEditText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The text field only displays the choice; tapping it opens the spinner's
					// dropdown.
					publishTypeSpinner.performClick();
				}
			});
			publishTypeImageButton = (ImageButton) findViewById(R.id.notice_publish_type_btn);
			publishTypeImageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					publishTypeSpinner.performClick();
				}
			});
			publishTypeSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							try {
								NoticePublicType npt = (NoticePublicType) publishTypeSpinner
										.getSelectedItem();
								// Submission is refused while publishTypeId is null or empty, so
								// picking an entry with an empty id blocks submitting.
								publishTypeId = npt.getId();
								// The attachment area is shown only for types whose upload flag is
								// "1". At submit a hidden area also clears objectId.
								if (npt.getPowerUpload().equals("1")) {
									/** 显示文件 **/
									fileView.setVisibility(View.VISIBLE);
								} else {
									fileView.setVisibility(View.GONE);
								}
								publishTypeEditText
										.setText(npt
												.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// 公告标题
			title = (EditText) findViewById(R.id.meeting_apply_proposer);
			defineView = (RelativeLayout) findViewById(R.id.notice_range_defin_view);
			defineText = (EditText) findViewById(R.id.notice_range_defin_text);
			// Opens contact selection with REQUEST_CODE_USER; the picks are read back in case 0 of
			// onActivityResult.
			defineText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					intent = new Intent(activity, ConUnitSelActivity.class);
					activity.startActivityForResult(intent, REQUEST_CODE_USER);
				}
			});
			// 公告内容
			content = (EditText) findViewById(R.id.meeting_apply_contains);
			fileView = ( LinearLayout)findViewById(R.id.file_view);
			noticeRangeView = (EditText) findViewById(R.id.notice_range_view);
			noticeRangeView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rangeSpinner.performClick();
				}
			});
			rangeSpinner = (Spinner) findViewById(R.id.notice_range_spinner);
			noticeRangeBtn = (ImageButton) findViewById(R.id.notice_range_btn);
			noticeRangeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rangeSpinner.performClick();
				}
			});
			//通知范围适配器
			ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, range_type){
			};
			rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			rangeSpinner.setAdapter(rangeAdapter);
			rangeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Matches on the label text rather than the position, so the range code
					// follows the labels whatever their order.
					String rangType = (String) parent.getItemAtPosition(position);
					if (rangType.equals("本部门")) {
						defineView.setVisibility(View.GONE);
						noticeRange = "1";
						noticeRangeView.setText("本部门");
					} else if (rangType.equals("本单位")) {
						defineView.setVisibility(View.GONE);
						noticeRange = "2";
						noticeRangeView.setText("本单位");
					} else {
						defineView.setVisibility(View.VISIBLE);
						noticeRange = "3";
						noticeRangeView.setText("自定义");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Falls back to the department range, code "1".
					noticeRange = "1";
					noticeRangeView.setText("本部门");
				}
			});
			filesLayout = (LinearLayout) findViewById(R.id.file_contains);
			// Needed so that the long click fired from forClick shows the attachment menu.
			registerForContextMenu(filesLayout);
			defineBtn = (ImageButton) findViewById(R.id.notice_range_defin_btn);
			defineBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					intent = new Intent(activity, ConUnitSelActivity.class);
					activity.startActivityForResult(intent, REQUEST_CODE_USER);
				}
			});
			btnOk = (Button) findViewById(R.id.notice_submit);
			btnOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Checks run in order and only the first failure is reported. Title "a<b"
					// passes the empty check, then fails the '<' check, and selection 1..2
					// highlights the '<'.
					noticeTitle = title.getText().toString();
					noticeContent = content.getText().toString();
					if(noticeTitle.equals("")){
						content.requestFocus();
						title.requestFocus();
						title.setError("公告标题不能为空");
					}else if(publishTypeId == null || publishTypeId.equals("")){
						publishTypeEditText.requestFocus();
						showToast("请选择发布类型", 2000);
					}else if(noticeTitle.indexOf("<") >= 0){
						content.requestFocus();
						title.requestFocus();
						title.setSelection(noticeTitle.indexOf("<"), noticeTitle.indexOf("<")+1);
						title.setError("请不要输入特殊字符");
					}else if(noticeRange.equals("3") && userId.equals("")){//自定义范围不为空
						defineText.requestFocus();
						showToast("自定义范围不能为空", 2000);
					}else if (noticeContent.equals("")) {// 通知内容不为空
						title.requestFocus();
						content.requestFocus();
						content.setError("公告内容不能为空");
					}else if(noticeContent.indexOf(">") >= 0){
						title.requestFocus();
						content.requestFocus();
						content.setSelection(noticeContent.indexOf(">"), noticeContent.indexOf(">")+1);
						content.setError("请不要输入特殊字符");
					}else{
						// A type without upload rights must not carry an earlier objectId.
						if(fileView.getVisibility() == View.GONE){
							objectId = "";
						}
						new SumbitAsy().execute("");
					}
				}

			});
			scrollView = (ScrollView) findViewById(R.id.notice_add_scroll_view);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 根据上面发送过去的请求吗来区别
		super.onActivityResult(requestCode, resultCode, data);
		// The literal cases 0 and 111 match the values of REQUEST_CODE_USER and REQUEST_CODE_FILE.
		switch (requestCode) {
		/** 选择人员 **/
		case 0:
			if (resultCode == RESULT_OK) {// 人员选择成功的标识
				if (!Cache.conUnitSel.isEmpty()) {
					// Picked contacts are joined by id and by name, and the trailing comma is cut
					// off. With keys u1 and u2 named A and B this gives userId "u1,u2" and names
					// "A,B". The non-empty check keeps the substring calls from going below zero.
					StringBuffer ids = new StringBuffer();
					StringBuffer users = new StringBuffer();
					for (Entry<String, Contact> c : Cache.conUnitSel.entrySet()) {
						ids.append(c.getKey()).append(",");
						users.append(c.getValue().getUserName()).append(",");
					}
					userId = ids.toString();
					names = users.toString();
					names = names.substring(0, names.length() - 1);
					userId = userId.substring(0, userId.length() - 1);
					defineText.setText(names);
				} else {
					names = "";
					defineText.setText("");
					userId = "";
				}
			}
			break;
		case 111:/** 添加文件 **/
			if (resultCode == RESULT_OK) {// 文件获得成功添加的标识
				// Each successful upload overwrites objectId with the returned value, appends the
				// file and renders its row.
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data
						.getSerializableExtra("fileInfo");
				fileList.add(file);
				loadAttach(file);
			}
			break;
		}
	}
	
	/** 长点击弹出具体操作 **/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are forwarded to the upload screen as operType; item 4 only closes the
		// menu.
		menu.add(ContextMenu.NONE, 1, 1, "手机拍照");
		menu.add(ContextMenu.NONE, 2, 1, "本机相册");
		menu.add(ContextMenu.NONE, 3, 2, "选择本地文件");
		menu.add(ContextMenu.NONE, 4, 3, "取消");
	}
	
	/** 跳转到相应操作 **/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 添加并显示附件
		case 1:
		case 2:
		case 3:
			intent = new Intent(activity, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			// The current objectId is passed along so the upload screen receives what earlier
			// uploads returned.
			intent.putExtra("objectId", objectId);
			intent.putExtra("uploadType", 1);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/** 加载相应附件 **/
	private void loadAttach(FileInfo file) {
		try {
			// 加载并显示文件
			if (filesLayout.getChildCount() > 0) {
				View view2 = new View(this);
				view2.setBackgroundColor(getResources().getColor(
						R.color.listviewseperate));
				LP_FW_1_H.setMargins(0, 10, 0, 10);
				view2.setTag(pos++ + "");
				filesLayout.addView(view2, LP_FW_1_H);// 分割符
			}
			LinearLayout view = (LinearLayout) LayoutInflater.from(activity)
					.inflate(R.layout.list_item_file_edit, null);
			fileIconImageView = (ImageView) view.findViewById(R.id.iv_icon);
			fileIconImageView.setBackgroundResource(AndroidHelper
					.getTypePic(file.getFileType()));
			fileNameTv = (TextView) view.findViewById(R.id.tv_title);
			fileDeleteBtn = (ImageView) view.findViewById(R.id.iv_delete);
			// The name is followed by the size in green, rendered through Html.fromHtml.
			String displayName = file.getFileName()
					+ " <font color='green'>(" + file.getFileSize() + ")</span>";
			fileNameTv.setText(Html.fromHtml(displayName));
			// The tag carries the FileInfo so confirmDelete knows which file to delete.
			fileDeleteBtn.setTag(file);
			fileDeleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(v);
				}
			});
			view.setTag(pos++ + "");
			filesLayout.addView(view, LP_FW);
			filesLayout.setVisibility(View.VISIBLE);
			int[] location = new int[2];
			// Scrolls so that the newly added row is brought into view.
			view.getLocationOnScreen(location);
			scrollView.scrollTo(location[0], location[1]);
		} catch (Exception e1) {
		}
	}
	
	/** 确认附件的删除操作 **/
	private void confirmDelete(final View v) {
		// The attachment row is removed only after the delete task reports success (getSuccess()
		// equal to 0) for the file id. If resInfo is null, the getMsg call throws, and the catch
		// shows the failure toast.
		final FileInfo file = (FileInfo) v.getTag();
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setIcon(R.drawable.icon_attachment)
				.setMessage(
						"您确定要删除该文件(" + file.getFileName().toString()
								+ ")吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new DeleteFileTask() {
									protected void onPostExecute(Exception error) {
										try {
											if (error != null) {
												throw error;
											}
											if (resInfo != null
													&& resInfo.getSuccess() == 0) {
												removeAttach(file, v);
												showToast("删除附件成功!", Toast.LENGTH_SHORT);
											} else {
												showToast(resInfo.getMsg(), Toast.LENGTH_SHORT);
											}
										} catch (Exception e) {
											e.printStackTrace();
											showToast("删除附件失败!" + e.getMessage(), Toast.LENGTH_SHORT);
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
	
	/** 移除附件 **/
	private void removeAttach(FileInfo file, View view) {
		try {
			// Removes one separator together with the row when other children exist. For a row at
			// index p > 0 that is the separator just before it.
			if (filesLayout.getChildCount() > 1) {
				View ll = (View) view.getParent();

				// p is the row's own child index; the separator added before it sits one index
				// lower, so p - 1 removes that separator. For the first row (p 0) the separator
				// after it, at index 1, is removed instead.
				int p = filesLayout.indexOfChild(ll);
				filesLayout.removeView(filesLayout.getChildAt(p > 0 ? p - 1
						: 1));
				pos--;
			}
			// The file is dropped from fileList, and an empty list clears objectId and hides the
			// attachment area.
			if (fileList != null && fileList.size() > 0) {
				fileList.remove(file);
			}
			if (fileList != null && fileList.size() == 0) {
				objectId = "";
				filesLayout.setVisibility(View.GONE);
			}
			// The delete button's parent is the row itself, so removing it takes the whole
			// attachment entry away.
			filesLayout.removeView((View) view.getParent());
			pos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 按下后退键，弹出提示离开本界面 **/
	private Boolean back() {
		// A screen with blank title and content, and either a non-custom range or no recipients,
		// is left at once. The shared picks are reset and false is returned so the caller
		// finishes. With range "3" and userId "u1" the dialog shows even when title and content
		// are empty.
		Boolean b = true;
		if(title.getText().toString().trim().equals("") && content.getText().toString().trim().equals("") 
				&& (!noticeRange.equals("3") || (noticeRange.equals("3") && userId.equals("")))
		){
			Cache.conUnitSel = new HashMap<String, Contact>();
			b = false;
		}else{
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("提示");
			alert.setIcon(android.R.drawable.ic_menu_revert);
			alert.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?");
			// Leaving after confirmation resets the shared recipient picks, so a later visit
			// starts empty.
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
		}
		return b;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back() shows the confirm dialog for a first key press; the screen closes here only when
		// no dialog is needed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {// 不是长按键
				if (!back()) {
					finish();
				}
			}
			// The back key is always consumed, including repeats, so the system never closes the
			// screen on its own.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 异步获取发布类型
	 * 
	 */
	private class InitParasAsy extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// progressDialog is an inherited field; the finally block in onPostExecute dismisses
			// it on every path.
			progressDialog = ProgressDialog.show(NoticeAddActivity.this, "",
					"正在获取公告类型,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// An exception here becomes false, which the result handler reports as an error
				// and closes the screen.
				initParamInfo = client.getNoticeType();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				super.onPostExecute(result);
				if (result) {
					if (initParamInfo != null
							&& initParamInfo.getSuccess() == 0) {
						// TALK_LIST holds top-level types, and TALK_SUB maps each top-level type
						// id to its subtypes. The tmp array is sized to all top-level entries plus
						// all subtypes, an upper bound, since only entries with NEED_SEND_INFO
						// equal to "1" are stored.
						List<Map<String, String>> ls = initParamInfo
								.getList("TALK_LIST");
						Map<String, List<Map<String, String>>> map = (Map<String, List<Map<String, String>>>) initParamInfo
								.getData().get("TALK_SUB");
						if (ls != null && ls.size() > 0) {
							int k = 0;
							int num = 0;
							for (Map.Entry<String, List<Map<String, String>>> entry : map
									.entrySet()) {
								List<Map<String, String>> ll = entry
										.getValue();
								if (ll != null && ll.size() > 0) {
									num += ll.size();
								}
							}
							NoticePublicType[] tmp = new NoticePublicType[ls
									.size() + num];
							int count = 0;
							// Each permitted parent is stored first, followed by its permitted
							// subtypes. A parent's subtypes are scanned even when the parent
							// itself is not permitted.
							for (int i = 0; i < ls.size(); i++) {
								String type_id = "";
								String type_name = "";
								String type_power = "";
								String power = ls.get(i).get("NEED_SEND_INFO");
								if (power.equals("1")) {
									type_id = ls.get(i).get("TALK_TYPE_ID");
									type_name = ls.get(i).get("TALK_TYPE_NAME");
									type_power = ls.get(i).get("NEED_ATTACH");
									tmp[k++] = new NoticePublicType(type_id,
											type_name, type_power);
								}
								Iterator<Map<String, String>> it = map.get(
										ls.get(i).get("TALK_TYPE_ID")).iterator();
								while (it.hasNext()) {
									Map<String, String> m = it.next();
									type_id = "";
									type_name = "";
									type_power = "";
									power = m.get("NEED_SEND_INFO");
									if (power.equals("1")) {
										type_id = m.get("TALK_TYPE_ID");
										type_name = m.get("TALK_TYPE_NAME");
										type_power = m.get("NEED_ATTACH");
										tmp[k++] = new NoticePublicType(type_id,
												type_name, type_power);
									}
								}
							}
							// k counts the stored entries, filled from index 0 without gaps. Take
							// parent A allowed with subtypes A1 allowed and A2 not, plus parent B
							// not allowed with subtype B1 allowed. Then tmp has length 5 and holds
							// A, A1, B1, and type becomes placeholder, A, A1, B1.
							if (k > 0) {
								Boolean bIfHasPower = false;
								int tmpPos = 0;
								for (NoticePublicType type : tmp) {
									if (type != null) {
										count++;
									}
								}
								type = new NoticePublicType[(count + 1)];
								NoticePublicType npt = new NoticePublicType("",
										"请选择发布类型", "");
								type[0] = npt;
								for (int i = 0; i < count; i++) {
									type[i + 1] = tmp[i];
									// Only the first id match sets the preselection; tmpPos stays
									// 0, the placeholder, when nothing matches.
									if (noticeType != null && !bIfHasPower) {
										if (type[i + 1].getId().equals(
												noticeType)) {
											bIfHasPower = true;
											publishTypeId = type[i + 1].getId();
											tmpPos = i + 1;
										}
									}
								}
								adapter = new ArrayAdapter<NoticePublicType>(
										NoticeAddActivity.this,
										android.R.layout.simple_spinner_item,
										type);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								publishTypeSpinner.setAdapter(adapter);
								/** 当自定义选择通知范围后来到此页面时自定义范围文本框显示已选人员 **/
								if (!Cache.conUnitSel.isEmpty()) {
									userId = "";
									names = "";
									Iterator<String> iterator = Cache.conUnitSel
											.keySet().iterator();
									while (iterator.hasNext()) {
										String id = iterator.next();
										String name = Cache.conUnitSel.get(id)
												.getUserName();
										userId = userId + id + ",";
										names = names + name + ",";
									}
									defineText.setText(names);// 显示人员
									defineView.setVisibility(View.VISIBLE);
									noticeRange = "3";
									noticeRangeView.setText("自定义");
									rangeSpinner.setSelection(2);
								}
								/** 请选择类型 **/
								if (Cache.conUnitSel.isEmpty()) {
									if (titleName != null && !bIfHasPower) {
										publishTypeSpinner.setSelection(0,
												true);
										showToast("您没有发布“" + titleName
												+ "”的权限，请您选择其他发布类型!", 2000);
										return;
									}
									publishTypeSpinner.setSelection(tmpPos,
											true);
								}
							} else {
								// No permitted type at all closes the screen.
								showToast("您没有公告发布权限!", 2000);
								finish();
							}
							// When TALK_LIST is null or empty no branch runs, so the screen stays
							// open with an empty type spinner.
							return;
						}
					} else {
						// Reached when the response is null or its success code is not 0.
						showToast("获取公告类型出错!", Toast.LENGTH_LONG);
						finish();
					}
				} else {
					showToast("获取公告类型出错", Toast.LENGTH_LONG);
					finish();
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
	 * 异步发布消息
	 * 
	 */
	private class SumbitAsy extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			submitProgressDialog = ProgressDialog.show(activity, "",
					"正在提交公告，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				/** 发布公告 ***/
				subMitInfo = client.noticeAdd("", noticeTitle,
						publishTypeId, noticeRange, userId, names,
						noticeContent, objectId);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (subMitInfo != null && subMitInfo.getSuccess() == 0) {
						showToast("发布公告成功!", Toast.LENGTH_LONG);
						/** 关闭公告列表页面 **/
						if (NoticeListActivity.Notice_List_Activity != null) {
							NoticeListActivity.Notice_List_Activity
									.finish();
							NoticeListActivity.Notice_List_Activity = null;
						}
						/** 当自定义选择通知范围后来到此页面时自定义范围文本框显示已选人员,在这里清除内存数据 **/
						if (!Cache.conUnitSel.isEmpty()) {
							Cache.conUnitSel = new HashMap<String, Contact>();
						}
						activity.finish();
						return;
					} else {
						// A response that is not null but has a non-zero success code shows the
						// server's message and leaves the form open for another try.
						showToast(subMitInfo.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("发布公告出错!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				submitProgressDialog.dismiss();
			}
		}
	}
}
