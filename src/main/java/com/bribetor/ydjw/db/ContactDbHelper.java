/*
 * Keeps a local SQLite copy of a contact directory: unit departments and their staff, unit groups
 * and their staff, personal groups and their members, plus one sync-status row. Each asy* method
 * replaces a whole table with server data in one transaction. The get* methods build SELECT text
 * and run it through queryData, returning a Cursor that the caller must close, or null on failure.
 * Values are placed into SQL literals only after escapeSql doubles their single quotes. The fixed
 * row id 'nam_asy' links onCreate, getAsyRecord and upDateAsyRecord.
 */
package com.bribetor.ydjw.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录数据库连接helper
 * 
 *
 */
public class ContactDbHelper extends SQLiteOpenHelper {
	private static final  String DATABASE_NAME ="nma.db";
	private static int DATABASE_VERSION =  1;    
	private Context context ; 
	
	public void openDB() {  
			
	}
	
	/**
	 * Passes name, factory and version straight to SQLiteOpenHelper, so callers choose the file
	 * and schema version; onCreate and onUpgrade run on the first getReadable/WritableDatabase
	 * call, not here.
	 */
	public ContactDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version){
		super(context,name,factory,version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Staff rows refer to departments only by dept_code and dept_name text copied at sync
		// time, not by a foreign key, so the two tables can be refilled independently.
		String unit_dep_org="CREATE TABLE [unit_dept_org] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[dept_id] VARCHAR(32) NOT NULL, " +
				"[par_dept_id] VARCHAR(32) NOT NULL,[dept_name] VARCHAR(64),[dept_code] VARCHAR(32),[org_id] VARCHAR(32),[dept_size] VARCHAR(32))"; 
		db.execSQL(unit_dep_org);
		String unit_dept_user= "CREATE TABLE [unit_dept_user] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[user_id] VARCHAR(32) NOT NULL, " +
				"[user_name] VARCHAR(32)  NOT NULL,[user_phone] VARCHAR(32) NOT NULL,[office_tel] VARCHAR(32),[home_tel] VARCHAR(32),[user_email] VARCHAR(32),[name_first_spell] VARCHAR(32)," +
				"[name_all_spell] VARCHAR(32),[dept_name] VARCHAR(128),[dept_code] VARCHAR(512))";
		db.execSQL(unit_dept_user);		
		String unit_group_org="CREATE TABLE [unit_group_org] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[group_id] VARCHAR(32) NOT NULL, " +
				"[group_name] VARCHAR(32) NOT NULL,[group_type] VARCHAR(32) NOT NULL,[group_size] VARCHAR(32))";
		db.execSQL(unit_group_org);
		String unit_group_user="CREATE TABLE [unit_group_user] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[user_id] VARCHAR(32) NOT NULL, " +
				"[user_name] VARCHAR(32) NOT NULL,[user_phone] VARCHAR(32)NOT NULL,[office_tel] VARCHAR(32),[home_tel] VARCHAR(32),[email] VARCHAR(32),[name_first_spell] VARCHAR(32),[name_all_spell] VARCHAR(32),[group_name] VARCHAR(128),[group_id] VARCHAR(512))";
		db.execSQL(unit_group_user);
		String personal_group_org= "CREATE TABLE [personal_group_org] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[group_id] VARCHAR(32) NOT NULL, " +
				"[group_name] VARCHAR(32) NOT NULL,[group_size] VARCHAR(32))";
		db.execSQL(personal_group_org);
		String personal_group_user= "CREATE TABLE [personal_group_user] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[user_id] VARCHAR(32) NOT NULL, " +
				"[user_name] VARCHAR(32) NOT NULL,[user_phone] VARCHAR(32)NOT NULL,[office_tel] VARCHAR(32),[home_tel] VARCHAR(32),[email] VARCHAR(32),[name_first_spell] VARCHAR(32),[name_all_spell] VARCHAR(32),[group_name] VARCHAR(128),[group_id] VARCHAR(512))";
		db.execSQL(personal_group_user);
		
		// Unlike the other tables, _id here is a caller-chosen text key rather than an
		// autoincrement integer, which lets the code address the single status row by name.
		String contact_asy_recond ="CREATE TABLE [contact_asy_recond] ([_id] VARCHAR(32) NOT NULL PRIMARY KEY, [user_name] VARCHAR(32),[asy_date] VARCHAR(32),[asy_version] VARCHAR(32),[is_success] VARCHAR(32))";
		db.execSQL(contact_asy_recond);
		// Seeds the one status row; upDateAsyRecord only updates and never inserts, so without
		// this row every sync record would be silently lost.
		String  add_asy_recond="insert into [contact_asy_recond](_id,user_name,asy_date,asy_version) values('nam_asy', '','','')";
		db.execSQL(add_asy_recond);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  // Any version change drops all seven tables and rebuilds them through onCreate, so all
		  // cached contacts and the sync record are discarded and must be synced again.
		  String unit_dep_org="drop table if exists [unit_dept_org]";
		  String unit_dept_user="drop table if exists [unit_dept_user]";
		  String unit_group_org="drop table if exists [unit_group_org]";
		  String unit_group_user="drop table if exists [unit_group_user]";
		  String personal_group_org="drop table if exists [personal_group_org]";
		  String personal_group_user="drop table if exists [personal_group_user]";
		  String contact_asy_recond="drop table if exists [contact_asy_recond]";
		  db.execSQL(unit_dep_org);
		  db.execSQL(unit_dept_user);
		  db.execSQL(unit_group_org);
		  db.execSQL(unit_group_user);
		  db.execSQL(personal_group_org);
		  db.execSQL(personal_group_user);
		  db.execSQL(contact_asy_recond);
		  onCreate(db);
	}


	/**
	 * Runs a statement that returns no rows. An SQLException is logged under the tag NMA and
	 * swallowed, so callers cannot tell whether the write happened.
	 */
	public void operateData(String sql)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(sql);
		}
		catch (SQLException e){
			Log.e("NMA", e.getMessage());
		}
	}

	/**
	 * Returns the rawQuery cursor, or null if opening the database or running the SQL throws;
	 * every get* method passes that null on, so callers must check for it before use.
	 */
	public Cursor queryData(String sql)
	{
		  Cursor result = null;
		 try
		 {
			 SQLiteDatabase  db = this.getReadableDatabase();
			 result = db.rawQuery(sql, null);
		 }
		 catch (Exception e)
		 {
			 
		 }
		 return result;
	}
	
	/**
	 * 转义单引号，使值可安全放入SQL字符串字面量中
	 */
	private static String escapeSql(Object value){
		// String.valueOf turns a null value into the text "null", so a missing map key is stored
		// as that word rather than SQL NULL. Example: O'Brien becomes O''Brien, which stays inside
		// the surrounding quotes.
		return String.valueOf(value).replace("'", "''");
	}
	
	
	/**
	 * 查询单位部门树
	 * @param parId 上级id
	 */
	public Cursor getUnitDeptTree(String parId){
		Cursor result =null;
		try{
			// Matches par_dept_id exactly, so each call returns one level of the tree; the caller
			// walks deeper by passing a returned dept_id back in.
			String sql = "select * from [unit_dept_org] where par_dept_id='"+escapeSql(parId)+"'";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 查询单位部门人员
	 * @param deptCode 当前部门编码
	 * @param usreName 查询时的用户名
	 */
	public Cursor getUnitDeptStaff(String deptCode,String usreName){
		Cursor result =null;
		try{
			String sql="select * from [unit_dept_user] where 1=1 ";
			// A null deptCode throws here; the catch below prints it and the method returns null
			// instead of a cursor.
			if(!deptCode.equals("")){
				// Prefix match on dept_code: with code 0101, rows coded 0101 and 010105 both
				// match, so staff of sub-departments are included.
				sql=sql+" and dept_code like '"+escapeSql(deptCode)+"%'";
			}else{
				// With no department, only the highest _id per user_id is kept, so a person listed
				// under several departments appears once.
				sql=sql+"  and _id in (select max(_id)  from unit_dept_user group by user_id)";
			}
			if(!usreName.equals("")){
				String name=escapeSql(usreName);
				// The same escaped text is searched as a substring of the name and of both
				// spelling columns; any one match keeps the row.
				sql=sql+" and ( user_name like '%"+name+"%' or name_first_spell like '%"+name+"%' or name_all_spell  like '%"+name+"%' )";
			}
			// Ordering by _id returns rows in the order they were inserted by the last sync.
			sql=sql+"  ORDER BY _id ASC";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 查询单位分组树
	 * @param 无
	 */
	public Cursor getUnitGroupTree(){
		Cursor result =null;
		try{
			String sql = "select * from [unit_group_org]";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 查询单位分组人员
	 * @param groupId 分组id
	 * @param userName 查询时的用户名
	 */
	public Cursor getUnitGroupStaff(String groupId,String userName){
		Cursor result =null;
		try{
			String sql="select * from [unit_group_user] where 1=1";
			if(!groupId.equals("")){
				// Groups are matched by exact group_id, unlike departments, which use a code
				// prefix.
				sql=sql+" and group_id='"+escapeSql(groupId)+"'";
			}else{
				// Same one-row-per-user rule as for departments when no group is given.
				sql=sql+"  and _id in (select max(_id)  from unit_group_user group by user_id)";
			}
			if(!userName.equals("")){
				String name=escapeSql(userName);
				sql=sql+" and (user_name like '%"+name+"%'  or name_first_spell like '%"+name+"%' or name_all_spell  like '%"+name+"%')";
			}
			sql=sql+" ORDER BY _id ASC";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 查询个人组单分组树
	 * @param 无
	 */
	public Cursor getPersonalTree(){
		Cursor result =null;
		try{
			String sql = "select * from [personal_group_org] ";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 查询个人分组人员
	 * @param grouId 分组id
	 * @param userName 查询时的用户名
	 */
	public Cursor getPersonalStaff(String grouId,String userName){
		Cursor result =null;
		try{
			String sql="select * from [personal_group_user] where 1=1 ";
			// Null grouId or userName throws below, is printed, and the method returns null.
			if(!grouId.equals("")){
				sql=sql+" and  group_id='"+escapeSql(grouId)+"'";
			}else{
					// Personal members who belong to several groups are reduced to their newest
					// row when listing all groups.
					sql=sql+" and  _id in (select max(_id)  from personal_group_user group by user_id) ";
				}
			if(!userName.equals("")){
				String name=escapeSql(userName);
				sql=sql+" and ( user_name like '%"+name+"%'  or name_first_spell like '%"+name+"%' or name_all_spell  like '%"+name+"%' )";
			}
			sql=sql+"  ORDER BY _id ASC";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 *查询同步历史
	 * @param 无
	 */
	public Cursor getAsyRecord(){
		Cursor result =null;
		try{
			// Reads the single status row seeded in onCreate; the cursor holds one row unless that
			// row was deleted.
			String sql = "select * from [contact_asy_recond] where _id='nam_asy'";
			result = queryData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 *更新同步历史
	 * @param userName 用户名
	 * @param asyVersion 同步版本
	 */
	public void upDateAsyRecord(String userName, String asyVersion){
		try{
			// asy_date gets System.currentTimeMillis as decimal text, so it sorts as text only
			// while the digit count stays the same; is_success is left untouched.
			String sql = "update [contact_asy_recond] set user_name='"+escapeSql(userName)+"' ,asy_date='"+System.currentTimeMillis()+"' , asy_version='"+escapeSql(asyVersion)+"' where _id='nam_asy'";
			 operateData(sql);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 清空单位表
	 * @param 无
	 * @return 无
	 */
	public void delUnitTab(){
		// Removes every row from the four unit tables but leaves the sync-status row, so
		// getAsyRecord still reports the last sync after this.
		SQLiteDatabase db = this.getReadableDatabase();
		 
		String unit_dep_org=" delete from [unit_dept_org]";
		String unit_dept_user="delete from   [unit_dept_user]" ;
		String unit_group_org="delete from   [unit_group_org]" ;
		String unit_group_user="delete from  [unit_group_user]";
		
		db.execSQL(unit_dep_org);
		db.execSQL(unit_dept_user);
		db.execSQL(unit_group_org);
		db.execSQL(unit_group_user);
	}
	
	
	/**
	 * 清空个人表
	 * @param 无
	 * @return 无
	 */
	public void delPersonTab(){
		// Clears only the two personal tables; unit data and the status row are kept.
		SQLiteDatabase db = this.getReadableDatabase();
		
		String personal_group_org= "delete from  [personal_group_org]";
		String personal_group_user="delete from [personal_group_user]";
		
		db.execSQL(personal_group_org);
		db.execSQL(personal_group_user);
		
	}
	
	
	/**
	 * 删除个人联系人
	 * @param 联系人id
	 */
	public void delPersonUser(Set<String> usrId){
		SQLiteDatabase db =null;
		try {
			db  = this.getReadableDatabase();
			// All deletes share one transaction: if any fails, endTransaction without the success
			// mark rolls back every delete in the set.
			db.beginTransaction();
			String hql = "";
			for (String id : usrId) {
			    // Deletes by user_id across all groups, so the person leaves every personal group,
			    // not just one.
			    hql= "delete from personal_group_user" +" where user_id='"+escapeSql(id)+"'";
				db.execSQL(hql);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The inTransaction check keeps endTransaction from running when getReadableDatabase
			// itself threw before the transaction began.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	 
	}
	
	
	/**
	 * 编辑个人联系人
	 * @param m 联系人信息
	 */
	public void editPersonUser(Map m){
		SQLiteDatabase db =null;
		
		try {
			db  = this.getReadableDatabase();
			db.beginTransaction();
			
		    // Deleting all rows for this ADDRESS_ID before inserting leaves the contact in exactly
		    // one personal group afterwards, the one named by GROUP_ID.
		    String delete="delete from [personal_group_user] where user_id='"+escapeSql(m.get("ADDRESS_ID"))+"'";
    		db.execSQL(delete);
    		 // Map is raw, so get returns Object and escapeSql takes Object; group_name is always
    		 // written as an empty string.
    		 String insert = "insert into [personal_group_user](user_id,user_name,user_phone,office_tel,home_tel,email,name_first_spell,name_all_spell,group_name,group_id) values('" 
					+ escapeSql(m.get("ADDRESS_ID"))+"','" 
					+ escapeSql(m.get("USER_NAME"))+"','" 
					+ escapeSql(m.get("MOBILE"))+"','" 
					+ escapeSql(m.get("OFFICE_TEL"))+"','" 
					+ escapeSql(m.get("HOME_TEL"))+"','" 
					+ escapeSql(m.get("EMAIL"))+"','" 
					+ escapeSql(m.get("NAME_FIRST_SPELL"))+"','" 
					+ escapeSql(m.get("NAME_ALL_SPELL")) +"','" 
					+"" +"','" 
					+ escapeSql(m.get("GROUP_ID"))
					+"')";
    		 db.execSQL(insert);
			// Reached only if both statements succeeded; otherwise the delete is rolled back too
			// and the old row survives.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
/**同步操作**/	
	/**
	 * 同步单位部门树
	 * @param 要同步的数据
	 * @return 无
	 */
	public void asyUnitDepTree(List<Map<String,String>> unitDepTree){
		SQLiteDatabase db =null;
		try {
			db  = this.getReadableDatabase();
			db.beginTransaction();
			// The full delete and the inserts commit together: an SQLException on any row rolls
			// back the delete, so the table keeps its previous contents instead of ending up half
			// filled.
			String del = "delete from unit_dept_org";
			db.execSQL(del);
			for (Map m : unitDepTree) {
				String insert = "insert into [unit_dept_org](dept_id, par_dept_id,dept_name,dept_code,org_id,dept_size) values('" 
								+ escapeSql(m.get("DEPT_ID"))+"','" 
								+ escapeSql(m.get("PAR_DEPT_ID"))+"','" 
								+ escapeSql(m.get("DEPT_NAME"))+"','" 
								+ escapeSql(m.get("DEPT_CODE"))+"','" 
								+""+"','" 
								+ escapeSql(m.get("DEPT_SIZE"))
								+"')";
				db.execSQL(insert);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
	/**
	 * 同步单位部门的人数
	 * @param 要同步的数据
	 * @return 无
	 */
	public void asyUnitDepStaff(List<Map<String,String>> unitDepStaff){
		SQLiteDatabase db =null;
		try {
			db  = this.getReadableDatabase();
			db.beginTransaction();
			// A null list makes the for-each throw a NullPointerException, which is not caught
			// here, but the finally block still ends the transaction and undoes the delete.
			String del = "delete from unit_dept_user";
			db.execSQL(del);
			for (Map m : unitDepStaff) {
				// Map keys are uppercase server field names; a key missing from a row is stored as
				// the text "null" by escapeSql.
				String insert = "insert into [unit_dept_user](user_id,user_name,user_phone,office_tel," +
						"home_tel,user_email,name_first_spell,name_all_spell,dept_name,dept_code) values('" 
						+ escapeSql(m.get("USER_ID"))+"','" 
						+ escapeSql(m.get("USER_NAME"))+"','" 
						+ escapeSql(m.get("USER_PHONE"))+"','" 
						+ escapeSql(m.get("OFFICE_TEL"))+"','" 
						+ escapeSql(m.get("HOME_TEL"))+"','" 
						+ escapeSql(m.get("USER_EMAIL"))+"','" 
						+ escapeSql(m.get("NAME_FIRST_SPELL"))+"','" 
						+ escapeSql(m.get("NAME_ALL_SPELL"))+"','" 
						+ escapeSql(m.get("DEPT_NAME"))+"','"
						+ escapeSql(m.get("DEPT_CODE"))
						+"')";
				db.execSQL(insert);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
	/**
	 * 同步单位分组树
	 * @param 要同步的数据
	 * @return 无
	 */
	public void asyUnitGroupTree(List<Map<String,String>> unitDepTree){
		SQLiteDatabase db =null;
		try {
			db  = this.getReadableDatabase();
			db.beginTransaction();
			String del="delete from unit_group_org";
			db.execSQL(del);
			for (Map m : unitDepTree) {
				// group_type is declared NOT NULL, but a missing GROUP_TYPE key still passes,
				// because it becomes the text "null".
				String insert = "insert into [unit_group_org](group_id, group_name,group_type,group_size) values('" 
								+ escapeSql(m.get("GROUP_ID"))+"','" 
								+ escapeSql(m.get("GROUP_NAME"))+"','" 
								+ escapeSql(m.get("GROUP_TYPE"))+"','" 
								+ escapeSql(m.get("GROUP_SIZE"))
								+"')";
				db.execSQL(insert);
				
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
	/**
	 * 同步单位分组下面的人员
	 * @param 要同步的数据
	 * @return 无
	 */
	public void asyUnitGroupStaff(List<Map<String,String>> unitDepStaff){
		SQLiteDatabase db =null;
		try {
			db  = this.getReadableDatabase();
			db.beginTransaction();
			String del="delete from unit_group_user";
			db.execSQL(del);
			for (Map m : unitDepStaff) {
				// group_name is stored empty here; rows are tied to groups only through group_id.
				String insert = "insert into [unit_group_user](user_id,user_name,user_phone,office_tel,home_tel,email,name_first_spell,name_all_spell,group_name,group_id) values('" 
						+ escapeSql(m.get("USER_ID"))+"','" 
						+ escapeSql(m.get("USER_NAME"))+"','" 
						+ escapeSql(m.get("USER_PHONE"))+"','" 
						+ escapeSql(m.get("OFFICE_TEL"))+"','" 
						+ escapeSql(m.get("HOME_TEL"))+"','" 
						+ escapeSql(m.get("EMAIL"))+"','" 
						+ escapeSql(m.get("NAME_FIRST_SPELL"))+"','" 
						+ escapeSql(m.get("NAME_ALL_SPELL"))+"','" 
						+ ""+"','" 
						+ escapeSql(m.get("GROUP_ID"))
						+"')";
				db.execSQL(insert);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
/**
 * 同步个人分组树
 * @param 要同步的数据
 * @return 无
 */	
public void asyPersonTree(List<Map<String,String>> personTree){
	SQLiteDatabase db =null;
	try {
		db  = this.getReadableDatabase();
		db.beginTransaction();
		// An empty list leaves the table empty and still commits, so syncing an empty result
		// clears all personal groups.
		String del="delete from personal_group_org";
		db.execSQL(del);
		for (Map m : personTree) {
			String insert = "insert into [personal_group_org](group_id,group_name,group_size) values('" 
							+ escapeSql(m.get("GROUP_ID"))+"','" 
							+ escapeSql(m.get("GROUP_NAME"))+"','" 
							+ escapeSql(m.get("GROUP_SIZE"))
							+"')";
			db.execSQL(insert);
		}
		db.setTransactionSuccessful();
	} catch (SQLException e) {
		e.printStackTrace();
	} finally {
		if (db != null && db.inTransaction()) {
			db.endTransaction();
		}
	}
}

	/**
	 * 同步个人分组下面的人员
	 * @param 要同步的数据
	 * @return 无
	 */
	public void asyPersonStaff(List<Map<String,String>> personStaff){
		SQLiteDatabase db =null;
		try {
			db  = this.getReadableDatabase();
			db.beginTransaction();
			String del ="delete from personal_group_user" ;
			db.execSQL(del);
			for (Map m : personStaff) {
				// Personal members come in with ADDRESS_ID and MOBILE keys rather than USER_ID and
				// USER_PHONE, matching what editPersonUser expects.
				String insert = "insert into [personal_group_user](user_id,user_name,user_phone,office_tel,home_tel,email,name_first_spell,name_all_spell,group_name,group_id) values('" 
						+ escapeSql(m.get("ADDRESS_ID"))+"','" 
						+ escapeSql(m.get("USER_NAME"))+"','" 
						+ escapeSql(m.get("MOBILE"))+"','" 
						+ escapeSql(m.get("OFFICE_TEL"))+"','" 
						+ escapeSql(m.get("HOME_TEL"))+"','" 
						+ escapeSql(m.get("EMAIL"))+"','" 
						+ escapeSql(m.get("NAME_FIRST_SPELL"))+"','" 
						+ escapeSql(m.get("NAME_ALL_SPELL")) +"','" 
						+"" +"','" 
						+ escapeSql(m.get("GROUP_ID"))
						+"')";
				db.execSQL(insert);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	

	
}
