/*
 * Shows a document's body text in a WebView when its type is .doc, and offers a download button
 * whatever the type. onCreate requires the docId, contentId and contentUrl extras. If any of them
 * is blank, it shows a toast and closes the screen. Only when all three are present does
 * initLayout set up the top bar, the WebView and the download button, which passes contentId and
 * docTitle on to FileDownloadActivity.
 */
package com.bribetor.ydjw.activity.doc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.file.FileDownloadActivity;

/**
 * 文档正文类
 */
public class DocContentActivity extends BaseActivity {

    private String docId;          // 文档ID
    private String contentId;      // 正文ID
    private String contentUrl;     // 正文URL
    private String docTitle;       // 正文标题
    private String docType;        // 正文类型

    private WebView webView;
    private Button downloadBtn;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doc_content);

        this.docId = this.getIntent().getStringExtra("docId");
        this.docTitle = this.getIntent().getStringExtra("docTitle");
        this.contentId = this.getIntent().getStringExtra("contentId");
        this.contentUrl = this.getIntent().getStringExtra("contentUrl");
        this.docType = this.getIntent().getStringExtra("docType");

        // docTitle and docType are not checked; after finish() here, initLayout never runs and the
        // views stay unbound.
        if(StringHelper.isBlank(this.docId) || StringHelper.isBlank(this.contentId) || StringHelper.isBlank(this.contentUrl)){
            this.showToast("未传入有效参数!",Toast.LENGTH_SHORT);
            this.finish();
        }else{
            initLayout();
        }
    }

    /**
     * 基本UI处理事件
     */
    private void initLayout() {
        this.initTopBar(this.getResources().getString(R.string.top_title_doc_view_content));
        downloadBtn = (Button) findViewById(R.id.top_btn_opt);
        downloadBtn.setBackgroundResource(R.drawable.btn_download);
        downloadBtn.setOnClickListener(onClickListener);
        this.webView = (WebView) findViewById(R.id.wv_content);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true); //支持缩放
        // JavaScript and zoom are switched on before the page loads, so they apply to the content
        // loaded below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        try {
            // The match is exact and case-sensitive: ".doc" loads, while ".docx", ".DOC" or a null
            // type only show the download hint.
            if(".doc".equals(docType)){
                this.webView.loadUrl(this.contentUrl);
            }else{
                this.showToast("该正文不是word格式,不支持查看,请使用下载功能查看",Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            this.showToast("加载正文内容出错："+e.getMessage(),Toast.LENGTH_SHORT);
        }
    }

    /**
     * Created with the instance, before onCreate runs, so it already exists when initLayout
     * attaches it to the button.
     */
    private OnClickListener onClickListener = new OnClickListener(){
        public void onClick(View arg0) {
            intent = new Intent(DocContentActivity.this,FileDownloadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fileId", contentId);
            intent.putExtra("fileName", docTitle);
            // The file is identified by contentId, not docId, and is named after the document
            // title; isOpen and downloadType are passed as fixed values.
            intent.putExtra("isOpen",false);
            intent.putExtra("downloadType", 2);
            startActivity(intent);
        }
    };

}
