/*
 * Binds a list of notice maps to rows showing title, send time, sender and read state. Every row
 * is inflated anew from the map at its position, with keys read by fixed upper-case names.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.List;
import java.util.Map;

public class NoticeListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> data;
    private LayoutInflater inflater;

    public NoticeListAdapter(Context context,List<Map<String, String>> data) {
        this.context = context;
        this.data = data;

        inflater = LayoutInflater.from(context);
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

    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> map = this.data.get(position);
        View view = inflater.inflate(R.layout.notice_list_item, null);
        TextView tv = (TextView) view.findViewById(R.id.notice_title);
        tv.setText(map.get("BULLETIN_TITLE"));
        tv = (TextView) view.findViewById(R.id.notice_date);
        // Cuts the send time at its last colon, dropping the seconds: "10:30:45" becomes "10:30".
        // A value with no colon makes lastIndexOf return -1, and substring then throws.
        tv.setText(map.get("SEND_TIME").substring(0, map.get("SEND_TIME")
                .lastIndexOf(":")));
        tv = (TextView) view.findViewById(R.id.notice_author);
        tv.setText(map.get("BULLETIN_SENDER"));
        tv = (TextView) view.findViewById(R.id.notice_isread);
        String isRead = map.get("BULLETIN_STATE");
        tv.setText(isRead);
        // The state text is shown as given. The unread label gets the highlight colour, the read
        // label is made INVISIBLE so it keeps its space, and any other value keeps the default
        // colour.
        if(isRead.equals("未读")){
            tv.setTextColor(context.getResources().getColor(R.color.option_text_color));
        }else if(isRead.equals("已读")){
            tv.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
