/*
 * Lets the user pick a file from external storage, starting at its root. showDir lists a
 * directory, sorts it, and refills both the array of File objects and the adapter rows. Because
 * these two share their order, a tapped position maps straight back to a File. Tapping a directory
 * descends into it, and the parent button climbs back toward the root. Tapping a file returns its
 * absolute path as file_path with RESULT_OK.
 */
package com.bribetor.ydjw.activity.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地文件浏览：从SD卡根目录开始逐级浏览，选中文件后以 RESULT_OK 返回其绝对路径（file_path），
 * 未选择返回 RESULT_CANCELED
 */
public class FileBrowserActivity extends BaseActivity {

	private File rootDir;
	private File currentDir;
	/**
	 * Holds the same sorted array that items displays, so a list position indexes it directly;
	 * showDir always replaces the two together.
	 */
	private File[] currentFiles;
	private TextView pathTv;
	/**
	 * Backing list of the SimpleAdapter; it is cleared and refilled in place, so
	 * notifyDataSetChanged is enough to redraw.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_browser);
		initTopBar("选择文件");

		pathTv = (TextView) findViewById(R.id.tv_path);
		listView = (ListView) findViewById(R.id.list);
		adapter = new SimpleAdapter(this, items, R.layout.list_item_file_view,
				new String[] { "icon", "name" }, new int[] { R.id.iv_icon, R.id.tv_title });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = currentFiles[position];
				if (file.isDirectory()) {
					showDir(file);
				} else {
					intent = new Intent();
					intent.putExtra("file_path", file.getAbsolutePath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		findViewById(R.id.btn_back_parent).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toParent();
			}
		});

		// The storage root is both the starting directory and the upper limit used by toParent.
		rootDir = Environment.getExternalStorageDirectory();
		currentDir = rootDir;
		showDir(rootDir);
	}

	/**
	 * 显示目录内容：目录在前、文件在后，各自按名称排序
	 */
	private void showDir(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the directory cannot be listed; the current directory, list
		// and path then stay unchanged.
		if (files == null) {
			showToast("该目录无法读取!", Toast.LENGTH_SHORT);
			return;
		}
		// Example: b.txt, a folder A and a.txt are shown as A, a.txt, b.txt, because folders come
		// first and names are compared ignoring case.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// The current directory and array change only after a successful listing, so a failed
		// descent leaves the previous view in place.
		currentDir = dir;
		currentFiles = files;
		items.clear();
		for (File f : files) {
			Map<String, Object> item = new HashMap<String, Object>();
			String name = f.getName();
			// The extension includes the dot and is lowercased, so "Report.PDF" gives ".pdf". A
			// name with no dot gives an empty string, and directories use "folder" for the icon
			// lookup.
			String ext = name.lastIndexOf(".") > -1 ? name.substring(name.lastIndexOf(".")).toLowerCase() : "";
			item.put("icon", AndroidHelper.getTypePic(f.isDirectory() ? "folder" : ext));
			item.put("name", name);
			items.add(item);
		}
		adapter.notifyDataSetChanged();
		// Scrolls back to the top, so a new directory is not shown at the previous scroll
		// position.
		listView.setSelection(0);
		pathTv.setText(dir.getAbsolutePath());
	}

	/**
	 * 返回上一级目录，不超出根目录
	 */
	private void toParent() {
		// Comparing with rootDir stops the climb at the storage root, so the user cannot browse
		// above it.
		if (!currentDir.equals(rootDir)) {
			showDir(currentDir.getParentFile());
		}
	}
}
