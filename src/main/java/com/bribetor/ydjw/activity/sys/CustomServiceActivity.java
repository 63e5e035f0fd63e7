/*
 * Contact screen offering a phone call and a chat-app launch. onCreate builds an HTML snippet for
 * the tips view. forClick, wired from the layout by view id, either dials the number shown in
 * contentTextView or launches the first installed of three chat-client packages, checked with
 * isAvilible. If none of them is installed, a dialog offers a download.
 */
package com.bribetor.ydjw.activity.sys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.List;

public class CustomServiceActivity extends BaseActivity {

	private TextView contentTextView;
	private TextView qqTipsTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_custom_service);

		initTopBar(getResources().getString(R.string.top_title_sys_custom_service));

		contentTextView = (TextView) findViewById(R.id.custom_service_ll_content);
		qqTipsTextView = (TextView) findViewById(R.id.sys_custom_service_qq_tips);
		// Wrapped in pre with eight non-breaking spaces as an indent, and Html.fromHtml renders
		// the service id in bold.
		StringBuffer qq = new StringBuffer();
		qq.append("<pre>");
		qq.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		qq.append(StringHelper.ToDBC(this.getResources().getString(R.string.qq_tips)));
		qq.append("<b>");
		qq.append(this.getResources().getString(R.string.qq_service));
		qq.append("</b>。</pre>");
		qqTipsTextView.setText(Html.fromHtml(qq.toString()));
	}

	//按钮action
	public void forClick(View view) {
		switch (view.getId()) {
			case R.id.iv_phone_outer:
				// Hyphens are stripped before the tel URI is built, so a shown "12-34" dials
				// "tel:1234"; ACTION_CALL places the call directly and needs the call-phone
				// permission.
				Uri uri = Uri.parse("tel:" + contentTextView.getText().toString().replace("-",""));  
		        Intent it = new Intent(Intent.ACTION_CALL, uri);  
		        startActivity(it); 
				break;
			case R.id.iv_qq_outer:
				// Package names are tried in this order, and each break leaves the switch once one
				// launches, so the later checks and the dialog run only when none is installed.
				if(isAvilible(this, "com.tencent.mobileqq")){
					Intent i = getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");  
	                startActivity(i);
	                break;
				}
				if(isAvilible(this, "com.tencent.qq")){
					Intent i = getPackageManager().getLaunchIntentForPackage("com.tencent.qq");  
	                startActivity(i);
	                break;
				}
				if(isAvilible(this, "com.tencent.mqq")){
					Intent i = getPackageManager().getLaunchIntentForPackage("com.tencent.mqq");  
	                startActivity(i);
	                break;
				}
				new AlertDialog.Builder(CustomServiceActivity.this).setTitle("提示").setMessage("您尚未安装手机QQ软件，是否下载？")
				
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Assigns the inherited intent field and opens the fixed download address
						// with a view intent.
						intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://softfile.3g.qq.com/android/45592/590015/mobileqq_2012_3.0_android_build0190.apk"));
						startActivity(intent);
						dialog.dismiss();
					}
				}).setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				break;
			default:
				break;
		}
	}
	
	/**
	 * 判断是否安装了指定包名的程序
	 */
	private boolean  isAvilible(Context context, String packageName){
        // Collects every installed package name and tests membership; a null package list leaves
        // the collection empty, so the result is false.
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){                
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
	}
}
