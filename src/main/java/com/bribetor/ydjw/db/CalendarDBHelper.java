/*
 * Stores one user's calendar schedules in the SQLite table PERSONAL_CALENDAR and turns stored rows
 * into calendar views. Rows are tagged with Cache.SID as USER_ID, and the month, date and keyword
 * queries and syncAll read only that user's rows. Month and date lookups first select candidate
 * rows in SQL, then calcScheduleByMonth and calcScheduleByDate expand repeating entries ("day",
 * "week", "month" or empty REMIND_TYPE) in Java, stepping with addDay. syncSchedule applies a
 * batch of remote changes inside one transaction, using isExist on the same open database to
 * choose update or insert. Every method except execSQL and isExist closes the database before
 * returning.
 */
package com.bribetor.ydjw.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribetor.util.Cache;
import com.bribetor.util.LogUtils;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "_CALENDAR.db"; // 保存的数据库文件名
    private final String LOGTAG = LogUtils.makeLogTag(CalendarDBHelper.class);
    public final String sql = "CREATE TABLE PERSONAL_CALENDAR ([ID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[CALENDAR_ID] VARCHAR(32) NOT NULL,[USER_ID]  VARCHAR(32),[TITLE]  VARCHAR(128),[CONTENT] VARCHAR(256),[IMPORT]  Integer,[START_TIME]  VARCHAR(19),[END_TIME]  VARCHAR(19),[REMIND_TIME]  Integer,[REMIND_TYPE]  VARCHAR(32),[FLAG] Integer );";

    public CalendarDBHelper(Context context) {
        // The database file name and schema version are passed here; raising the version number
        // makes SQLiteOpenHelper call onUpgrade on devices that already have the file.
        super(context, "NMA_CALENDAR.db", null, 4);
    }

    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist. The column order fixed here is what
        // the cursor indexes rely on: 0 ID, 1 CALENDAR_ID, 3 TITLE, 4 CONTENT, 5 IMPORT, 6
        // START_TIME, 7 END_TIME, 8 REMIND_TIME, 9 REMIND_TYPE. Times are 19-character "yyyy-MM-dd
        // HH:mm:ss" text, so the SQL comparisons later on are text comparisons.
        db.execSQL("CREATE TABLE PERSONAL_CALENDAR ([ID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[CALENDAR_ID] VARCHAR(32) NOT NULL,[USER_ID]  VARCHAR(32),[TITLE]  VARCHAR(128),[CONTENT] VARCHAR(256),[IMPORT]  Integer,[START_TIME]  VARCHAR(19),[END_TIME]  VARCHAR(19),[REMIND_TIME]  Integer,[REMIND_TYPE]  VARCHAR(32),[FLAG] Integer );");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the same CREATE statement as onCreate only when the table is missing, with no drop or migration of existing rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS PERSONAL_CALENDAR ([ID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[CALENDAR_ID] VARCHAR(32) NOT NULL,[USER_ID]  VARCHAR(32),[TITLE]  VARCHAR(128),[CONTENT] VARCHAR(256),[IMPORT]  Integer,[START_TIME]  VARCHAR(19),[END_TIME]  VARCHAR(19),[REMIND_TIME]  Integer,[REMIND_TYPE]  VARCHAR(32),[FLAG] Integer );");
    }


    /**
     * The caller owns the returned cursor and has to close it.
     */
    public Cursor execSQL(String sql) {
        //要获取查询的数据库，这里只需要读取,所以getReadableDatabase
        SQLiteDatabase db = CalendarDBHelper.this.getReadableDatabase();
        //rawQuery()方法的第二个参数为select语句中的选择参数时，才用到
        Cursor cursor = db.rawQuery(sql, null);
        //千万不要关闭数据库，否则Cursor对象就不能用了
        return cursor;
    }


    //插入数据
    public void insert(String title, String remark, String start,
                       String end, Integer isImport, String reminderType, Integer reminderTime, String snCode) throws Exception {
        SQLiteDatabase db = CalendarDBHelper.this.getWritableDatabase();
        String sql = "insert into PERSONAL_CALENDAR (TITLE,CONTENT,IMPORT,START_TIME,END_TIME," +
                "REMIND_TIME,REMIND_TYPE,USER_ID,CALENDAR_ID,FLAG) values (?,?,?,?,?,?,?,?,?,?)";
        try {
            // Array order must match the column list: remark fills CONTENT, Cache.SID fills
            // USER_ID, snCode fills CALENDAR_ID, and FLAG is set to 1.
            db.execSQL(sql,
                    new Object[]{title, remark, isImport, start, end,
                            reminderTime, reminderType, Cache.SID, snCode, 1});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "新增日程出错：" + e.getMessage());
            // The caller gets a plain Exception carrying only the message. The finally block still
            // closes the database first.
            throw new Exception("新增日程出错：" + e.getMessage());
        } finally {
            // Closing here means the next call reopens the database through the helper.
            db.close();
        }
    }


    //修改数据
    public void edit(int id, String title, String remark, String start,
                     String end, Integer isImport, String reminderType, int reminderTime, String snCode) throws Exception {
        SQLiteDatabase db = CalendarDBHelper.this.getWritableDatabase();
        // Matches one row by primary key. USER_ID is rewritten to the current Cache.SID and FLAG
        // is reset to 1 on every edit.
        String sql = "update PERSONAL_CALENDAR set TITLE = ?,CONTENT = ?,IMPORT = ?,START_TIME = ?," +
                "END_TIME = ?,REMIND_TIME = ?,REMIND_TYPE = ?,USER_ID = ?,CALENDAR_ID = ?,FLAG = ?  " +
                "where id = ?";
        try {
            // id comes last because it fills the where placeholder.
            db.execSQL(sql,
                    new Object[]{title, remark, isImport, start, end,
                            reminderTime, reminderType, Cache.SID, snCode, 1, id});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "编辑日程出错：" + e.getMessage());
            throw new Exception("编辑日程出错：" + e.getMessage());
        } finally {
            db.close();
        }

    }


    //设置无效
    public void invalid(int id) {
        SQLiteDatabase db = CalendarDBHelper.this.getWritableDatabase();
        try {
            // Unlike insert, edit and delete, failures here are only logged, so the caller gets no
            // exception.
            db.execSQL("update PERSONAL_CALENDAR set FLAG = ? where ID = ?",
                    new Object[]{false, id});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "设置日程无效出错：" + e.getMessage());
        } finally {
            db.close();
        }
    }

    //删除数据
    public void delete(int id) throws Exception {
        SQLiteDatabase db = CalendarDBHelper.this.getWritableDatabase();
        try {
            // id is an int, so the concatenated statement contains only digits after "ID =".
            db.execSQL("delete from PERSONAL_CALENDAR where ID = " + id);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "删除日程出错：" + e.getMessage());
            throw new Exception("删除日程出错：" + e.getMessage());
        } finally {
            db.close();
        }
    }


    //指定ID查询
    public Map queryByID(int id) {
        SQLiteDatabase db = CalendarDBHelper.this.getReadableDatabase();
        String sql = "select * from PERSONAL_CALENDAR where id = " + id;
        // res stays null only when the query throws. If no row matches, an empty map is returned
        // instead.
        Map res = null;
        try {
            Cursor cursor = db.rawQuery(sql, null);
            res = new HashMap();
            // ID is the primary key, so at most one row matches and moveToLast reads that row. ID,
            // USER_ID and FLAG are not copied into the map.
            if (cursor.moveToLast()) {
                res.put("CALENDAR_ID", cursor.getString(1));
                res.put("TITLE", cursor.getString(3));
                res.put("CONTENT", cursor.getString(4));
                res.put("IMPORT", cursor.getInt(5));
                res.put("START_TIME", cursor.getString(6));
                res.put("END_TIME", cursor.getString(7));
                res.put("REMIND_TIME", cursor.getInt(8));
                res.put("REMIND_TYPE", cursor.getString(9));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "指定ID查询日程出错：" + e.getMessage());
        } finally {
            db.close();
        }
        return res;
    }

    //指定月查询所有日程信息
    public Set<String> queryByMonth(String month) {
        // month must be "yyyy-MM"; for example, "2013-12" parses to year 2013 and month 12. A
        // missing "-" or a non-numeric part throws before any query runs.
        int endDate = TimeHelper.getMaxDayByYearMonth(Integer.parseInt(month.split("-")[0]), Integer.parseInt(month.split("-")[1]));
        // For "2013-12" with endDate 31, the bounds are "2013-12-01 23:59:59" and "2013-12-31
        // 00:00:00".
        String startTime = month + "-01 23:59:59";
        String endTime = month + "-" + endDate + " 00:00:00";
        // SQL AND binds tighter than OR, so inside the parentheses a row matches if it spans both
        // bounds, or its START_TIME starts with the month text, or its END_TIME does. The USER_ID
        // test applies to all three cases.
        String sql = "select * from PERSONAL_CALENDAR " +
                " where USER_ID = '" + Cache.SID
                + "' and (START_TIME <= '" + startTime
                + "' and END_TIME>= '" + endTime
                + "' or START_TIME like '" + month + "%'"
                + " or END_TIME like '" + month + "%'"
                + " ) order by START_TIME asc";
        List<Map> ls = new ArrayList<Map>();
        Map res;
        SQLiteDatabase db = CalendarDBHelper.this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                res = new HashMap();
                // Only the three fields that calcScheduleByMonth reads are collected.
                res.put("START_TIME", cursor.getString(6));
                res.put("END_TIME", cursor.getString(7));
                res.put("REMIND_TYPE", cursor.getString(9));
                ls.add(res);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "查询指定月的日程信息出错：" + e.getMessage());
        } finally {
            db.close();
        }
        // If the query failed, the expansion runs over whatever rows were collected before the
        // error.
        return calcScheduleByMonth(month, ls);
    }

    //指定日期获取日程数据
    public List<Map> queryByDate(String date) {
        // For "2013-12-01", a row matches if START_TIME <= "2013-12-01 23:59:59" and END_TIME >=
        // "2013-12-01 00:00:00" (it overlaps that day), or if it starts on that date.
        String startTime = date + " 23:59:59";
        String endTime = date + " 00:00:00";
        String sql = "select * from PERSONAL_CALENDAR " +
                " where USER_ID = '" + Cache.SID
                + "' and (START_TIME <= '" + startTime
                + "' and END_TIME>= '" + endTime
                + "' or START_TIME like '" + date + "%'"
                + " ) order by START_TIME asc";
        List<Map> ls = new ArrayList<Map>();
        Map res;
        SQLiteDatabase db = CalendarDBHelper.this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                res = new HashMap();
                res.put("ID", cursor.getInt(0));
                res.put("CALENDAR_ID", cursor.getString(1));
                res.put("TITLE", cursor.getString(3));
                res.put("CONTENT", cursor.getString(4));
                res.put("IMPORT", cursor.getInt(5));
                res.put("START_TIME", cursor.getString(6));
                res.put("END_TIME", cursor.getString(7));
                res.put("REMIND_TIME", cursor.getInt(8));
                res.put("REMIND_TYPE", cursor.getString(9));
                // Adds a drawable resource id to each row so list views can show it.
                res.put("ICON", R.drawable.icon_ring);
                ls.add(res);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "查询指定月的日程信息出错：" + e.getMessage());
        } finally {
            db.close();
        }
        // The SQL only yields candidates; repeat rules decide which rows actually fall on date.
        return calcScheduleByDate(date, ls);
    }

    //查询关键字相关的日程
    public List<Map> queryByKeyWord(String keyword) {
        String sql = "select * from PERSONAL_CALENDAR where USER_ID = ? and " +
                "( TITLE like ?  or CONTENT like ? ) " +
                "ORDER BY START_TIME asc";
        // The keyword is wrapped in % so it matches anywhere in TITLE or CONTENT. Any % or _ it
        // contains also acts as a LIKE wildcard.
        String likeKeyword = "%" + keyword + "%";
        List<Map> ls = new ArrayList<Map>();
        Map res;
        SQLiteDatabase db = CalendarDBHelper.this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Cache.SID), likeKeyword, likeKeyword});
            while (cursor.moveToNext()) {
                res = new HashMap();
                res.put("ID", cursor.getInt(0));
                res.put("CALENDAR_ID", cursor.getString(1));
                res.put("TITLE", cursor.getString(3));
                res.put("CONTENT", cursor.getString(4));
                res.put("IMPORT", cursor.getInt(5));
                // START_TIME is cut to its first 10 characters, the "yyyy-MM-dd" part, for
                // display.
                res.put("START_TIME", cursor.getString(6).substring(0,10));
                res.put("END_TIME", cursor.getString(7));
                res.put("REMIND_TIME", cursor.getInt(8));
                res.put("REMIND_TYPE", cursor.getString(9));
                res.put("ICON", R.drawable.icon_ring);
                ls.add(res);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "查询指定关键字的日程信息：" + e.getMessage());
        } finally {
            db.close();
        }
        return ls;


    }

    //同步日程
    public String syncSchedule(List<Map<String, String>> ls) throws Exception {
        String ids = "";
        SQLiteDatabase db = CalendarDBHelper.this.getWritableDatabase();
        String sqlAdd = "insert into PERSONAL_CALENDAR " +
                "(TITLE,CONTENT,IMPORT,START_TIME,END_TIME," +
                "REMIND_TIME,REMIND_TYPE,USER_ID,CALENDAR_ID,FLAG) " +
                "values (?,?,?,?,?,?,?,?,?,?)";
        String sqlUpd = "update PERSONAL_CALENDAR set TITLE = ?,CONTENT = ?,IMPORT = ?,START_TIME = ?,END_TIME = ? ," +
                "REMIND_TIME = ?,REMIND_TYPE = ?, USER_ID = ?,FLAG = ? " +
                "where CALENDAR_ID = ?";
        String sqlDel = "delete from PERSONAL_CALENDAR where CALENDAR_ID = ?";
        // All rows commit together. Any exception, such as parseInt failing on IMPORT, skips
        // setTransactionSuccessful, so endTransaction rolls the whole batch back and the exception
        // reaches the caller.
        db.beginTransaction();
        try {
        for (Map<String, String> m : ls) {
            String snCode = m.get("CALENDAR_ID");
            String state = m.get("STATE");
            // STATE "2" deletes every row with this CALENDAR_ID. A null or any other STATE is
            // treated as insert-or-update.
            if (state != null && state.equals("2")) {//删除
                db.execSQL(sqlDel, new Object[]{snCode});
            } else {
                // Incoming keys are renamed on the way in: REMARKS goes to CONTENT, STARTTIME and
                // ENDTIME go to the time columns, and REMIND_STATUS goes to REMIND_TYPE.
                String title = m.get("TITLE");
                String remark = m.get("REMARKS");
                // IMPORT is required; a null or non-numeric value throws and rolls the batch back.
                int isImport = Integer.parseInt(m.get("IMPORT"));
                String start = m.get("STARTTIME");
                String end = m.get("ENDTIME");
                String reminderType = m.get("REMIND_STATUS");
                // REMIND_TIME is optional and defaults to 0 when absent.
                int reminderTime = 0;
                if (m.get("REMIND_TIME") != null) {
                    reminderTime = Integer.parseInt(m.get("REMIND_TIME"));
                }
                // isExist runs on the same database inside the transaction, so it sees rows
                // inserted earlier in this batch. A repeated CALENDAR_ID therefore updates rather
                // than duplicates.
                if (isExist(snCode, db)) {
                    // FLAG 1 precedes snCode here because snCode fills the where placeholder, not
                    // a column.
                    db.execSQL(sqlUpd,
                            new Object[]{title, remark, isImport, start, end,
                                    reminderTime, reminderType, Cache.SID, 1, snCode});
                } else {
                    db.execSQL(sqlAdd,
                            new Object[]{title, remark, isImport, start, end,
                                    reminderTime, reminderType, Cache.SID, snCode, 1});
                }
            }
            // Every processed CALENDAR_ID is appended, deleted ones included, each followed by a
            // comma. Entries "a" and "b" give "a,b,"; an empty list returns "".
            ids += (snCode + ",");
        }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return ids;
    }

    //判断是否同步所有日程
    public String syncAll() {
        // count(ID) always returns exactly one row, so moveToLast reads that count.
        String sql = "select count(ID) from PERSONAL_CALENDAR where USER_ID  = '" + Cache.SID + "'";
        SQLiteDatabase db = CalendarDBHelper.this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            int count = 0;
            if (cursor.moveToLast()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            // The finally block still closes the database after this return.
            return (count > 0) ? "1" : "0";
        } catch (Exception e) {
            Log.d(LOGTAG, "判断是否需要同步所有日程出错：" + e.getMessage());
        } finally {
            db.close();
        }
        // Reached only when the query threw, so an error reports "0".
        return "0";
    }

    //判断指定的日程是否已经存在
    private boolean isExist(String snCode, SQLiteDatabase db) {
        String sql = "select count(ID) from PERSONAL_CALENDAR where CALENDAR_ID  = ?";
        boolean isExist = false;
        int count = 0;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(snCode)});
            if (cursor.moveToLast()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            isExist = (count > 0);
        } catch (Exception e) {
            Log.d(LOGTAG, "判断日程是否已存在出错：" + e.getMessage());
        }

        return isExist;
    }


    /**
     * 计算重复的日程
     *
     * @param month  指定月 2013-12
     * @param source 查询出的该月份所有日程数据
     */
    private Set<String> calcScheduleByMonth(String month, List<Map> source) {
        // Collects the distinct days that have a schedule; the HashSet drops duplicates when
        // several rows hit the same day.
        Set<String> set = new HashSet<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (Map m : source) {
                int step = 0;
                String reminderType = (String) m.get("REMIND_TYPE");
                String start = (String) m.get("START_TIME");
                String end = (String) m.get("END_TIME");
                Date ds = TimeHelper.convertToDate(start.substring(0, 10));
                Date de = TimeHelper.convertToDate(end.substring(0, 10));
                // The month window runs from day 01 to day 31 text for every month.
                Date tmps = TimeHelper.convertToDate(month.substring(0, 7) + "-01");
                Date tmpe = TimeHelper.convertToDate(month.substring(0, 7) + "-31");
                // An empty REMIND_TYPE marks a one-off entry, which is listed only when its start
                // falls in month.
                if (reminderType.equals("")) {
                    if (start.substring(0, 7).equals(month)) {
                        set.add(start.substring(0, 10));
                    }
                } else if (reminderType.equals("month")) {
                    // When the repetition ends in this month, a start day-of-month later than the
                    // end day means the last occurrence has passed. For example, start
                    // "2013-10-20" and end "2013-12-10" give 12-20 after 12-10, so the row is
                    // skipped.
                    if (month.equals(end.substring(0, 7))) {
                        tmps = TimeHelper.convertToDate(month + "-" + start.substring(8, 10));
                        tmpe = TimeHelper.convertToDate(month + "-" + end.substring(8, 10));
                        if (tmps.after(tmpe)) {
                            continue;
                        }
                    }
                    // Reuses the start's day and time in the requested month: start "2013-10-15
                    // 09:00:00" with month "2013-12" gives "2013-12-15 09:00:00".
                    set.add(month + start.substring(7));
                } else if (reminderType.equals("day")) {
                    step = 1;
                } else if (reminderType.equals("week")) {
                    step = 7;
                }
                // Any REMIND_TYPE other than the four handled ones leaves step at 0 and adds
                // nothing.
                if (step > 0) {
                    // Walks from the start date to the end date in steps of step days and keeps
                    // dates inside the month window. A weekly row from 2013-11-25 to 2013-12-20 in
                    // "2013-12" yields 12-02, 12-09 and 12-16; 11-25 lies before the window, and
                    // 12-23 passes the end date, which stops the loop.
                    while (ds.before(de) || ds.equals(de)) {
                        if ((ds.after(tmps) || ds.equals(tmps)) && (ds.before(de) || ds.equals(de)) && (ds.before(tmpe) || ds.equals(tmpe))) {
                            String sd = formatter.format(ds);
                            set.add(sd);
                        }
                        ds = addDay(ds, step);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "计算重复日程出错：" + e.getMessage());
        }
        return set;

    }

    /**
     * 计算指定日期重复的日程
     *
     * @param date   指定日期 2013-12-01
     * @param source 查询出的该日期所有日程数据
     */
    private List<Map> calcScheduleByDate(String date, List<Map> source) {
        // The returned maps are the same objects as in source, with START_TIME rewritten to
        // "HH:mm". For example, "2013-12-01 09:30:00" becomes "09:30".
        List<Map> list = new ArrayList<Map>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (Map m : source) {
                int step = 0;
                String reminderType = (String) m.get("REMIND_TYPE");
                String start = (String) m.get("START_TIME");
                String end = (String) m.get("END_TIME");
                Date ds = TimeHelper.convertToDate(start.substring(0, 10));
                Date de = TimeHelper.convertToDate(end.substring(0, 10));
                Date tmps = TimeHelper.convertToDate(date.substring(0, 7) + "-01");
                Date tmpe = TimeHelper.convertToDate(date.substring(0, 7) + "-31");
                if (reminderType.equals("")) {
                    if (start.substring(0, 10).equals(date)) {
                        m.put("START_TIME", start.substring(11, 16));
                        list.add(m);
                    }
                } else if (reminderType.equals("month")) {
                    // A monthly row matches on day-of-month alone; only rows that queryByDate's
                    // SQL let through reach this check.
                    if (date.substring(8, 10).equals(start.substring(8, 10))) {
                        m.put("START_TIME", start.substring(11, 16));
                        list.add(m);
                    }
                } else if (reminderType.equals("day")) {
                    step = 1;
                } else if (reminderType.equals("week")) {
                    step = 7;
                }
                if (step > 0) {
                    while (ds.before(de) || ds.equals(de)) {
                        if ((ds.after(tmps) || ds.equals(tmps)) && (ds.before(de) || ds.equals(de)) && (ds.before(tmpe) || ds.equals(tmpe))) {
                            String sd = formatter.format(ds);
                            // break stops the walk at the first match, so each row is added at
                            // most once.
                            if (sd.equals(date)) {
                                m.put("START_TIME", start.substring(11, 16));
                                list.add(m);
                                break;
                            }
                        }
                        ds = addDay(ds, step);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG, "计算重复日程出错：" + e.getMessage());
        }
        return list;
    }


    /**
     * 加天数
     *
     * @param source 原始时间
     * @param day    增量天数
     */
    private Date addDay(Date source, int day) {
        // Calendar.add on DAY_OF_MONTH carries over into the next month and year: 2013-12-30 plus
        // 7 days gives 2014-01-06.
        Calendar c = Calendar.getInstance();
        c.setTime(source);
        c.add(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

}
