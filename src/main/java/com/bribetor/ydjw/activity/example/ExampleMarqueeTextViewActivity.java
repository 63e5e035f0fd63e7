/*
 * Shows the exam_marqee_textview layout; onCreate only sets that content view, with no list,
 * adapter or data setup.
 */
package com.bribetor.ydjw.activity.example;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.bribetor.components.DropDownListView;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.util.List;

public class ExampleMarqueeTextViewActivity extends BaseActivity {

    private DropDownListView listView;
    private BaseAdapter adapter;
    private List<String> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_marqee_textview);
    }

}
