/*
 * Talks to the schedule service for calendar data. syncCalendar chains two posts: it sends the
 * local sync flag from CalendarDBHelper, hands the returned SCHEDULE rows to the local database,
 * then posts the ids that helper returns to the update endpoint. The other methods each build one
 * parameter list on top of the SID, post it to a schedule endpoint and parse the reply with
 * getResult. Each call overwrites resultJSON, and syncCalendar also keeps its result in resInfo.
 */
package com.bribetor.ydjw.client;

import android.content.Context;
import android.util.Log;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.ydjw.activity.calendar.CalendarHelper;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class CalendarClient extends BaseClient{

	public ResponseObject syncCalendar(Context context) throws Exception {
		try {
			CalendarDBHelper calendarDB = new CalendarDBHelper(context);
			List<BasicNameValuePair> nameValueParis = createReqParam();
			// The GET_ALL value comes from syncAll on the local database helper.
			nameValueParis.add(new BasicNameValuePair("GET_ALL", calendarDB.syncAll()));
			resultJSON = HttpClient.post("/nma/mbe/schedule_list", nameValueParis);
			resInfo = getResult(resultJSON);
			// A success code of 0 means the query worked, and only then are rows applied locally.
			if (null != resInfo && resInfo.getSuccess() == 0) {
				List<Map<String, String>> list = resInfo.getList("SCHEDULE");
				// With a missing or empty SCHEDULE list no update is posted, and the query
				// response is returned at the end instead.
				if(null != list && list.size() !=0){
					String deleteIds = calendarDB.syncSchedule(list);
					// A fresh list is built so the update carries only SID and CALENDAR_ID, not
					// GET_ALL.
					nameValueParis = createReqParam();
					nameValueParis.add(new BasicNameValuePair("CALENDAR_ID", deleteIds));
					resultJSON = HttpClient.post("/nma/mbe/schedule_update", nameValueParis);
					return getResult(resultJSON);
				}
			}else{
				// A non-zero success code is only logged; the failed response is still returned
				// below.
				Log.e("NMA", "同步日程-查询数据出错:"+resInfo.getMsg());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here, local or remote, is rethrown as a plain Exception with the
			// original message appended.
			throw new Exception("同步日程数据出错:"+e.getMessage());
		}
		return resInfo;
	}
	
	public ResponseObject save(String calendarId,String title,String remarks,
			String startTime,String endTime,Integer isImport,String remindStatus,
			Integer remindTime, String mandatoryId)throws Exception {
		List<BasicNameValuePair> nameValueParis=createReqParam();
		nameValueParis.add(new BasicNameValuePair("CALENDAR_ID", calendarId));
		nameValueParis.add(new BasicNameValuePair("TITLE", title));
		nameValueParis.add(new BasicNameValuePair("REMARKS", remarks));
		nameValueParis.add(new BasicNameValuePair("STARTTIME", startTime));
		nameValueParis.add(new BasicNameValuePair("ENDTIME", endTime));
		// String.valueOf on a null Integer yields the text "null", so IMPORT and REMIND_TIME are
		// sent as that text rather than as a null value.
		nameValueParis.add(new BasicNameValuePair("IMPORT", String.valueOf(isImport)));
		nameValueParis.add(new BasicNameValuePair("REMIND_STATUS", remindStatus));
		nameValueParis.add(new BasicNameValuePair("REMIND_TIME", String.valueOf(remindTime)));
		nameValueParis.add(new BasicNameValuePair("MANDATORY_ID", mandatoryId));
		resultJSON= HttpClient.post("/nma/mbe/schedule_save",nameValueParis);
		return getResult(resultJSON);
	}

	public ResponseObject delete(String calendarId)throws Exception {
		List<BasicNameValuePair> nameValueParis=createReqParam();
		nameValueParis.add(new BasicNameValuePair("CALENDAR_ID",calendarId));
		resultJSON= HttpClient.post("/nma/mbe/schedule_delete",nameValueParis);
		return getResult(resultJSON);
	}

	public ResponseObject canAgent()throws Exception {
		List<BasicNameValuePair> nameValueParis=createReqParam();
		resultJSON= HttpClient.post("/nma/mbe/schedule_agent",nameValueParis);
		return getResult(resultJSON);
	}

	public ResponseObject getAgentUser() throws Exception {
		List<BasicNameValuePair> nameValueParis=createReqParam();
		// Whatever CalendarHelper.AGENT_ID holds at call time is sent as AGENT_ID.
		nameValueParis.add(new BasicNameValuePair("AGENT_ID", CalendarHelper.AGENT_ID));
		resultJSON= HttpClient.post("/nma/mbe/schedule_agent_list",nameValueParis);
		return getResult(resultJSON);
	}
}
