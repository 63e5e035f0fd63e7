/*
 * Fills one row per FeedbackListInfo with an icon, a title, content and an id, and marks the
 * newest entries with an extra image. Each call reads only the item at that position.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.FeedbackListInfo;

import java.util.ArrayList;

/**
 * 问题反馈列表
 *
 */
public class FeedbackListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<FeedbackListInfo> arrayList;

    public FeedbackListAdapter(Context context, ArrayList<FeedbackListInfo> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public FeedbackListInfo getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused, so every field is set
        // from the item here.
        View view = layoutInflater.inflate(R.layout.layout_feedback_list_listitem, null);
        FeedbackListInfo feedbackListInfo = arrayList.get(position);

        ImageView iconImageView = (ImageView) view.findViewById(R.id.listitemad_pic);
        TextView titleTextView = (TextView) view.findViewById(R.id.listitemad_title);
        TextView contentTextView = (TextView) view.findViewById(R.id.listitemad_content);
        TextView idTextView = (TextView) view.findViewById(R.id.listitemad_id);
        ImageView imageImageView = (ImageView) view.findViewById(R.id.listitemad_image);

        // The icon value is used as a drawable resource id.
        iconImageView.setBackgroundResource(feedbackListInfo.getFeedbackIcon());
        titleTextView.setText(feedbackListInfo.getFeedbackTitle());
        contentTextView.setText(feedbackListInfo.getFeedbackContent());
        idTextView.setText(feedbackListInfo.getFeedbackId());

        // INVISIBLE rather than GONE keeps the image's space, so the row's layout is the same
        // whether or not the mark shows.
        if (feedbackListInfo.getIfNewest()) {
            imageImageView.setVisibility(View.VISIBLE);
        } else {
            imageImageView.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
