/*
 * Lets the user browse a server-side document tree in two groups, "docum_my" and "docum_union",
 * one folder at a time, in a ListView backed by dmliArrayList. Each folder fetch runs through
 * DocumentManagerAsync, which pushes the current id onto idOrder, fills dmliArrayList from the
 * client's DOCUMENT_LIST and stores a copy of the list per folder id in myMap or unitMap. Going
 * into or back out of a folder that is already cached copies from that map instead of calling the
 * server. idOrder is the navigation stack, with the shown folder on top, and path mirrors it as a
 * slash-separated label. Delete and move share a checkbox mode tracked by moveState; after either
 * one succeeds, initBeforeFirstRequest resets the group and the root is fetched again.
 */
package com.bribetor.ydjw.activity.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.NmaSkinManager;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.file.FileDownloadActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.adapter.DocumentManagerAdapter;
import com.bribetor.ydjw.client.DocumentManagerClient;
import com.bribetor.ydjw.client.FileClient;
import com.bribetor.ydjw.domain.DocumentManagerListInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DocumentManagerActivity extends BaseActivity {
	/**
	 * Folder id that the next DocumentManagerAsync fetch requests and pushes onto idOrder; "-1" is
	 * the root of a group.
	 */
	private String id = "-1";
	/**
	 * Group key sent to the client; "docum_my" selects myMap and shows the edit toolbar, any other
	 * value selects unitMap.
	 */
	private String group = "docum_my";
	private String title = "我的文档";
	/**
	 * Shown path label; entering a folder appends "name/" and pressReturn cuts the last segment
	 * off again.
	 */
	private String path = "/我的文档/";
	/**
	 * Non-empty while search results are shown; such results are neither cached nor pushed onto
	 * idOrder.
	 */
	private String searchTitle = "";
	private EditText newFolderEditText;	
	private String newFolderName;
	private DocumentManagerClient client = new DocumentManagerClient();
	private TextView pathTextView;
	private View searchView;
	private Button searchButton;
	private EditText searchEditText;	
	private ImageView cleanSearchImageView;
	private ImageView startSearchImageView;
	private ImageButton startSearchImageButton;
	/**
	 * The adapter wraps this same instance, so the code clears and refills it rather than
	 * replacing it, then calls notifyDataSetChanged.
	 */
	private ArrayList<DocumentManagerListInfo> dmliArrayList = new ArrayList<DocumentManagerListInfo>();
	/**
	 * Per-folder cache keyed by folder id; the values are separate lists, but they hold the same
	 * item objects as dmliArrayList, so check and show flags set on shown items also change the
	 * cached ones.
	 */
	private Map<String, ArrayList<DocumentManagerListInfo>> myMap = new HashMap<String, ArrayList<DocumentManagerListInfo>>();
	private Map<String, ArrayList<DocumentManagerListInfo>> unitMap = new HashMap<String, ArrayList<DocumentManagerListInfo>>();
	private Button unitButton;
	private Button myButton;
	private DocumentManagerAdapter adapter;
	private ListView listView;
	private String msg;
	private RelativeLayout rightRL;
	private LinearLayout rightLL;
	private LinearLayout newLL;
	private LinearLayout uploadLL;
	private LinearLayout moveLL;
	private LinearLayout deleteLL;
	private LinearLayout allLL;
	private LinearLayout reverseLL;
	private LinearLayout submitLL;
	private LinearLayout cancleLL;
	/**
	 * Request code for the option screen opened when a file row is tapped; its result starts the
	 * download or open screen.
	 */
	private final int REQUEST_DOCUMENT_OPTION = 13579;
	private LinearLayout optionLL;
	/**
	 * Remembers the tapped file between starting the option screen and handling its result; it is
	 * cleared once the download screen returns.
	 */
	private String downloadOrOpenId;
	private String downloadOrOpenName;
	private String downloadOrOpenType;
	private ImageView moveToImageView;
	private TextView moveToTextView;
	/**
	 * Navigation stack of folder ids; after the first browse fetch its bottom is the root "-1",
	 * and a size of 1 means the root is shown.
	 */
	private Stack<String> idOrder = new Stack<String>();
	private LinearLayout moveLLBottom;
	private LinearLayout moveLL2;
	private LinearLayout moveCancleLL;
	private View bottomView;
	private FileClient fileClient = new FileClient();
	//0--未点击删除或移动按钮
	//1--点击了移动按钮以后
	//2--移动到第二步
	private String moveState = "0";
	//选中的待移动项，格式为 id,type;
	private String moveParam = "";
	/**
	 * Folder on top of idOrder when move mode began; step two compares it with the chosen target.
	 */
	private String moveSourceId = "";
	/**
	 * Folder browsed when the second move confirm is pressed; moveAsync sends it as the
	 * destination.
	 */
	private String moveTargetId = "";
	private RelativeLayout topReturnRL;
	private final int REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN = 147258;
	private final int REQUEST_DOCUMENT_UPLOAD = 239342;
	/**
	 * Set when the items to move were picked from search results; they may come from any folder,
	 * so the same-folder check is skipped.
	 */
	private Boolean ifSearchMove = false;
	
	/**
	 * Upper limit on new folder name length, checked in the new-folder dialog.
	 */
	private static int FILE_NAME_LENGTH = 16;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_document_manager);
		init();
		
		// First fetch runs with id "-1" and group "docum_my", so it pushes the root onto idOrder.
		new DocumentManagerAsync().execute("");
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Same setup as onResume, which repeats it each time the screen comes back.
		title = getResources().getString(R.string.top_title_document_my);
		findViewById(R.id.layout_top_docu)
					.setBackgroundResource(NmaSkinManager.bg_topbar);
		btnBack = (Button) findViewById(R.id.top_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				pressReturn();
			}
		});
		pathTextView = (TextView) findViewById(R.id.info_document_manager_path);
		searchView = findViewById(R.id.info_document_manager_search);
		searchButton = (Button) findViewById(R.id.top_btn_search);
		searchButton.setOnClickListener(clickListener);
		searchEditText = (EditText) findViewById(R.id.search_edit);
		searchEditText.setHint("请输入文档名称进行查询");
		startSearchImageView = (ImageView) findViewById(R.id.btn_start_search);
		startSearchImageView.setOnClickListener(clickListener);
		cleanSearchImageView = (ImageView) findViewById(R.id.search_clean);
		cleanSearchImageView.setOnClickListener(clickListener);
		startSearchImageButton = (ImageButton) findViewById(R.id.search_image_btn);
		startSearchImageButton.setOnClickListener(clickListener);
		myButton = (Button) findViewById(R.id.document_manager_my);
		myButton.setOnClickListener(clickListener);
		unitButton = (Button)findViewById(R.id.document_manager_unit);
		unitButton.setOnClickListener(clickListener);
		rightRL = (RelativeLayout) findViewById(R.id.document_manager_bottom_rl);
		rightLL = (LinearLayout) findViewById(R.id.document_manager_bottom_ll);
		newLL = (LinearLayout) findViewById(R.id.document_manager_ll_new);
		newLL.setOnClickListener(clickListener);
		uploadLL = (LinearLayout) findViewById(R.id.document_manager_ll_upload);
		uploadLL.setOnClickListener(clickListener);
		moveLL = (LinearLayout) findViewById(R.id.document_manager_ll_move);
		moveLL.setOnClickListener(clickListener);
		deleteLL = (LinearLayout) findViewById(R.id.document_manager_ll_delete);
		deleteLL.setOnClickListener(clickListener);
		allLL = (LinearLayout) findViewById(R.id.mail_list_ll_all);
		allLL.setOnClickListener(clickListener);
		reverseLL = (LinearLayout) findViewById(R.id.mail_list_ll_reverse);
		reverseLL.setOnClickListener(clickListener);
		submitLL = (LinearLayout) findViewById(R.id.mail_list_ll_submit);
		submitLL.setOnClickListener(clickListener);
		cancleLL = (LinearLayout) findViewById(R.id.mail_list_ll_cancle);
		cancleLL.setOnClickListener(clickListener);
		listView = (ListView) findViewById(R.id.new_listview);
		moveToImageView = (ImageView)findViewById(R.id.mail_list_bottom_right2_image3);
		moveToTextView = (TextView) findViewById(R.id.mail_list_bottom_right2_txt3);
		moveLLBottom = (LinearLayout) findViewById(R.id.document_manager_bottom_ll2);
		moveLL2 = (LinearLayout) findViewById(R.id.document_manager_ll_move2);
		moveLL2.setOnClickListener(clickListener);
		moveCancleLL = (LinearLayout) findViewById(R.id.document_manager_ll_move_cancle);
		moveCancleLL.setOnClickListener(clickListener);
		topReturnRL = (RelativeLayout) findViewById(R.id.document_back_parent);
		topReturnRL.setOnClickListener(clickListener);
		
		optionLL = (LinearLayout) findViewById(R.id.layout_file_list);
		//注册上下文菜单
		registerForContextMenu(optionLL);
		bottomView = findViewById(R.id.info_document_manager_bottom);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 start an upload and id 4 only closes the menu; the id also becomes
		// operType for the upload screen.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case 1:
        case 2:
        case 3:
        	// Uploads always go into the folder on top of idOrder with groupId "docum_my";
        	// REQUEST_DOCUMENT_UPLOAD makes onActivityResult refresh that folder.
        	this.intent = new Intent(this, FileUploadActivity.class);
			this.intent.putExtra("operType", item.getItemId());
			this.intent.putExtra("uploadType", 3);
			this.intent.putExtra("parent", idOrder.peek());
			this.intent.putExtra("groupId", "docum_my");
			startActivityForResult(this.intent, REQUEST_DOCUMENT_UPLOAD);
        	break;
        }
        return super.onContextItemSelected(item);
    }
	
	/**
	 * One listener serves every button on the screen and dispatches on the clicked view's id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {			
			switch (view.getId()) {
			//搜索
			case R.id.top_btn_search:
				if (searchView.getVisibility()==View.GONE) {
					searchView.setVisibility(View.VISIBLE);
				} else {
					searchView.setVisibility(View.GONE);
				}
				break;
				//返回
			case R.id.document_back_parent:
				pressReturn();
				break;
				//新建
			case R.id.document_manager_ll_new:
				LayoutInflater factory = LayoutInflater.from(DocumentManagerActivity.this);
				final View view2= factory.inflate(R.layout.info_document_manager_new_folder, null);
				newFolderEditText = (EditText) view2.findViewById(R.id.info_document_manager_new_folder_ed);
				AlertDialog.Builder builder2 = new AlertDialog.Builder(DocumentManagerActivity.this);
				builder2.setTitle("新建文件夹");
				builder2.setView(view2);
				builder2.setPositiveButton("新建", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is checked for being empty, then for length, then against the
						// pattern; the duplicate check after that runs even when one of these
						// failed and then replaces the message.
						newFolderName = newFolderEditText.getText().toString().trim();
						String toastMsg = "";
						Boolean ifSuccess = true;
						String[] reg = {"^[a-zA-Z0-9_\u4E00-\u9FA5]+$"};
						if (newFolderName.equals("")) {
							ifSuccess = false;
							toastMsg = "请输入文件夹名称";
						} else if (newFolderName.length() > FILE_NAME_LENGTH) {
							ifSuccess = false;
							toastMsg = "文件名称不能超过" + FILE_NAME_LENGTH + "个字符";
						} else if (!ifMeetRequire(newFolderName, reg)) {
							ifSuccess = false;
							toastMsg = "文件名称只能包含中文，英文、数字和下划数,";
						}
						// Only folder entries of the list shown are compared, by exact string
						// match; files with the same name do not block the name.
						for (DocumentManagerListInfo d : dmliArrayList) {
							if (d.getType().equals("folder")) {
								if (d.getName().equals(newFolderName)) {
									ifSuccess = false;
									toastMsg = "已经有存在的文件名，请重新命名！";
								}
							}
						}
						// On a bad name, the private mShowing field of the dialog's superclass is
						// set to false, so the dismiss that follows the button click returns early
						// and the dialog stays open for another try; a failed lookup is only
						// printed.
						if (!ifSuccess) {
							showToast(toastMsg, 2000);
							try {
								Field field =dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
								field.setAccessible(true);
								field.set(dialog,false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// The background task reads newFolderName and creates the folder under
							// the top of idOrder.
							new addFolderAsync().execute("");
							try {
								// Setting the flag back to true lets this click, and any later
								// one, close the dialog as normal.
								Field field =dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
								field.setAccessible(true);
								field.set(dialog,true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				builder2.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Restores the flag in case an earlier invalid attempt cleared it;
							// without this, Cancel could not close the dialog.
							Field field =dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
							field.setAccessible(true);
							field.set(dialog,true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				builder2.show();
				break;
				//上传
			case R.id.document_manager_ll_upload:
				
				// Opens the upload menu registered on optionLL.
				optionLL.performLongClick();
				break;
				//移动
			case R.id.document_manager_ll_move:
				// Move mode starts only when the list is not empty: checkboxes are shown through
				// setIfShow, the select bar replaces the toolbar, the confirm label becomes "移动至",
				// and the current folder is recorded as the source.
				if (dmliArrayList.size() > 0) {
					topReturnRL.setVisibility(View.GONE);
					rightRL.setVisibility(View.GONE);
					rightLL.setVisibility(View.VISIBLE);
					moveLLBottom.setVisibility(View.GONE);		
					bottomView.setVisibility(View.VISIBLE);	
					for (DocumentManagerListInfo dmli : dmliArrayList) {
						dmli.setIfShow(true);
					}
					adapter.notifyDataSetChanged();
					moveToImageView.setBackgroundResource(R.drawable.ic_btn_export);
					moveToTextView.setText("移动至");
					moveState = "1";
					moveSourceId = idOrder.peek();
				}
				break;
				//删除
			case R.id.document_manager_ll_delete:
				// Delete uses the same selection UI but leaves moveState at "0"; that is how the
				// submit handler tells delete from move.
				if (dmliArrayList.size() > 0) {
					topReturnRL.setVisibility(View.GONE);
					rightRL.setVisibility(View.GONE);
					rightLL.setVisibility(View.VISIBLE);
					moveLLBottom.setVisibility(View.GONE);		
					bottomView.setVisibility(View.VISIBLE);	
					for (DocumentManagerListInfo dmli : dmliArrayList) {
						dmli.setIfShow(true);
					}
					adapter.notifyDataSetChanged();
					moveToImageView.setBackgroundResource(R.drawable.ic_btn_submit);
					moveToTextView.setText("确定");
				}
				break;
				//我的文档
			case R.id.document_manager_my:
				sortBtnPressed(1);
				break;
				//单位文档
			case R.id.document_manager_unit:
				sortBtnPressed(2);
				break;
				//搜索
			case R.id.btn_start_search:
				startSearch();
				break;
				//清搜索框
			case R.id.search_clean:
				searchEditText.setText("");
				break;
				//开始搜索
			case R.id.search_image_btn:
				startSearch();
				break;
				//全选
			case R.id.mail_list_ll_all:
				adapter.checkAll();
				adapter.notifyDataSetChanged();
				break;
				//反选
			case R.id.mail_list_ll_reverse:
				adapter.reverse();
				adapter.notifyDataSetChanged();
				break;
				//确定提交 --删除或移动
			case R.id.mail_list_ll_submit:
				// Builds "id,type;" entries for every checked row in list order; for example, a
				// checked folder 7 and a checked item 9 of type t give "7,folder;9,t;".
				bottomView.setVisibility(View.VISIBLE);					
				Boolean ifChecked = false;
				// pos gets the indices of checked rows during delete, filled from the front; slots
				// past the last checked row stay UNSELECTED.
				pos = new int[dmliArrayList.size()];
				int j = 0;
				for (int i = 0; i < pos.length; i++) {
					pos[i] = UNSELECTED;
				}
				moveParam = "";
				String param = "";
				Boolean ifHasFolder = false;
				for (int i = 0; i < dmliArrayList.size(); i++) {
					if (dmliArrayList.get(i).getIfChecked()) {
						ifChecked = true;
						if (moveState.equals("0")) {
							pos[j++] = i;
						}
						param += dmliArrayList.get(i).getId() + "," + dmliArrayList.get(i).getType() + ";";
						moveParam = param;
						if (dmliArrayList.get(i).getType().equals("folder")) {
							ifHasFolder = true;
						}
					}
				}			
				// In state "0" the checked items are deleted after a confirmation dialog; in state
				// "1" the screen moves on to choosing a target folder.
				if (ifChecked) {
					if (moveState.equals("0")) {
						String tips = "";
						if (ifHasFolder) {
							tips = "删除操作将会删除文件夹下的所有内容，您确认要删除" +
									"选中项吗?";
						}
						final String deleteParam = param;
						AlertDialog.Builder builder = new AlertDialog.Builder(DocumentManagerActivity.this)
							.setTitle("")
							.setMessage(ifHasFolder ? tips : "您确认要删除" +
									"选中项吗?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									new deleteAsync().execute(deleteParam);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
							builder.show();
							
					} else if (moveState.equals("1")) {
						// Move step two always starts at the root of "docum_my" and reads that
						// list from myMap, so it needs the root listing to be cached there.
						path = "/我的文档/";
						pathTextView.setText(path);
						rightRL.setVisibility(View.GONE);
						rightLL.setVisibility(View.GONE);
						moveLLBottom.setVisibility(View.VISIBLE);		
						moveState = "2";
						topReturnRL.setVisibility(View.GONE);
						// Clearing the flags before clearing the list also resets the shared
						// cached items, so folders browsed as targets show no checkboxes.
						for (DocumentManagerListInfo d : dmliArrayList) {
							d.setIfShow(false);
							d.setIfChecked(false);
						}
						dmliArrayList.clear();
						// The stack is cut down to the root alone, to match the path label that
						// was just reset.
						if (idOrder.size() != 1) {
							//回到根目录
							while (idOrder.size() > 1) {
								idOrder.pop();
							}
						}
						// Leaving search here means pressReturn and later fetches treat the list
						// as normal browsing.
						if (!searchTitle.equals("")) {
							searchTitle = "";
							searchEditText.setText("");
							ifSearchMove = true;
						}
						for (DocumentManagerListInfo d : myMap.get(idOrder.peek())) {
							dmliArrayList.add(d);
						}
						adapter.notifyDataSetChanged();
					}					
				} else {
					// Nothing checked only shows a hint; in state "2" no message is shown.
					if (moveState.equals("0")) {
						showToast("请选择要删除的文件夹或文档!", 2000);
					} else if (moveState.equals("1")) {
						showToast("请选择要移动的文档!", 2000);
					}
				}
				break;
				//取消
			case R.id.mail_list_ll_cancle:
				// Leaves selection mode in the current folder without any request, and returns
				// moveState to "0".
				for (DocumentManagerListInfo dmli : dmliArrayList) {
					dmli.setIfShow(false);
					dmli.setIfChecked(false);
				}
				bottomView.setVisibility(View.VISIBLE);
				rightRL.setVisibility(View.VISIBLE);
				rightLL.setVisibility(View.GONE);
				moveLLBottom.setVisibility(View.GONE);		
				bottomView.setVisibility(View.VISIBLE);
				// The return bar shows only below the root, the same rule onPostExecute uses.
				if (idOrder.size() > 1) {
					topReturnRL.setVisibility(View.VISIBLE);
				}
				moveState = "0";
				adapter.notifyDataSetChanged();
				break;
				//--移动第二步取消
			case R.id.document_manager_ll_move_cancle:
				// Ends move step two while staying in the folder being browsed as a target; the
				// checks and search flag are dropped.
				bottomView.setVisibility(View.VISIBLE);
				rightRL.setVisibility(View.VISIBLE);
				rightLL.setVisibility(View.GONE);
				moveLLBottom.setVisibility(View.GONE);		
				moveState = "0";
				for (DocumentManagerListInfo d : dmliArrayList) {
					d.setIfChecked(false);
					d.setIfShow(false);
				}
				adapter.notifyDataSetChanged();
				ifSearchMove = false;
				break;
				//--移动第二步确定
			case R.id.document_manager_ll_move2:
				// The target is the folder currently browsed in step two.
				moveTargetId = idOrder.peek();
				//将文档移动到原来的目录
				if (moveTargetId.equals(moveSourceId) && !ifSearchMove) {
					showToast("请选择不同的文件夹进行移动操作!", 2000);
				} else {
					// The target's cache entry is dropped and its id popped, or the stack emptied
					// at the root. On failure the refetch pushes id again without a duplicate; on
					// success initBeforeFirstRequest resets both anyway.
					id = idOrder.peek();
					myMap.remove(id);
					if (idOrder.size() > 1) {
						idOrder.pop();
					} else {
						idOrder = new Stack<String>();
					}
					new moveAsync().execute();				
				}			
				break;
			default:
				break;
			}			
		}
	};
	
	/**
	 * Row indices filled by the delete branch of the submit handler.
	 */
	private int[] pos;
	/**
	 * Marks pos slots that hold no checked row.
	 */
	private static final int UNSELECTED = -1;
	 
	 /**
	  * 开始搜索
	  */
	private void startSearch() {
		// Needs a non-blank query; the fetch then sends searchTitle, so onPreExecute neither
		// pushes onto idOrder nor changes the path label.
		if (searchEditText.getText().toString().trim().equals("")) {
			showToast("请输入查询内容!", 2000);
		} else {
			searchTitle = searchEditText.getText().toString().trim();
			pathTextView.setText("搜索结果");
			dmliArrayList.clear();
			if (group.equals("docum_my")) {
				newLL.setVisibility(View.INVISIBLE);
				uploadLL.setVisibility(View.INVISIBLE);
			}
			rightRL.setVisibility(View.VISIBLE);
			rightLL.setVisibility(View.GONE);
			moveLLBottom.setVisibility(View.GONE);	
			newLL.setVisibility(View.VISIBLE);
			uploadLL.setVisibility(View.VISIBLE);
			new DocumentManagerAsync().execute("");
			//强制隐藏输入法
			InputMethodManager im = (InputMethodManager) searchEditText  
			        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	 
	/**
	 * 我的文档/单位文档按钮点击操作
	 * @param tag
	 */
	private void sortBtnPressed(int tag) {
		// Tag 1 resets to "docum_my" and tag 2 to "docum_union"; any other tag only refetches with
		// the current state.
		switch (tag) {
		case 1:
			initBeforeFirstRequest("docum_my");
			break;
		case 2:
			initBeforeFirstRequest("docum_union");
			break;
		default:
			break;
		}
		
		new DocumentManagerAsync().execute("");
	}
	 
	 /**
	  * 保存历史数据
	  * @param dmliList
	  */
	private void keepRecord(ArrayList<DocumentManagerListInfo> dmliList) {
		// Stores the list only when the folder has no entry yet; callers that need fresh data
		// remove the entry first, as the upload result and the move confirm do.
		if (group.equals("docum_my")) {
			if (myMap.get(id) == null) {
				myMap.put(id, dmliList);
			}
		} else {
			if (unitMap.get(id) == null) {
				unitMap.put(id, dmliList);
			}
		}
	}
	 
	/**
	 * 返回操作
	 */
	private void pressReturn() {
		// While search results are shown, Back restores the cached list of the folder on top of
		// idOrder without popping; otherwise it goes up one level.
		if (!searchTitle.equals("")) {
			searchTitle = "";
			searchEditText.setText("");
			dmliArrayList.clear();
			pathTextView.setText(path);
			if (idOrder.size() == 1) {
				topReturnRL.setVisibility(View.GONE);
			}
			if (group.equals("docum_my")) {
				// Expects the current folder's listing to be cached already, which every browse
				// fetch ensures through keepRecord.
				for (DocumentManagerListInfo d : myMap.get(idOrder.peek())) {
					dmliArrayList.add(d);
				}
				adapter.notifyDataSetChanged();
				newLL.setVisibility(View.VISIBLE);
				uploadLL.setVisibility(View.VISIBLE);
			} else {
				for (DocumentManagerListInfo d : unitMap.get(idOrder.peek())) {
					dmliArrayList.add(d);
				}
				adapter.notifyDataSetChanged();
			}
		} else {			
			// In move selection (state "1") Back does nothing, so the checked rows stay those of
			// the source folder.
			if (!moveState.equals("1")) {
				// Popping the last entry means the user was at the root, so the activity finishes;
				// for example ["-1","12"] becomes ["-1"], which shows the root and hides the
				// return bar.
				idOrder.pop();
				if (idOrder.size() == 1) {
					topReturnRL.setVisibility(View.GONE);
				}
				if (idOrder.size()==0) {
					finish();
				} else {
					id = idOrder.peek();
					dmliArrayList.clear();
					if (group.equals("docum_my")) {
						for (DocumentManagerListInfo d : myMap.get(id)) {
							dmliArrayList.add(d);
						}
					} else {
						for (DocumentManagerListInfo d : unitMap.get(id)) {
							dmliArrayList.add(d);
						}
					} 
					adapter.notifyDataSetChanged();
					// Drops the trailing slash and cuts after the previous slash: "/我的文档/a/"
					// becomes "/我的文档/a" and then "/我的文档/".
					String tmp = path.substring(0, path.length() - 1);
					tmp = tmp.substring(0, tmp.lastIndexOf("/") + 1);
					path = tmp;
					pathTextView.setText(tmp);
				}
			}
		}
	}
	 
	/**
	 * 手机返回键被按下时产生的事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back is handled here only inside a subfolder or while showing search results; repeated
		// events from a held key are ignored, and otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getRepeatCount()== 0
				&& (idOrder.size() > 1 || !searchTitle.equals(""))) {
			pressReturn();
			return true;
		} 
		
		return super.onKeyDown(keyCode, event);
	}
	 
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The option screen must return an "operType" extra; "open" opens the file, and any
			// other value downloads it.
			if (requestCode == REQUEST_DOCUMENT_OPTION) {
				this.intent = new Intent(this, FileDownloadActivity.class);
				this.intent.putExtra("downloadType", 4);
				this.intent.putExtra("fileId", downloadOrOpenId);
				this.intent.putExtra("fileType", downloadOrOpenType);
				String operType = data.getExtras().getString("operType");
				if (operType.equals("open")) {
					this.intent.putExtra("isOpen", true);
				} else {
					this.intent.putExtra("isOpen", false);
				}
				this.intent.putExtra("fileName", downloadOrOpenName);
				startActivityForResult(this.intent, REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN);
			} else if (requestCode == REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN) {
				// The remembered file is cleared once the download or open screen returns, whether
				// it succeeded or was cancelled.
				downloadOrOpenId = "";
				downloadOrOpenName = "";
				downloadOrOpenType = "";
			} else if (requestCode == REQUEST_DOCUMENT_UPLOAD) {
				// After an upload, the current folder's cache entry is dropped and its id popped,
				// so the refetch below pushes it again and stores the new listing.
				dmliArrayList.clear();
				myMap.remove(idOrder.peek());
				id = idOrder.peek();
				if (idOrder.size() > 1) {
					idOrder.pop();
					for (DocumentManagerListInfo d : myMap.get(idOrder.peek())) {
						if (d.getId().equals(id)) {
							String title = d.getRealSize();
							// Rewrites the parent's count text for the uploaded folder by taking
							// the number between "有" and "项": "该文件夹下有3项" becomes "该文件夹下有4项".
							int start = title.indexOf("有");
							int end = title.indexOf("项");
							String res = title.substring(start + 1, end);
							int lastNum = Integer.parseInt(res) + 1;
							d.setRealSize("该文件夹下有" + lastNum + "项");
						}
					}
				} else {
					// At the root the stack is emptied, and the refetch pushes the root id back.
					idOrder = new Stack<String>();
				}			
				
				// id now holds the uploaded folder, so this fetch reloads it.
				new DocumentManagerAsync().execute("");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN) {
				downloadOrOpenId = "";
				downloadOrOpenName = "";
				downloadOrOpenType = "";
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//*******************************************内部类*********************************************
	 /**
	  * 查询异步类
	  *
	  */
	private class DocumentManagerAsync extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Pushes id only for browse fetches, so each browse fetch adds one level, which
		 * pressReturn later removes.
		 */
		@Override
		protected void onPreExecute() {
			if (searchTitle.equals("")) {
				idOrder.push(id);
			}
			if (searchTitle.equals("")) {
				pathTextView.setText(path);
			}
			// The shared progressDialog field is dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(DocumentManagerActivity.this, "", "正在获取列表，请稍候...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A success code of 0 counts as success; otherwise msg gets the server message, a
				// fallback text, or the exception message.
				resInfo = client.getDocumentList(id, group, searchTitle);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					if (resInfo != null) {
						msg = resInfo.getMsg();
					} else {
						msg = "列表获取失败";
					}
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
					List<Map<String, String>> listResult 
									= resInfo.getList("DOCUMENT_LIST");
					
					// The return bar is shown during search or below the root.
					if (!searchTitle.equals("") || idOrder.size() > 1) {
						topReturnRL.setVisibility(View.VISIBLE);
					} else {
						topReturnRL.setVisibility(View.GONE);
					}
					
					// Rows are appended, so callers clear dmliArrayList before fetching; REALSIZE
					// is joined with "" so a missing value becomes the text "null".
					if (listResult != null && listResult.size() != 0) {						
						for (Map<String, String> map : listResult) {
							DocumentManagerListInfo dmli = new DocumentManagerListInfo();
							dmli.setId(map.get("ID"));
							dmli.setPid(map.get("PID"));
							dmli.setExtension(map.get("EXTENSION"));
							dmli.setName(map.get("NAME"));
							dmli.setRealSize(map.get("REALSIZE") + "");
							dmli.setType(map.get("TYPE"));
							dmli.setUserName(map.get("USERNAME"));
							dmli.setIfShow(false);
							dmli.setIfChecked(false);
							dmliArrayList.add(dmli);
						}
						// The adapter is built on the first non-empty result and reused after
						// that, because it wraps the same list.
						if (adapter == null) {
							adapter = new DocumentManagerAdapter(DocumentManagerActivity.this, dmliArrayList);
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						// Only browse results are cached, as a copy of the list, so later clears
						// of dmliArrayList leave the cache intact.
						if (searchTitle.equals("")) {
							ArrayList<DocumentManagerListInfo> tt = new ArrayList<DocumentManagerListInfo>();
							for (DocumentManagerListInfo d : dmliArrayList) {
								tt.add(d);
							}
							keepRecord(tt);
						}
						
						// The listener is set again after each non-empty fetch and reads
						// dmliArrayList at click time.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1,  int arg2,
									long arg3) {
								DocumentManagerListInfo dmli = dmliArrayList.get(arg2);
								// In checkbox mode a tap toggles the check; otherwise a folder is
								// opened, and a file opens its option screen.
								if (dmli.getIfShow()) {
									dmliArrayList.get(arg2).setIfChecked(dmli.getIfChecked() ? false : true);
									adapter.notifyDataSetChanged();
								} else if (dmli.getType().equals("folder")) {
									// id is set before the cache lookup so that a fetch for an
									// uncached folder requests this folder.
									id = dmli.getId();
									if (group.equals("docum_my")) {
										// While choosing a move target, this blocks entering a
										// folder whose id appears in moveParam, the "id,type;"
										// list of items being moved. The match is on the whole
										// id.
										if (moveState.equals("2") && (";" + moveParam).indexOf(";" + id + ",") >= 0) {
											showToast("不能将父级目录移动到它的子级!", 2000);
											return;
										}
										// A cached folder is shown without a request; its id is
										// pushed here, since no fetch will push it.
										if (myMap.get(id) != null) {
											dmliArrayList.clear();
											for (DocumentManagerListInfo d : myMap.get(dmli.getId())) {
												dmliArrayList.add(d);
											}
											adapter.notifyDataSetChanged();
											path += dmli.getName() + "/";
											pathTextView.setText(path);
											idOrder.push(id);
											topReturnRL.setVisibility(View.VISIBLE);
											return;
										}
									} else {
										if (unitMap.get(id)!=null) {
											dmliArrayList.clear();
											for (DocumentManagerListInfo d : unitMap.get(dmli.getId())) {
												dmliArrayList.add(d);
											}
											adapter.notifyDataSetChanged();
											path += dmli.getName() + "/";
											pathTextView.setText(path);
											idOrder.push(id);
											topReturnRL.setVisibility(View.VISIBLE);
											return;
										}
									}
									// An uncached folder is fetched; the fetch pushes id and
									// caches the result, and leaving search here keeps it a browse
									// fetch.
									path += dmli.getName() + "/";
									searchTitle = "";
									dmliArrayList.clear();
									adapter.notifyDataSetChanged();									
									new DocumentManagerAsync().execute("");									
								} else {
									// Files open only outside delete and move, which leaves
									// moveState at "0" during delete selection.
									if (moveState.equals("0")) {
										intent = new Intent(DocumentManagerActivity.this, DocumentManagerOptionActivity.class);
										downloadOrOpenId = "";
										downloadOrOpenType = "";
										downloadOrOpenName = "";
										downloadOrOpenId = dmli.getId();
										downloadOrOpenType = dmli.getType();
										downloadOrOpenName = dmli.getName();
										startActivityForResult(intent, REQUEST_DOCUMENT_OPTION);
									}
								}
							}
						});
						
					} else {
						// No rows: a search only reports no results, while browsing caches an
						// empty list so that returning to this folder later reads from the cache.
						if (!searchTitle.equals("")) {
							showToast("无查询结果", 2000);
							dmliArrayList.clear();
							adapter.notifyDataSetChanged();
							topReturnRL.setVisibility(View.VISIBLE);
						} else {
							msg = path + "下没有内容";
							showToast(msg, 2000);
							ArrayList<DocumentManagerListInfo> tmp = new ArrayList<DocumentManagerListInfo>();
							keepRecord(tmp);
						}						
					}
				} else {
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("获取列表失败!", 2000);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}		
	}
	
	/**
	 * Creates newFolderName under the folder on top of idOrder and shows the listing returned by
	 * the server.
	 */
	private class addFolderAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			msg = "";
			resInfo = null;
			progressDialog = ProgressDialog.show(DocumentManagerActivity.this, "", "正在新建文件夹，请稍候...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String groupTemp = idOrder.peek();
				// The root id "-1" is sent as "docum_my"; any other folder id is sent as it is.
				groupTemp = groupTemp.equals("-1") ? "docum_my" : idOrder.peek();
				resInfo = client.addDocumentFolder(groupTemp, newFolderName);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					if (resInfo != null) {						
						msg = resInfo.getMsg();
					} else {
						msg = "文件夹新建失败";
					}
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
					List<Map<String, String>> listResult 
								= resInfo.getList("DOCUMENT_LIST");
					// The returned listing replaces the list shown and, through put, overwrites
					// the cache entry, where keepRecord would have kept the old one.
					dmliArrayList.clear();	
					for (Map<String, String> map : listResult) {
						DocumentManagerListInfo dmli = new DocumentManagerListInfo();
						dmli.setId(map.get("ID"));
						dmli.setPid(map.get("PID"));
						dmli.setExtension(map.get("EXTENSION"));
						dmli.setName(map.get("NAME"));
						dmli.setRealSize(map.get("REALSIZE") + "");
						dmli.setType(map.get("TYPE"));
						dmli.setUserName(map.get("USERNAME"));
						dmli.setIfShow(false);
						dmli.setIfChecked(false);
						dmliArrayList.add(dmli);						
					}	
					
					ArrayList<DocumentManagerListInfo> tmp = new ArrayList<DocumentManagerListInfo>();
					for (DocumentManagerListInfo d : dmliArrayList) {
						tmp.add(d);
					}
					myMap.put(idOrder.peek(), tmp);
					
					if (adapter == null) {
						adapter = new DocumentManagerAdapter(DocumentManagerActivity.this, dmliArrayList);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}						
				} else {
					if (resInfo != null) {
						showToast(msg, 2000);
					} else {
						showToast("新建文件夹失败!", 2000);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("新建文件夹失败!", 2000);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}		
	}
	
	/**
	 * Deletes the "id,type;" list given as params[0] through fileClient, with "2" as its second
	 * argument.
	 */
	private class deleteAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			msg = "";
			resInfo = null;
			progressDialog = ProgressDialog.show(DocumentManagerActivity.this, "", "正在删除，请稍候...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = fileClient.deleteFile(params[0], "2");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					if (resInfo != null) {						
						msg = resInfo.getMsg();	
					} else {
						msg = "删除失败";
					}				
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
					// On success the "docum_my" state is reset to the root; the refetch waits
					// until the finally block, after the dialog is dismissed.
					initBeforeFirstRequest("docum_my");
					
				} else {
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("删除失败！", 2000);
			} finally {				
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Refetches only on success and only when a progress dialog was set.
					if (result) {
						new DocumentManagerAsync().execute("");
					}
				}
			}
		}		
	}
	
	/**
	 * Sends the move request and then reloads the list.
	 */
	private class moveAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			resInfo = null;
			// searchTitle is cleared so that the refetch after the move is a browse fetch that
			// pushes onto idOrder.
			searchTitle = "";
			moveState = "0";
			progressDialog = ProgressDialog.show(DocumentManagerActivity.this, "", "正在移动，请稍候...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// moveParam and moveTargetId are set by the click handlers before execute is
				// called.
				resInfo = client.moveDocument(moveParam, moveTargetId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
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
					
					// On success everything resets to the root of "docum_my" before the refetch.
					initBeforeFirstRequest("docum_my");
				} else {
					msg = "移动失败";
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("移动失败！", 2000);
			} finally {				
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Refetches after success and after failure; after a failure id still holds
					// the target, so that folder is loaded again.
					new DocumentManagerAsync().execute("");
				}
			}
		}		
	}

	/**
	 * Resets navigation for a group: root id, empty stack, a new cache for that group, toolbar
	 * styling and no search; the next DocumentManagerAsync then pushes "-1".
	 */
	private void initBeforeFirstRequest(String group) {
		id = "-1";
		idOrder = new Stack<String>();
		if (dmliArrayList.size() > 0) {
			dmliArrayList.clear();
			adapter.notifyDataSetChanged();
		}
		topReturnRL.setVisibility(View.GONE);
		this.group = group;
		if (group.equals("docum_my")) {
			path = "/我的文档/";
			myMap = new HashMap<String, ArrayList<DocumentManagerListInfo>>();
			myButton.setBackgroundResource(R.drawable.bg_top_btn_two_left_pressed);
			unitButton.setBackgroundResource(R.drawable.bg_top_btn_two_right_normal);
			myButton.setTextColor(getResources().getColor(R.color.option_text_color));
			unitButton.setTextColor(getResources().getColor(R.color.white));
			// Only "docum_my" shows the new, upload, move and delete bar; the unit group hides it
			// and bottomView.
			rightRL.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.VISIBLE);
		} else {
			path = "/单位文档/";
			unitMap = new HashMap<String, ArrayList<DocumentManagerListInfo>>();
			myButton.setBackgroundResource(R.drawable.bg_top_btn_two_left_normal);
			unitButton.setBackgroundResource(R.drawable.bg_top_btn_two_right_pressed);
			unitButton.setTextColor(getResources().getColor(R.color.option_text_color));
			myButton.setTextColor(getResources().getColor(R.color.white));
			rightRL.setVisibility(View.GONE);
			bottomView.setVisibility(View.GONE);
		}
		// Clearing searchTitle makes the next fetch a browse fetch from the root.
		searchTitle = "";
		searchEditText.setText("");
		rightLL.setVisibility(View.GONE);
		moveLLBottom.setVisibility(View.GONE);	
		newLL.setVisibility(View.VISIBLE);
		uploadLL.setVisibility(View.VISIBLE);
	}


	/**
	 * Reads the skin's top bar background and binds the back button again each time the screen
	 * resumes.
	 */
	@Override
	protected void onResume() {
		title = getResources().getString(R.string.top_title_document_my);
		findViewById(R.id.layout_top_docu)
					.setBackgroundResource(NmaSkinManager.bg_topbar);
		btnBack = (Button) findViewById(R.id.top_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				pressReturn();
			}
		});
		super.onResume();
	}
}
