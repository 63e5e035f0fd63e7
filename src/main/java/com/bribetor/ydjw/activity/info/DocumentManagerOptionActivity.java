/*
 * Shows a title-less choice screen with open, download and cancel buttons, and reports the user's
 * pick to the caller as the activity result. Open and download finish with RESULT_OK and an
 * "operType" extra of "open" or "download". Cancel and the first back press finish with
 * RESULT_CANCELED and no data. All three buttons share one click listener, which dispatches on the
 * view id.
 */
package com.bribetor.ydjw.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

/**
 * <p>
 * Title: 公文管理选项Activity
 * </p>
 * <p>
 * Description: 文件操作选择对话框
 * </p>
 */
public class DocumentManagerOptionActivity extends BaseActivity {
    private Button openButton = null;
    private Button downloadButton = null;
    private Button cancleButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, because Android throws if it
        // is requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_document_manager_option);

        openButton = (Button) this.findViewById(R.id.document_manager_optioin_open);
        openButton.setOnClickListener(clickListener);
        downloadButton = (Button) this.findViewById(R.id.document_manager_optioin_download);
        downloadButton.setOnClickListener(clickListener);
        cancleButton = (Button) this.findViewById(R.id.document_manager_optioin_cancle);
        cancleButton.setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, so holding the back key does not
        // repeat the cancel; super still handles the key afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            exitMethod();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitMethod() {
        // The new Intent goes into the inherited field but is not passed to setResult, so the
        // caller gets no extras on cancel.
        intent = new Intent();
        setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * This field initializer runs before onCreate, so the listener already exists when the buttons
     * are wired to it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.document_manager_optioin_open:
                intent = new Intent();
                intent.putExtra("operType", "open");
                setResult(RESULT_OK, intent);
                DocumentManagerOptionActivity.this.finish();
                break;
            case R.id.document_manager_optioin_download:
                intent = new Intent();
                intent.putExtra("operType", "download");
                setResult(RESULT_OK, intent);
                DocumentManagerOptionActivity.this.finish();
                break;
            case R.id.document_manager_optioin_cancle:
                exitMethod();
                break;
            default:
                break;
            }
        }
    };
}
