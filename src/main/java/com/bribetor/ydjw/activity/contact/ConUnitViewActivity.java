/*
 * Shows one unit contact's details from string extras and lets the user call any of its three
 * numbers, or start a message or mail to it. onCreate reads the extras, puts the post in brackets
 * once, and builds a Contact holding only id, name and phone. It then calls initView, which binds
 * the views and listeners. The message and mail actions both put that Contact into
 * Cache.conUnitSel under its id before opening MesSendActivity or MailAddActivity. There is no
 * edit action here.
 */
package com.bribetor.ydjw.activity.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.util.RegexlUtils;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.mail.MailAddActivity;
import com.bribetor.ydjw.activity.message.MesSendActivity;
import com.bribetor.ydjw.domain.Contact;

public class ConUnitViewActivity extends BaseActivity {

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
    private TextView toEmail;
    private TextView toMsg;

    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_unit_view);
        activity = this;
        intent = this.getIntent();
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        post = intent.getStringExtra("post");
        // The post is turned into its display form here, e.g. "clerk" becomes "[clerk]", and null
        // or empty becomes an empty string, so later code must not add brackets again.
        post = post == null || post.equals("") ? "" : "[" + post + "]";
        phone = intent.getStringExtra("phone");
        office = intent.getStringExtra("office");
        family = intent.getStringExtra("family");
        email = intent.getStringExtra("email");
        // Only id, name and phone go into the Contact; the other extras are used only for display.
        contact = new Contact();
        contact.setId(id);
        contact.setUserName(name);
        contact.setUserPhone(phone);
        initView();
    }

    private void initView() {
        initTopBar("联系人");
        nameView = (TextView) findViewById(R.id.con_view_name);
        nameView.setText(name);
        postView = (TextView) findViewById(R.id.con_view_post);
        postView.setText(post);
        phoneView = (TextView) findViewById(R.id.con_view_phone);
        phoneView.setText(phone);
        officeView = (TextView) findViewById(R.id.con_view_office);
        officeView.setText(office);
        familyView = (TextView) findViewById(R.id.con_view_family);
        familyView.setText(family);
        emailView = (TextView) findViewById(R.id.con_view_email);
        emailView.setText(email);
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
        // The call button dials the phone field only, not office or family.
        toPhone = (TextView) findViewById(R.id.con_view_tophone);
        toPhone.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toPhone(phone);
            }
        });
        toEmail = (TextView) findViewById(R.id.con_view_tomail);
        toEmail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toEmail();
            }
        });
        toMsg = (TextView) findViewById(R.id.con_view_tomsg);
        toMsg.setOnClickListener(new OnClickListener(){
        public void onClick(View arg0) {
                // Same hand-off as toEmail: the Contact goes into Cache.conUnitSel under its id
                // before MesSendActivity starts.
                Cache.conUnitSel.put(id, contact);
                Intent intent = new Intent(activity, MesSendActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Null, empty, or input that RegexlUtils.isPhone refuses gets a long toast and no call.
     * Otherwise it dials at once through ACTION_CALL with a tel: URI, e.g. 12345 becomes
     * tel:12345.
     */
    private void toPhone(String phone) {
        if (phone == null || phone.equals("")
                || !RegexlUtils.isPhone(phone)) {
            showToast("电话号码有误", Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + phone));
        activity.startActivity(intent);
    }

    /**
     * Puts the Contact into Cache.conUnitSel under its id first, so the entry is in place when
     * MailAddActivity starts.
     */
    private void toEmail() {
        Cache.conUnitSel.put(id, contact);
        Intent intent = new Intent(activity, MailAddActivity.class);
        activity.startActivity(intent);
    }

}
