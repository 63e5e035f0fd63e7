/*
 * Demonstrates the pull-to-refresh DropDownListView. Three fixed strings are shown through an
 * anonymous BaseAdapter that builds one TextView per row. On a refresh gesture the listener waits
 * four seconds, appends one row, notifies the adapter and then tells the list the refresh is over.
 * A small AsyncTask is also declared whose only visible effect is hiding the inherited progress
 * dialog.
 */
package com.bribetor.ydjw.activity.example;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.components.DropDownListView;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.List;

public class ExampleDropListViewActivity extends BaseActivity {

    private DropDownListView listView;
    private BaseAdapter adapter;
    private List<String> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_listview);
        data = new ArrayList<>();
        data.add("a");
        data.add("b");
        data.add("c");
        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //根据position返回相应的View
                TextView tv = new TextView(getApplicationContext());
                tv.setText(data.get(position));
                return tv;
            }

            @Override
            public long getItemId(int position) {
                // Item ids and items are fixed placeholders; rows are drawn only from getCount and
                // getView, which both read data.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                //返回一共包含多少条目
                return data.size();
            }
        };
        listView = (DropDownListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setonRefreshListener(new DropDownListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                try {
                    // The 4000 ms pause blocks whatever thread DropDownListView uses to call
                    // onRefresh, and only then is the row added.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                data.add("刷新后添加的内容");
                adapter.notifyDataSetChanged();
                // notifyDataSetChanged comes first so the new row is in place when the list leaves
                // its refreshing state.
                listView.onRefreshComplete();  //通知ListView刷新完毕。
            }
        });
    }


    /**
     * doInBackground does no work and always returns true; onPostExecute just hides the inherited
     * progressDialog if one exists.
     */
    private class loadDataTask extends AsyncTask<String, Integer, Boolean> {
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.hide();
            }

        }
    }
}
