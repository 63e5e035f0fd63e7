/*
 * Shows one personal contact's details, which arrive as string extras, and turns taps on the
 * number fields into phone calls and the message button into a send-message screen. onCreate reads
 * the seven extras into fields and builds a Contact holding only id, name and phone. It then calls
 * initView, which binds every view and listener from those fields, so they must be filled first.
 * The edit button hands the same raw extras on to ConPersonalEdit and closes this screen.
 */
package com.bribetor.ydjw.activity.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.util.RegexlUtils;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.mail.MailAddActivity;
import com.bribetor.ydjw.activity.message.MesSendActivity;
import com.bribetor.ydjw.domain.Contact;

/**
 * 个人联系人查看信息类
 */
public class ConPersonalViewActivity extends BaseActivity {

    /**
     * Raw values from the launching intent's extras of the same keys; each is null when that extra
     * was not supplied.
     */
    private String id;
    private String name;
    private String post;
    private String phone;
    private String office;
    private String family;
    private String email;

    private TextView nameView;
    private TextView postView;
    private TextView phoneView;
    private TextView officeView;
    private TextView familyView;
    private TextView emailView;
    private TextView toPhone;
    private TextView toMsg;

    private Button btnEdit;
    /**
     * Carries only id, name and phone; post, office, family and email are never copied into it.
     */
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_personal_view);
        activity = this;
        // activity and intent are fields of BaseActivity, not declared here; the click listeners
        // below reuse both.
        intent = this.getIntent();
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        post = intent.getStringExtra("post");
        phone = intent.getStringExtra("phone");
        office = intent.getStringExtra("office");
        family = intent.getStringExtra("family");
        email = intent.getStringExtra("email");

        contact = new Contact();
        contact.setId(id);
        contact.setUserName(name);
        contact.setUserPhone(phone);
        initView();
    }

    private void initView() {
        initTopBar("联系人");
        btnEdit = (Button) findViewById(R.id.top_btn_opt); // 编辑
        btnEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(activity, ConPersonalEdit.class);
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("post", post);
                intent.putExtra("phone", phone);
                intent.putExtra("office", office);
                intent.putExtra("family", family);
                intent.putExtra("email", email);
                activity.startActivity(intent);
                // Finishing removes this view from the back stack, so leaving the editor does not
                // come back here.
                activity.finish();
            }
        });
        nameView = (TextView) findViewById(R.id.con_view_name);
        nameView.setText(name);
        postView = (TextView) findViewById(R.id.con_view_post);
        // Shows the post in brackets, e.g. "clerk" becomes "[clerk]", while null or empty gives an
        // empty label; the field itself stays raw, so the edit screen gets the unbracketed value.
        postView.setText(post == null || post.equals("") ? "" : "[" + post
                + "]");
        phoneView = (TextView) findViewById(R.id.con_view_phone);
        phoneView.setText(phone);
        officeView = (TextView) findViewById(R.id.con_view_office);
        officeView.setText(office);
        familyView = (TextView) findViewById(R.id.con_view_family);
        familyView.setText(family);
        emailView = (TextView) findViewById(R.id.con_view_email);
        emailView.setText(email);
        // Each number view dials its own value; toPhone rejects any value that is missing or not a
        // valid number.
        phoneView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toPhone(phone);
            }
        });
        officeView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toPhone(office);
            }
        });
        familyView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toPhone(family);
            }
        });
        // The separate call button dials the phone field, never office or family.
        toPhone = (TextView) findViewById(R.id.con_view_tophone);
        toPhone.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toPhone(phone);
            }
        });
        toMsg = (TextView) findViewById(R.id.con_view_tomsg);
        toMsg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The Contact is put into Cache.conUnitSel under its id before MesSendActivity
                // starts, so the entry is there when that screen opens.
                Cache.conUnitSel.put(id, contact);
                Intent intent = new Intent(activity, MesSendActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Null, empty, or a value RegexlUtils.isPhone refuses shows a long toast and stops. Otherwise
     * a tel: URI is built, e.g. 12345 becomes tel:12345, and ACTION_CALL places the call at once
     * instead of only opening the dialer.
     */
    private void toPhone(String phone) {
        if (phone == null || phone.equals("") || !RegexlUtils.isPhone(phone)) {
            showToast("电话号码有误", Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + phone));
        activity.startActivity(intent);
    }

    private void toEmail() {
        Cache.conUnitSel.put(id, contact);
        Intent intent = new Intent(activity, MailAddActivity.class);
        activity.startActivity(intent);
    }

}
