/*
 * Shows feedback entries as rows of title, time and content, and colors each row by the entry's
 * feedback flag. Entries whose flag is false get a tinted row background and their own title
 * color. The rest keep the layout's background and only take a different title color.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.FeedbackViewListInfo;

import java.util.ArrayList;

/**
 * 系统反馈列表
 *
 */
public class FeedbackViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<FeedbackViewListInfo> fvliArrayList;
    private LayoutInflater layoutInflater;

    public FeedbackViewAdapter(Context context,ArrayList<FeedbackViewListInfo> fvliArrayList) {
        this.context = context;
        this.fvliArrayList = fvliArrayList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return fvliArrayList.size();
    }

    @Override
    public FeedbackViewListInfo getItem(int position) {
        return fvliArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so the background set below never leaks into a later row
        // and the else branch need not reset it.
        View view = layoutInflater.inflate(R.layout.sys_feedback_list_item,null);
        FeedbackViewListInfo fvli = fvliArrayList.get(position);

        // The row's root container, whose background marks entries whose feedback flag is false.
        RelativeLayout ll = (RelativeLayout)view.findViewById(R.id.sys_feedback_list_item_ll);
        TextView titleTextView = (TextView)view.findViewById(R.id.sys_feedback_list_item_title);
        TextView timeTextView = (TextView)view.findViewById(R.id.sys_feedback_list_item_time);
        TextView contentTextView = (TextView)view.findViewById(R.id.sys_feedback_list_item_content);
        
        
        titleTextView.setText(fvli.getTitle());
        timeTextView.setText(fvli.getTime());
        contentTextView.setText(fvli.getContent());

        // Colors are read from resources through the context given to the constructor, which must
        // stay valid while rows are drawn.
        if(!fvli.getIfFeedback()){
            // title字体颜色
            ll.setBackgroundColor(context.getResources().getColor(
                    R.color.feedback_view_bg));
            titleTextView.setTextColor(context.getResources().getColor(
                    R.color.feedback_view_review_title));
        }else{
            // title字体颜色
            titleTextView.setTextColor(context.getResources().getColor(
                    R.color.option_text_color));
        }
        

        return view;
    }
}
