/*
 * Shows mail rows with an icon, title, sender and time, plus an image-based check mark that
 * appears only when the item's show flag is set. Rows are recycled through a Holder kept in the
 * view's tag. The mark's own tag is a map of the row index and a flag string. Clicks and
 * changeCheckState flip both the drawing and the item's check state through that map. checkAll and
 * checkReverse change the items and then redraw every row.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.MailListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 邮件Adapter
 *
 */
public class MailListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<MailListInfo> mailList ;


    public MailListAdapter(Context context, ArrayList<MailListInfo> mailList) {
        this.context = context;
        this.mailList = mailList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mailList.size();
    }

    @Override
    public MailListInfo getItem(int position) {
        return mailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MailListInfo mailListInfo = mailList.get(position);
        Holder holder;

        // Only a new row does the inflating and view lookups. A recycled row keeps its Holder in
        // the tag and is rebound below.
        if (convertView == null) {
            holder = new Holder();
            View view = layoutInflater.inflate(R.layout.mail_list_item, null);

            holder.picImageView = (ImageView) view.findViewById(R.id.listitem_pic);
            holder.titleTextView = (TextView) view.findViewById(R.id.listitem_title);
            holder.releaseView = (TextView) view.findViewById(R.id.listitem_release);
            holder.dateView = (TextView) view.findViewById(R.id.listitem_date);
            holder.checkImageView = view.findViewById(R.id.listitem_icon);

            // Starts with an unticked drawing; the bind below sets the real one each time.
            holder.checkImageView.setBackgroundResource(R.drawable.bg_checkbox2_normal);

            holder.view = view;
            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.picImageView.setBackgroundResource(mailListInfo.getMailIcon());
        holder.titleTextView.setText(StringHelper.ToDBC(mailListInfo.getMailTitle()));
        holder.releaseView.setText("发件人：" + mailListInfo.getMailSender());
        holder.dateView.setText("时间：" + mailListInfo.getMailTime());

        // The tag holds this row's index and a "flag" string that mirrors the box drawn on screen.
        // A new map is made on each bind, and the flag is set from the item's shown check state.
        Map<String, String> map = new HashMap<String, String>();
        map.put("pos", String.valueOf(position));
        map.put("flag", String.valueOf(mailListInfo.isShowState() && mailListInfo.isCheckState()));
        holder.checkImageView.setTag(map);

        // A new listener replaces the old one on every bind. It takes the index from the tag map
        // rather than from position, so a recycled view acts on the item it now shows.
        holder.checkImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks on a hidden mark are ignored.
                if (v.getVisibility() == View.VISIBLE) {
                    Map<String, String> map = (Map<String, String>) v.getTag();
                    // The tag's flag, not the item, decides which way to toggle; each bind sets
                    // the flag from the item.
                    if (map.get("flag").equals("true")) {
                        v.setBackgroundResource(R.drawable.bg_checkbox2_normal);
                        map.put("flag", "false");
                        v.setTag(map);
                        mailList.get(Integer.parseInt(map.get("pos"))).setCheckState(false);
                    } else {
                        v.setBackgroundResource(R.drawable.bg_checkbox2_checked);
                        map.put("flag", "true");
                        v.setTag(map);
                        mailList.get(Integer.parseInt(map.get("pos"))).setCheckState(true);
                    }
                }
            }
        });

        // Visibility and drawing are set after the tag, so the flag and the picture agree: a
        // hidden mark is always drawn unticked and its flag is "false".
        if(mailListInfo.isShowState()){
            holder.checkImageView.setVisibility(View.VISIBLE);
        }else{
            holder.checkImageView.setVisibility(View.GONE);
        }

        if (mailListInfo.isShowState() && mailListInfo.isCheckState()) {
            holder.checkImageView.setBackgroundResource(R.drawable.bg_checkbox2_checked);
        } else {
            holder.checkImageView.setBackgroundResource(R.drawable.bg_checkbox2_normal);
        }

        return holder.view;
    }


    /**
     * Cached child views of one row; view is the row root handed back to the list.
     */
    public class Holder {
        private ImageView picImageView;
        private TextView titleTextView;
        private TextView releaseView;
        private TextView dateView;
        private View checkImageView;
        private View view;
    }

    /**
     * Flips the check state of the row passed in as a view, judged by the item's state rather than
     * the tag flag. The item is found by the index already in the tag, and the tag then takes the
     * given position. Example: with tag pos "3" and item 3 ticked, a call with position 3 makes
     * item 3 unticked, sets flag "false" and draws the mark normal.
     */
    public void changeCheckState(int position, final View view) {
        // The view must be a RelativeLayout row that holds the check mark.
        RelativeLayout rl = (RelativeLayout) view;
        View ivTemp = rl.findViewById(R.id.listitem_icon);
        Map<String, String> map = (Map<String, String>) ivTemp.getTag();

        if (mailList.get(Integer.parseInt(map.get("pos"))).isCheckState()) {
            mailList.get(Integer.parseInt(map.get("pos"))).setCheckState(false);
            map.put("pos", String.valueOf(position));
            map.put("flag", "false");
            ivTemp.setBackgroundResource(R.drawable.bg_checkbox2_normal);
            ivTemp.setTag(map);
        } else {
            mailList.get(Integer.parseInt(map.get("pos"))).setCheckState(true);
            map.put("pos", String.valueOf(position));
            map.put("flag", "true");
            ivTemp.setBackgroundResource(R.drawable.bg_checkbox2_checked);
            ivTemp.setTag(map);
        }
    }

    /**
     * notifyDataSetChanged makes every visible row rebind, so the marks and tag flags follow the
     * new item states.
     */
    public void checkAll(){
        for (MailListInfo mli : mailList) {
            mli.setCheckState(true);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Items flip even when their mark is hidden, but the redraw still shows hidden marks as
     * unticked.
     */
    public void checkReverse(){
        for (MailListInfo mli : mailList) {
            mli.setCheckState(!mli.isCheckState());
        }
        this.notifyDataSetChanged();
    }
}
