/*
 * Shows mail rows as a standard CheckBox list: icon, title, sender, time and a box that appears
 * only when the item's show flag is set. Check state lives on the items. The box listener writes
 * each change back by position, and checkAll and reverse change every item and then redraw the
 * rows.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.MailListInfo;

import java.util.ArrayList;

/**
 * 公文，邮件Adapter
 */
public class MailListNewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MailListInfo> mailList;
    private LayoutInflater inflater;

    public MailListNewAdapter(Context context, ArrayList<MailListInfo> mailList) {
        this.context = context;
        this.mailList = mailList;
        inflater = LayoutInflater.from(context);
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
        MailListInfo mli = mailList.get(position);
        Holder holder;

        // A Holder is filled on each call but never stored, and a fresh row is inflated every
        // time, so convertView is not reused.
        holder = new Holder();
        View view = inflater.inflate(R.layout.mail_list_item, null);

        holder.imageView = (ImageView) view.findViewById(R.id.listitem_pic);
        holder.titleTextView = (TextView) view.findViewById(R.id.listitem_title);
        holder.releaseTextView = (TextView) view.findViewById(R.id.listitem_release);
        holder.dateTextView = (TextView) view.findViewById(R.id.listitem_date);
        holder.checkBox = (CheckBox) view.findViewById(R.id.listitem_icon);

        // The box has no listener yet, so these setChecked calls only draw the state and do not
        // touch the item.
        holder.checkBox.setChecked(false);
        holder.view = view;

        holder.imageView.setBackgroundResource(mli.getMailIcon());
        holder.titleTextView.setText(StringHelper.ToDBC(mli.getMailTitle()));
        holder.releaseTextView.setText("发件人：" + mli.getMailSender());
        holder.dateTextView.setText("时间：" + mli.getMailTime());

        if (mli.isShowState()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (mli.isCheckState()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // The listener is attached only after the saved state is drawn. Because position is
            // final, each row's listener updates its own item.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mailList.get(position).setCheckState(isChecked);
                }
            });

        } else {
            // Hidden boxes get no listener and are drawn unticked; the item's flag is kept.
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }

        return holder.view;
    }

    /**
     * Ticks every item, including those whose box is hidden.
     */
    public void checkAll() {
        for (MailListInfo mli : mailList) {
            mli.setCheckState(true);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Flips each item's flag, so ticked items become unticked and the rest become ticked. The
     * redraw then shows the new boxes.
     */
    public void reverse() {
        for (MailListInfo mli : mailList) {
            mli.setCheckState(!mli.isCheckState());
        }
        this.notifyDataSetChanged();
    }

    public class Holder {
        private ImageView imageView;
        private TextView titleTextView;
        private TextView releaseTextView;
        private TextView dateTextView;
        private CheckBox checkBox;
        private View view;
    }
}
