/*
 * Shows named entries, each with a check box, and keeps which ones are ticked so a caller can
 * collect them. Every entry starts ticked. The shared listener writes each change into
 * checkedState by row index, and getCheckUser reads those flags back.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocUserAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private boolean isBack;
    private String type;
    /**
     * One flag per entry, at the same index as list, filled only in the constructor.
     */
    private List<Boolean> checkedState=new ArrayList<Boolean>();
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    

    public DocUserAdapter(Context context, List ls, boolean flag,String t) {
    	list = ls;
    	isBack=flag;
    	type=t;
        layoutInflater = LayoutInflater.from(context);
        for (int i = 0; i < ls.size(); i++) {
        	checkedState.add(i,true);
		}
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int location) {
        return list.get(location);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int location, View arg1, ViewGroup arg2) {
        View view = layoutInflater.inflate(R.layout.calendar_agent_listitem,null);
        TextView tvName =  (TextView) view.findViewById(R.id.tv_name);
        CheckBox cbState =  (CheckBox) view.findViewById(R.id.cb_state);
        // The tag gives the shared listener this row's index.
        cbState.setTag(location);
        // The box has no listener yet at this point, so restoring the saved state writes nothing
        // back.
        cbState.setChecked(checkedState.get(location));
        Map data = list.get(location);
        // With the back flag set the key "name" is read. Otherwise type "user" reads USER_NAME,
        // "org" reads ORG_NAME, and any other type leaves the label as the layout has it.
        if(isBack){
        	 tvName.setText((String) data.get("name"));
        }else{
        	if("user".equals(type)){
        		tvName.setText((String) data.get("USER_NAME"));
        	}
        	if("org".equals(type)){
        		tvName.setText((String) data.get("ORG_NAME"));
        	}
        }
       
       
        cbState.setOnCheckedChangeListener(onCheckedChangeListener);
        return view;
    }
    
    /**
     * One listener serves every row and reads the index from the box's tag.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton btn, boolean on) {
            int location = (Integer) btn.getTag();
            checkedState.set(location,on);
        }
    };
    
    public List getCheckUser(){
    	List<Map<String, String>> selList = new ArrayList<Map<String, String>>(); 
    	// On an exception the trace is printed and the entries gathered so far are returned.
    	try {
			for (int i = 0; i < checkedState.size(); i++) {
				if (checkedState.get(i)) {
			    	selList.add(list.get(i));
			    } 
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return selList;
    }
}
