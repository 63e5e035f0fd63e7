package com.bribetor.ydjw.activity.info;

import android.app.Activity;

/**
 * 电子公告新建
 */
public class BulletinAddActivity extends Activity {
}
