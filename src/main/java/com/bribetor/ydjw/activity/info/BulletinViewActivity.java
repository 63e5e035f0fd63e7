/*
 * Bulletin detail screen that only runs the base activity's setup and sets no layout.
 */
package com.bribetor.ydjw.activity.info;

import android.os.Bundle;

import com.bribetor.ydjw.activity.BaseActivity;

/**
 * 
 * @Title: 电子公告详细
 */
public class BulletinViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
