/*
 * Provides notice-type tabs for a Gallery, each with a centred name and an underline shown only on
 * the selected position. setSelectedTab changes the selection and redraws only when the value
 * differs. setSelTab stores the value without any refresh.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.List;
import java.util.Map;

public class NoticeTypeAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String,String>> data;
    private LayoutInflater layoutInflater;
    /**
     * -1 matches no position, so no underline shows until a tab is selected.
     */
    private int selTab = -1;
    private int equmentWidth;

    public NoticeTypeAdapter(Context context,List<Map<String,String>> data,int equmentWidth) {
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
        this.equmentWidth = equmentWidth;
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int position) {
        return this.data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position,View convertView,ViewGroup parent) {
        Map<String,String> map = this.data.get(position);
        View view =layoutInflater.inflate(R.layout.notice_type_item, null);
        TextView tv = (TextView)view.findViewById(R.id.type_name);
        tv.setGravity(Gravity.CENTER);
        tv.setText(map.get("TALK_TYPE_NAME"));

        ImageView line = (ImageView)view.findViewById(R.id.type_line);
        if(position == selTab){
            line.setVisibility(View.VISIBLE);
        }else{
            line.setVisibility(View.GONE);
        }
        // Each tab is a third of the given width and 50 pixels high, so a width of 480 gives
        // 160-pixel tabs and three tabs fill the width. Integer division drops any remainder.
        view.setLayoutParams(new Gallery.LayoutParams((equmentWidth)/3, 50));

        return view;
    }


    public void setSelectedTab(int selectedTab) {
        // Skipping an unchanged value avoids a needless rebuild of every tab view.
        if (selectedTab != this.selTab) {
            this.selTab = selectedTab;
            //强制刷新，从而回调本类的getView()方法重新生成控件显示
            notifyDataSetChanged();
        }
    }

    public int getSelTab() {
        return selTab;
    }

    /**
     * Unlike setSelectedTab, this does not call notifyDataSetChanged, so the underline only moves
     * on the next redraw.
     */
    public void setSelTab(int selTab) {
        this.selTab = selTab;
    }
}
