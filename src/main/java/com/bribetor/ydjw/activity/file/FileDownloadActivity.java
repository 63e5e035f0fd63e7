/*
 * Downloads one file by ID and either opens it or reports where it was saved. onCreate checks the
 * storage state and the download address, then starts a worker thread that builds the request URL
 * and streams the response into the configured folder under external storage. The worker and the
 * UI share fileSize and downloadSize, and every view update is posted through handler to the UI
 * thread. Back or cancel interrupts the worker, which stops between chunks and deletes the partial
 * file. Both download errors and setup errors end in fail, which shows a toast and closes the
 * screen.
 */
package com.bribetor.ydjw.activity.file;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * 附件下载：按 downloadType 从登录时下发的下载地址取文件（1 附件，2 公文正文，4 文档库），
 * 保存到本地文件目录后打开（isOpen）或提示保存位置；完成返回 RESULT_OK
 */
public class FileDownloadActivity extends BaseActivity {

	private ProgressBar progressBar;
	private String fileId;
	private String fileName;
	private String fileType;
	private boolean isOpen;
	private int downloadType;
	/** 文件总大小，未知时为 -1 */
	private int fileSize;
	/** 已下载大小 */
	private int downloadSize;
	/** 下载线程 */
	private Thread dthread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_download);

		fileId = getIntent().getStringExtra("fileId");
		fileName = getIntent().getStringExtra("fileName");
		fileType = getIntent().getStringExtra("fileType");
		isOpen = getIntent().getBooleanExtra("isOpen", false);
		// MailAddActivity 传入的是字符串(文件类型)，取不到整数时按附件下载
		downloadType = getIntent().getIntExtra("downloadType", 1);
		// With no name given, the file ID is used as the local file name.
		if (StringHelper.isBlank(fileName)) {
			fileName = fileId;
		}

		progressBar = (ProgressBar) findViewById(R.id.file_download_pb_download);
		((TextView) findViewById(R.id.file_download_iv_title)).setText(isOpen ? "正在打开文件" : "正在下载文件");
		((TextView) findViewById(R.id.file_download_iv_content)).setText(fileName);
		findViewById(R.id.file_download_btn_cannel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Storage and address are checked before any thread starts; on failure no download thread
		// exists and fail closes the screen.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fail("文件下载失败！请检查您的SD卡是否正常。");
		} else if (StringHelper.isBlank(fileId) || StringHelper.isBlank(getBaseUrl())) {
			fail("下载地址不正确，文件下载失败！");
		} else {
			// The download runs on its own thread; dthread is kept so onBackPressed can interrupt
			// it.
			dthread = new Thread(new Runnable() {
				public void run() {
					download();
				}
			});
			dthread.start();
		}
	}

	/**
	 * 按下载类型取登录时缓存的下载地址
	 */
	private String getBaseUrl() {
		switch (downloadType) {
		case 2:
			return Cache.OFFICE_DOWNLOAD_URL;
		case 4:
			return Cache.DOCUMENT_DOWNLOAD_ADDRESS;
		default:
			return Cache.ATTACHMENT_DOWNLOAD_ADDRESS;
		}
	}

	/**
	 * 下载线程：请求 地址?fileId=..&SID=..(&fileType=..)，写入本地文件目录并更新进度
	 */
	private void download() {
		try {
			String url = getBaseUrl();
			// A "?" or "&" separator is chosen by whether the base address already has a query, so
			// a base of "dl" becomes "dl?fileId=7&SID=s". Every value is URL-encoded with
			// Constants.CHAR_SET.
			url += (url.indexOf("?") > -1 ? "&" : "?") + "fileId=" + URLEncoder.encode(fileId, Constants.CHAR_SET)
					+ "&SID=" + URLEncoder.encode(Cache.SID, Constants.CHAR_SET);
			if (!StringHelper.isBlank(fileType)) {
				url += "&fileType=" + URLEncoder.encode(fileType, Constants.CHAR_SET);
			}
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ Configuration.getPropertyByStr("client.filePath"));
			// The folder is created only when missing; if creation fails, nothing is requested
			// from the server.
			if (!dir.exists() && !dir.mkdirs()) {
				fail("文件目录创建失败！");
				return;
			}
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(Configuration.getPropertyByInt("client.timeout"));
			connection.setReadTimeout(Configuration.getPropertyByInt("client.socketout"));
			connection.connect();
			InputStream is = connection.getInputStream();
			// The length is read after the stream is opened, and -1 means the server did not
			// report one.
			fileSize = connection.getContentLength();
			downloadSize = 0;
			handler.post(new Runnable() {
				public void run() {
					if (fileSize > 0) {
						progressBar.setMax(fileSize);
					} else {
						progressBar.setIndeterminate(true);
					}
					progressBar.setVisibility(View.VISIBLE);
				}
			});

			// The file is saved under fileName in that folder; FileOutputStream overwrites any
			// existing file with the same name.
			final File file = new File(dir, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buff = new byte[4096];
			int n;
			while ((n = is.read(buff)) != -1) {
				// 取消下载时删除未下完的文件
				if (Thread.currentThread().isInterrupted()) {
					fos.close();
					is.close();
					file.delete();
					return;
				}
				fos.write(buff, 0, n);
				downloadSize += n;
				// One update is posted per 4096-byte chunk; the runnable reads downloadSize when
				// it runs, not when it was posted.
				handler.post(new Runnable() {
					public void run() {
						progressBar.setProgress(downloadSize);
					}
				});
			}
			fos.flush();
			fos.close();
			is.close();
			// Completion is posted after all progress updates, and the handler runs them in order,
			// so downloaded runs last.
			handler.post(new Runnable() {
				public void run() {
					downloaded(file);
				}
			});
		} catch (UnknownHostException e) {
			e.printStackTrace();
			fail("远程地址无法解析，请检查网络后重试！");
		} catch (SocketException e) {
			e.printStackTrace();
			fail("网络连接超时，请检查网络后重试！");
		} catch (Exception e) {
			e.printStackTrace();
			fail("文件下载失败：" + e.getMessage());
		}
	}

	/**
	 * 下载完成：需要打开时按文件类型调用系统程序打开，否则提示保存位置
	 */
	private void downloaded(File file) {
		// If the user already left, the file is neither opened nor reported, and no result is set.
		if (isFinishing()) {
			return;
		}
		if (isOpen) {
			try {
				Intent open = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK lets the viewer start outside this activity's task, because this
				// activity finishes right after.
				open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				open.setDataAndType(Uri.fromFile(file), AndroidHelper.getMIMEType(file.getName()));
				startActivity(open);
			} catch (ActivityNotFoundException e) {
				showToast("没有可以打开该文件的程序，文件已保存至：" + file.getAbsolutePath(), Toast.LENGTH_LONG);
			}
		} else {
			showToast("文件已下载至：" + file.getAbsolutePath(), Toast.LENGTH_LONG);
		}
		// RESULT_OK is set even when no viewer was found, because the file is still saved.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 下载失败：提示原因并关闭（可在任意线程调用）
	 */
	private void fail(final String msg) {
		// Posting lets fail be called from the download thread; the isFinishing check stops a
		// second toast or finish when the screen is already closing.
		handler.post(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					showToast(msg, Toast.LENGTH_LONG);
					finish();
				}
			}
		});
	}

	/**
	 * 返回键或取消按钮：中止下载线程后关闭
	 */
	@Override
	public void onBackPressed() {
		if (dthread != null) {
			// The interrupt only sets a flag that the download loop checks; the activity closes
			// immediately without waiting for the thread.
			dthread.interrupt();
		}
		super.onBackPressed();
	}
}
