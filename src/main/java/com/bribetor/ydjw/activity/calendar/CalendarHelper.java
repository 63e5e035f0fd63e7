/*
 * Holds static state shared by the calendar screens. It keeps the agent settings, the DATA_CHANGED
 * flag set after local saves, and schedules, a per-month cache of day numbers that have entries.
 * getSchedules loads one month's days from CalendarDBHelper into that cache, and clear resets
 * everything except DATA_CHANGED.
 */
package com.bribetor.ydjw.activity.calendar;

import android.content.Context;
import android.util.Log;

import com.bribetor.util.LogUtils;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarHelper {
	public static String AGENT_ID;
	public static Boolean CAN_AGENT = false;
	public static Boolean DATA_CHANGED = false;
	public static List agentUser = new ArrayList();
    //存放日历数据 格式  key=[yyyy-mm] value=[1,2,...]
	public static Map<String,Set<Integer>> schedules = new HashMap<String,Set<Integer>>();
	private static final String LOGTAG = LogUtils.makeLogTag(CalendarHelper.class);
	/**
	 * Created on the first getSchedules call from the context given there, then reused for later
	 * calls.
	 */
	private static CalendarDBHelper dbHelper=null;
	
    /**
     * 清空各相关数据
     */
    public static void clear(){
    	AGENT_ID = null;
    	CAN_AGENT = false;
    	agentUser.clear();
    	schedules.clear();
    }
    
	/**
	 * 获取日历数据
	 * @param context
	 * @param currYear 指定年
	 * @param currMonth 指定月
	 */
    public static void getSchedules(Context context,int currYear,int currMonth){
    	try {
    		if(dbHelper == null)
    			dbHelper = new CalendarDBHelper(context);
    		// Pads the month for the query key, so month 3 becomes "03".
    		String month = currMonth < 10 ? "0"+currMonth : String.valueOf(currMonth);
    		String currMonth2 = currYear +"-"+ month;
    		Set<String> date = dbHelper.queryByMonth(currMonth2);
    		Set<Integer> data = new HashSet<Integer>();
    		int day;
    		for(String dat : date){
    			// Keeps only strings containing the "yyyy-MM" key; characters 8 to 10 hold the
    			// day, so "…-07 …" yields 7.
    			if(dat.indexOf(currMonth2)!=-1){
	    			day = Integer.parseInt(dat.substring(8,10).replaceAll(" ", ""));
	    			data.add(day);
    			}
    		}
			// Stored under the unpadded key, so month 3 is saved as year + "-3"; readers must
			// build the key the same way.
			schedules.put(currYear +"-"+ currMonth, data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "查询日程月视图出错:"+e.getMessage());
		}
    }
    
}
