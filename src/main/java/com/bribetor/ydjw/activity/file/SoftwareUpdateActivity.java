/*
 * Shows a dialog-sized update prompt with a version title and HTML release notes. It downloads the
 * package from the URL passed in the intent on a background thread, then hands the saved file to
 * the system viewer for installation. The confirm listener works out the file name and save
 * directory, and getFile starts dthread running getDataSource, which streams the body to external
 * storage. Progress returns to the UI thread through sendMsg and handler, using the shared
 * fileSize and downloadSize fields. Every exit ends in returnPreActivity, which maps the
 * message/order pair to a result code and finishes.
 */
package com.bribetor.ydjw.activity.file;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Configuration;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * 文件下载
 */
public class SoftwareUpdateActivity extends BaseActivity {
    /**
     * 确定按钮
     */
    private Button submitbButton;
    /**
     * 取消按钮
     */
    private Button cancleButton;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 内容
     */
    private TextView contentTextView;
    /**
     * 标题
     */
    private TextView titleTextView;
    /**
     * 升级文件保存路径
     */
    private String fileSavePath = "";
    /**
     * 升级文件名
     */
    private String fileWhole = "";
    /**
     * 当前文件的大小
     */
    private int downloadSize;
    /**
     * 文件总大小
     */
    private int fileSize;
    /**
     * 下载文件保存目录
     */
    private String path;
    /**
     * Update notes (shown as HTML), version label and download URL, all read from the launching
     * intent in onCreate before initLayout uses them.
     */
    private String updMsg;
    private String updVer;
    private String updUrl;
    /**
     * 开启子线程进行下载操作
     */
    private Thread dthread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bundle = this.getIntent().getExtras();
        // A window feature must be requested before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去标题
        this.setContentView(R.layout.layout_app_update);
        updMsg=this.getIntent().getStringExtra("updMsg");
        updVer=this.getIntent().getStringExtra("updVer");
        updUrl=this.getIntent().getStringExtra("updUrl");
        this.initLayout();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so the dialog can only be left through the confirm or cancel paths,
        // which always set a result code.
        ;
    }

    private void initLayout() {

        Display d = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Sizes the window from the display, e.g. a 1080x1920 screen gives 972 wide by 1344 high.
        p.height = (int) (d.getHeight() * 0.7); // 高度设置为屏幕的0.7
        p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
        this.getWindow().setAttributes(p);
        this.getWindow().setGravity(Gravity.CENTER);
        this.submitbButton = (Button) this.findViewById(R.id.file_download_btn_ok);
        this.cancleButton = (Button) this.findViewById(R.id.file_download_btn_cannel);
        progressBar = (ProgressBar) this.findViewById(R.id.file_download_pb_download);
        titleTextView = (TextView) this.findViewById(R.id.file_download_iv_title);
        contentTextView = (TextView) this.findViewById(R.id.file_download_iv_content);
        titleTextView.setText("发现新版本["+updVer+"]");              //标题
        contentTextView.setText(Html.fromHtml(updMsg));    //内容
        submitbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断SD卡是否存在
                boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                // Without mounted external storage there is nowhere to save the file, so it
                // reports failure code 1002 at once.
                if (!sdCardExist) {
                    returnPreActivity("升级文件下载失败！请检查您的SD卡是否正常。", "");
                } else if (bundle != null) {
                    // Disabled so repeated taps cannot start a second download thread writing the
                    // same file.
                    submitbButton.setEnabled(false);
                    // Takes everything after the last separator as the file name, e.g.
                    // ".../pkg/app.apk" yields "app.apk".
                    fileWhole = updUrl.substring(updUrl.lastIndexOf(File.separator) + 1, updUrl.length());
                    // Directory relative to the external storage root; getDataSource prepends the
                    // root.
                    fileSavePath = Configuration.getPropertyByStr("client.filePath");
                    getFile(updUrl);
                }
            }
        });
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Interrupt only sets a flag; the download loop notices it between chunks.
                    if (dthread != null && dthread.isAlive()) {
                        dthread.interrupt();
                    }
                    returnPreActivity("", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 文件下载
     */
    private void getFile(final String url) {
        try {
            // An empty URL is rejected before any thread is started, giving result 1002.
            if (url.equals("")) {
                returnPreActivity("下载地址不正确，文件下载失败！", "");
            } else {
                Runnable r = new Runnable() {
                    public void run() {
                        getDataSource(url);
                    }
                };
                dthread = new Thread(r);
                dthread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDataSource(String url) {
        try {
            // Only http and https URLs pass; anything else ends with result 1002.
            if (!URLUtil.isNetworkUrl(url)) {
                returnPreActivity("下载地址不正确，文件下载失败！", "");
            } else {
                String errorMsg = "";//错误代码描述
                // Built as storage root + configured path + separator, so fileSavePath needs to
                // begin with a separator to form a valid path.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + fileSavePath + File.separator;
                File file = new File(path);
                URL myUrl = new URL(url);
                URLConnection connection = myUrl.openConnection();
                // Both timeouts are 10 s; a stalled connection surfaces as an exception in the
                // catch blocks below.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.connect();
                InputStream is = connection.getInputStream();
                if (is == null) {
                    errorMsg = "服务器连接失败，请重试！";
                }
                // getContentLength returns -1 when the server sends no length; this check runs
                // after the stream check, so its message wins when both fail.
                fileSize = connection.getContentLength();
                if (fileSize <= 0) {
                    errorMsg = "无法获知文件大小，请重试！";
                }
                // Any collected error ends the activity before the directory or output file is
                // touched.
                if (!errorMsg.equals("")) {
                    this.returnPreActivity(errorMsg, "");
                    return;
                }
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        this.returnPreActivity("文件目录创建失败！", "");
                        return;
                    }
                }
                FileOutputStream fos = new FileOutputStream(path + fileWhole);
                downloadSize = 0;
                // Message 0 makes the handler set the bar maximum to fileSize and show it, so it
                // has to come before the first progress message.
                sendMsg(0, "");//开始下载,设置progressbar的maxvalue
                byte[] buff = new byte[1024];//一次读一个字节数组
                while (true) {
                    int readedNumsOnce = is.read(buff);
                    if (readedNumsOnce == -1) {
                        break;
                    }
                    // 下载被取消时直接结束，不打开文件
                    if (dthread.isInterrupted()) {
                        return;
                    }
                    fos.write(buff, 0, readedNumsOnce);//写数据
                    downloadSize += readedNumsOnce;
                    // One progress message per chunk of up to 1024 bytes; a 2048-byte file posts
                    // two, taking the bar to 2048 of 2048.
                    sendMsg(1, "");//正则下载更新进度
                }
                fos.flush();
                fos.close();
                is.close();
                File ff = new File(path + fileWhole);
                this.openFile(ff);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            this.returnPreActivity("远程地址无法解析，请检查网络后重试！", "");
        } catch (SocketException e) {
            e.printStackTrace();
            this.returnPreActivity("网络连接超时，请检查网络后重试！", "");
        } catch (Exception e) {
            e.printStackTrace();
            this.returnPreActivity(e.getMessage(), "");
        }
    }

    /**
     * 打升级成功后文件进行安装
     *
     * @param file 安装文件的路径
     */
    private void openFile(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The MIME type comes from the file name via AndroidHelper, so the system picks the viewer
        // by extension.
        String type = AndroidHelper.getMIMEType(file.getName());
        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
        // An empty message with the absolute path as order maps to result 1001.
        this.returnPreActivity("", file.getAbsolutePath());
    }

    /**
     * 返回上一个Activity并向上一个进行传值
     *
     * @param msg   返回的信息
     * @param order 返回编码
     */
    private void returnPreActivity(String msg, String order) {
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putString("message", msg);
        bd.putString("order", order);
        intent.putExtras(bd);
        // Both empty gives 1000 (cancel), an empty message with an order gives 1001 (success,
        // order holds the file path), and any non-empty message gives 1002 (failure). Both values
        // travel in the extras under "message" and "order".
        if ("".equals(msg) && "".equals(order)) { //点击取消按钮
            setResult(1000, intent);
        } else if ("".equals(msg) && !"".equals(order)) { //文件下载升级成功后
            setResult(1001, intent);
        } else if (!"".equals(msg)) {
            setResult(1002, intent);
        }
        finish();
    }

    /**
     * Runs on the thread that created the activity, so every progress bar update happens there;
     * the worker only writes the shared size fields and posts messages.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case -1:
                    SoftwareUpdateActivity.this.returnPreActivity("客户端更新失败", "");
                    break;
                case 0:
                    progressBar.setMax(fileSize);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // Progress is in bytes, matching the byte maximum set by message 0.
                    progressBar.setProgress(downloadSize);//设置进度
                    break;
            }
        }
    };

    private void sendMsg(int flag, String msg) {
        // msg is stored in obj, but handleMessage reads only what.
        Message message = new Message();
        message.what = flag;
        message.obj = msg;
        this.handler.sendMessage(message);
    }
}
