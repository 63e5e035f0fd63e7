/*
 * Lists documents and folders from DocumentManagerListInfo items, each row with a type icon, a
 * title, a detail line and an optional check box. Selection lives on the items themselves: the box
 * listener, checkAll and reverse all set each item's checked flag, and getView reads it back
 * whenever a row is drawn. The item's show flag decides whether a box appears at all.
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

import com.bribetor.util.AndroidHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.domain.DocumentManagerListInfo;

import java.util.ArrayList;

public class DocumentManagerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<DocumentManagerListInfo> dmlInfos;

    public DocumentManagerAdapter(Context context, ArrayList<DocumentManagerListInfo> dmlInfos) {
        this.context = context;
        this.dmlInfos = dmlInfos;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dmlInfos.size();
    }

    @Override
    public DocumentManagerListInfo getItem(int position) {
        return dmlInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so no state carries over from another position.
        View view = inflater.inflate(R.layout.info_document_manager_list_item,null);
        final DocumentManagerListInfo mdli = dmlInfos.get(position);

        ImageView picImageView = (ImageView)view.findViewById(R.id.info_document_manager_listitem_pic);
        TextView tvTitle = (TextView)view.findViewById(R.id.info_document_manager_listitem_title);
        TextView tvContent = (TextView)view.findViewById(R.id.info_document_manager_listitem_content);
        CheckBox cbox = (CheckBox)view.findViewById(R.id.info_document_manager_listitem_checkbox);

        picImageView.setBackgroundResource(AndroidHelper.getTypePic(mdli.getExtension()));
        tvTitle.setText(mdli.getName());
        // For a file the size field must hold a whole byte count, because Long.parseLong throws
        // otherwise. For a folder the same field is shown as it stands.
        if(!mdli.getExtension().equals("folder")){
            tvContent.setText("创建人："+mdli.getUserName()+"  |  文档大小："+getShowFileSize(Long.parseLong(mdli.getRealSize())));
        }else{
        tvContent.setText(mdli.getRealSize());}

        // The checked state is restored before the listener is attached, so this set does not
        // write back to the item.
        if(mdli.getIfShow()){
            cbox.setVisibility(View.VISIBLE);

            if(mdli.getIfChecked()){
                cbox.setChecked(true);
            }else{
                cbox.setChecked(false);
            }

            cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dmlInfos.get(position).setIfChecked(isChecked);
                }
            });

        }else{
            // Hidden boxes are also cleared on screen, but the item's own flag is left as it is.
            cbox.setVisibility(View.GONE);
            cbox.setChecked(false);
        }

        return view;
    }

    /**
     * Picks the largest unit the value reaches and truncates by integer division. For example, 900
     * gives "900B", 1536 gives "1KB", and 5000000 gives "4MB".
     */
    private String getShowFileSize(long fileSize){
        if(fileSize < 1024){
            return fileSize+"B";
        }else if(fileSize < 1024*1024){
            return fileSize/1024+"KB";
        }else{
            return fileSize/(1024*1024)+"MB";
        }
    }

    /**
     * Changes only the items. Rows already drawn show the new state once the list asks for views
     * again.
     */
    public void checkAll(){
        for (DocumentManagerListInfo dmli:dmlInfos) {
            dmli.setIfChecked(true);
        }
    }

    /**
     * Flips each item's flag, so ticked items become unticked and the rest become ticked.
     */
    public void reverse(){
        for (DocumentManagerListInfo dmli:dmlInfos) {
            dmli.setIfChecked(!dmli.getIfChecked());
        }
    }

}
