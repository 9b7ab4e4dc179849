/*
 * Stores messages, phrases, commands, location reports and tracks in one SQLite database and maps
 * their rows to Message2, Command, Location and Track objects. The first instance creates the
 * shared helper and opens the read and write handles kept in static fields, and every later
 * instance reuses them; every query except the one in updateDraft uses the read handle. All
 * location queries pass through queryLocations. Track queries join each track to its location rows
 * through the track_id column, which getOpenTrackId, insertLocation and endTrack keep consistent,
 * and DatabaseHelper creates the version 4 schema or upgrades older files step by step.
 */
package com.ctc.apps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ctc.apps.util.DateUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class MessageStore {

	/**
	 * These are static, so the helper and both handles live for the whole process and are shared
	 * by all instances; only the first context passed in is used to open them.
	 */
	private static DatabaseHelper dbHelper;
	private static SQLiteDatabase readDb;
	private static SQLiteDatabase writeDb;
	private Context context;

	public MessageStore(Context context) {
		this.context = context;
		// The database is opened only on the first construction; later constructions just keep
		// their own context.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
			readDb = dbHelper.getReadableDatabase();
			writeDb = dbHelper.getWritableDatabase();
		}
	}
	
	
	/**
	 * 获取未读消息数
	 */
	public Integer countUnread() {
		// Counts rows with read 0 and type 1. count(*) always yields exactly one row, so
		// moveToFirst succeeds even on an empty table, and the result is then 0.
		int count = 0;
		String sql = "select count(*) from message where read = ? and type=1";
		Cursor cursor = readDb.rawQuery(sql, new String[] { String.valueOf(0) }); 
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	

	/**
	 * 更新草稿
	 * @param address
	 * @param body 新草稿
	 * @param addressType 地址类型，1:北斗，2：GSM
	 * @return 更新后的草稿ID
	 */
	public int updateDraft(String address, String body,int addressType ) {
		// A null or empty address returns -1 without touching the database.
		if (TextUtils.isEmpty(address)) {
			return -1;
		}
		int msgId = -1;
		String content = "";
		int type = 3; // 草稿
		int read = 1;
		int status = 0;
		// Only address is bound, while type and addressType are concatenated in as integers.
		// Because this method inserts a draft only when it finds none, it keeps at most one draft
		// per address and address type, and it reads just the first row found.
		String sql = "select _id,body from message where address=? and type=" + type
				+ " and address_type=" + addressType;
		Cursor cursor = writeDb.rawQuery(sql, new String[] { address });   
		 if(cursor.moveToNext()) {
				msgId = cursor.getInt(0);
				content = cursor.getString(1);
		}
		cursor.close();
		// 草稿已存在，新草稿不为空且与旧草稿内容不同时，更新草稿
		if (msgId != -1 && !TextUtils.isEmpty(body) && !content.equals(body)) {
				updateMessage(msgId, address, body);
		// 草稿已存在，新草稿为空时，删除草稿 
		} else if (msgId != -1 && TextUtils.isEmpty(body)) {
			deleteMessage(msgId);
		// 草稿不存在时，新草稿不为空时，插入新草稿
		}else if(msgId == -1 && !TextUtils.isEmpty(body)){
			// Drafts are stored as read, with status 0, dateSent 0 and date set to now, so
			// countUnreadByAddress never counts them.
			msgId = insertMessage(address, body, System.currentTimeMillis(), 0, read, status, type,addressType);
		}
		//草稿不存在时，新草稿为空，不处理
		return msgId;
	}
	
	/**
	 * Removes every type 3 row for all addresses at once.
	 */
	public void deleteDrafts() {
		writeDb.execSQL("delete from message where type = ? ", new Object[]{3});
	}

	/**
	 * 添加一条短信
	 */
	public int insertMessage(String address, String body, long date, long dateSent, int read, int status, int type , int addressType) {
		ContentValues cvs = new ContentValues();
		cvs.put(TABLE_MESSAGE_COLUMN_ADDRESS, address);
		cvs.put(TABLE_MESSAGE_COLUMN_BODY, body);
		cvs.put(TABLE_MESSAGE_COLUMN_DATE, date);
		cvs.put(TABLE_MESSAGE_COLUMN_DATE_SENT, dateSent);
		cvs.put(TABLE_MESSAGE_COLUMN_READ, read);
		cvs.put(TABLE_MESSAGE_COLUMN_STATUS, status);
		cvs.put(TABLE_MESSAGE_COLUMN_TYPE, type);
		cvs.put(TABLE_MESSAGE_COLUMN_ADDRESS_TYPE, addressType);
		// The id is cast to int to match Message2 ids; the -1 that insert returns on failure stays
		// -1 after the cast.
		long id = writeDb.insert(TABLE_MESSAGE, TABLE_MESSAGE_COLUMN_ID, cvs);

		return (int) id;
	}

	/**
	 * 更新短信内容
	 */
	public void updateMessage(int id, String address, String body) {
		ContentValues value = new ContentValues();
		value.put(TABLE_MESSAGE_COLUMN_ADDRESS, address);
		value.put(TABLE_MESSAGE_COLUMN_BODY, body);
		// Refreshing date to now makes an edited draft sort as the newest message in
		// getConversations and getMessagesByAddress; all other columns keep their stored values.
		value.put(TABLE_MESSAGE_COLUMN_DATE, System.currentTimeMillis());

		// The int id is concatenated into the where clause; if no row matches, nothing is updated
		// and no error is raised.
		writeDb.update(TABLE_MESSAGE, value, TABLE_MESSAGE_COLUMN_ID + " = " + id, null);
	}

	/**
	 * 标记为已读
	 */
	public void markRead(int id) {
		// The read = 0 condition makes the call do nothing for rows that are already read or for
		// an unknown id.
		writeDb.execSQL("update message set read = ? where _id = ? and read = ?", new Object[]{1, id, 0});
	}

	/**
	 * 删除一条短信
	 */
	public void deleteMessage(int id) {
		writeDb.execSQL("delete from message where _id = ? ", new Object[]{id});
	}

	/**
	 * Deletes the whole conversation for one address and address type, drafts included.
	 */
	public void deleteMessagesByAddress(String address,int addressType) {
		writeDb.execSQL("delete from message where address = ? and address_type = ?", new Object[]{address,addressType});
	}

	/**
	 * 查询指定联系人的所有短信
	 * 
	 * @param address
	 * @return
	 */
	public ArrayList<Message2> getMessagesByAddress(String address,int addressType) {
		// Ascending date puts the oldest message first, and drafts appear too because they match
		// the same address and address type.
		String sql = "select * from message where address = ? and address_type = ? order by date asc ";
		Cursor cursor = readDb.rawQuery(sql, new String[] { address ,String.valueOf(addressType)});

		return readMessages(cursor);
	}
	
	/**
	 * Looks up each column by name, so it works with select *, with the explicit column list of
	 * getAllMessages, and with the extra max(date) column of getConversations. It closes the
	 * cursor before returning, so callers must not use the cursor afterwards. The message table
	 * has no name column, so the address is passed in for name as well.
	 */
	private ArrayList<Message2> readMessages(Cursor cursor) {
		ArrayList<Message2> messages = new ArrayList<Message2>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_ID));
			String address = cursor.getString(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_ADDRESS));
			long date = cursor.getLong(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_DATE));
			long dateSent = cursor.getLong(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_DATE_SENT));
			String body = cursor.getString(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_BODY));
			int read = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_READ));
			int type = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_TYPE));
			int status = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_STATUS));
			int addressType = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGE_COLUMN_ADDRESS_TYPE));
			Message2 msg = new Message2(id,address,address,date,dateSent,body,read,type,status,addressType);
			messages.add(msg);
		}
		cursor.close();
		return messages;
	}
	

	/**
	 * 查询所有短信
	 * 
	 * @return
	 */
	public ArrayList<Message2> getAllMessages() {
		String[] columns = new String[] { TABLE_MESSAGE_COLUMN_ID, TABLE_MESSAGE_COLUMN_ADDRESS,TABLE_MESSAGE_COLUMN_ADDRESS_TYPE, TABLE_MESSAGE_COLUMN_BODY, TABLE_MESSAGE_COLUMN_DATE,
				TABLE_MESSAGE_COLUMN_DATE_SENT, TABLE_MESSAGE_COLUMN_READ, TABLE_MESSAGE_COLUMN_STATUS, TABLE_MESSAGE_COLUMN_TYPE };
		// With no selection and no order, rows come back in whatever order SQLite returns them.
		Cursor cursor = readDb.query(TABLE_MESSAGE, columns, null, null, null, null, null);
		
		return readMessages(cursor);
	}

	/**
	 * 清空短信表
	 */
	public void clearMessages() {
		writeDb.execSQL("delete from message");
	}

	/**
	 * 查询所有联系人的最近一条短信，用于显示在联系人列表界面
	 * 
	 * @return
	 */
	public ArrayList<Message2> getConversations() {
		ArrayList<Message2> messages = new ArrayList<Message2>();
		// Yields one row per address and address type pair, its latest message (the row that
		// max(date) picks), sorted newest first.
		String sql = "select *, max(date) from message group by address,address_type order by date desc";
		Cursor cursor = readDb.rawQuery(sql, null);
		messages = readMessages(cursor);
		return messages;
	}

	/**
	 * 获取联系人未读消息数
	 */
	public int countUnreadByAddress(String address,int addressType) {
		int count = 0;
		// A null address returns 0 without a query; an empty address is queried normally.
		if (address == null) {
			return count;
		}
		// Unlike countUnread, this does not filter on type, so any row of the contact with read 0
		// is counted.
		String sql = "select count(_id) from message where address=? and address_type= ?and read=?";
		Cursor cursor = readDb.rawQuery(sql, new String[] { address,String.valueOf(addressType), String.valueOf(0) });
		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * 更新短信发送状态
	 * 
	 * @param id
	 * @param status
	 * @return
	 */
	public void updateStatus(int id, int status) {
		// An unknown id updates no rows and raises no error.
		writeDb.execSQL("update message set status = ? where _id = ?", new Object[] { status, id });
	}

	/**
	 * 插入一条常用语
	 * 
	 * @param phraseString
	 * @return
	 */
	public long insertPhrase(String phraseString) {
		ContentValues values = new ContentValues();
		values.put(TABLE_PHRASE_COLUMN_PHRASE_STR, phraseString);
		// Returns the new row id, or -1 if the insert fails, for example when phraseString is
		// null, because the column is declared not null.
		long id = writeDb.insert(TABLE_PHRASE, TABLE_PHRASE_COLUMN_ID, values);

		return id;
	}

	/**
	 * 查询所有常用语
	 */
	public ArrayList<String> getAllPhrases() {
		ArrayList<String> phrases = new ArrayList<String>();
		// No order is given, so phrases come back in whatever order SQLite returns them.
		Cursor cursor = readDb.query(TABLE_PHRASE, new String[] { TABLE_PHRASE_COLUMN_PHRASE_STR }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			phrases.add(cursor.getString(0));
		}
		cursor.close();
		return phrases;
	}

	/**
	 * 清空常用语表
	 */
	public void clearPhrases() {
		writeDb.execSQL("delete from phrase");
	}
	
	/**
	 * 向指令表中插入数据
	 */
	public long insertCommand(String terminal, String time, int type) {
		ContentValues cv = new ContentValues();
		cv.put(TABLE_COMMAND_COLUMN_DEST, terminal);
		cv.put(TABLE_COMMAND_COLUMN_DATE, time);
		cv.put(TABLE_COMMAND_COLUMN_COMMAND_TYPE, type);
		// time is stored as text. getCommands later filters it through datetime(), so a value that
		// SQLite's datetime function cannot parse never matches those date filters.
		long id = writeDb.insert(TABLE_COMMAND, TABLE_COMMAND_COLUMN_DEST, cv);
		return id;
	}
	
	/**
	 * 查询关注控制指令表中数据
	 * @param dates 接收日期，格式为yyyy-MM-dd
	 * @return
	 */
	public ArrayList<Command> getCommands(ArrayList<Date> dates) {
		// Builds one range test per date and joins them with or inside parentheses. Two dates give
		// (A and B or C and D), which SQL evaluates as (A and B) or (C and D) because and binds
		// tighter than or. Both bounds are strict, so a command stamped exactly at the start of a
		// day is left out.
		StringBuffer sb = new StringBuffer();
		if (dates != null && dates.size() > 0) {
			sb.append("(");
			for (int i = 0; i < dates.size(); i++) {
				sb.append("datetime(date) > datetime(" + "'" + DateUtil.formatDate("yyyy-MM-dd", dates.get(i)) + "','start of day') and ");//每日的选中日期当天的00：00
				sb.append("datetime(date) < datetime(" + "'" + DateUtil.formatDate("yyyy-MM-dd",dates.get(i)) +"','start of day','+24 hour') ");//每日的选中日期当天的24:00:00 
				if(i!=dates.size()-1){
					sb.append(" or ");
				}
			}
			sb.append(")");
		}
		// With null or empty dates the where string is empty, which the query treats as no filter,
		// so every command is returned.
		String where = sb.toString();
		ArrayList<Command> commands = new ArrayList<Command>();
		String[] columnPro = new String[] { TABLE_COMMAND_COLUMN_ID,TABLE_COMMAND_COLUMN_DEST , 
									TABLE_COMMAND_COLUMN_COMMAND_TYPE,TABLE_COMMAND_COLUMN_DATE };
		// Newest first, ordered by the text date column.
		Cursor cursor = readDb.query(TABLE_COMMAND, columnPro, where, null, null, null, "date desc");
		while(cursor.moveToNext()){
			// The column indexes follow the order of columnPro.
			long id = cursor.getLong(0);
			String dest = cursor.getString(1);
			int commandType = cursor.getInt(2);
			String date = cursor.getString(3);
			Command command = new Command(id, dest, commandType, date); 
			commands.add(command);
		}
		cursor.close();
		return commands;
	}
	
	/**
	 * 删除一条控制指令
	 * @param id 控制指令的id
	 */
	public void deleteCommand(long id) {
		// The id is concatenated into the clause; if no row matches, nothing is deleted.
		String where = TABLE_COMMAND_COLUMN_ID + "="+ id;
		writeDb.delete(TABLE_COMMAND, where, null);
	}
	/**
	 * 删除一条关注数据
	 */
	public void deleteLocation(long id) {
		String where = TABLE_LOCATION_COLUMN_ID + "="+ id;
		writeDb.delete(TABLE_LOCATION, where, null);	
	}


	/**
	 * 向关注数据表中插入数据
	 */
	public long insertLocation(String address, String name, int type, String date, double lng, double lat, String content, String receiveDate) {
		// Stores a trackId of -1, which marks the row as belonging to no track, so
		// deleteLocationsByAddress removes it along with the other untracked rows.
		return insertLocation(address, name, type, date, lng, lat, content, receiveDate, -1);
	}

	

	/**
	 * 向关注数据表中插入数据
	 */
	public long insertLocation(String address, String name, int type, String date, double lng, double lat, String content, String receiveDate,
			int trackId) {
		ContentValues cv = new ContentValues();
		cv.put(TABLE_LOCATION_COLUMN_ADDRESS, address);
		cv.put(TABLE_LOCATION_COLUMN_DATE, date);
		cv.put(TABLE_LOCATION_COLUMN_LAT, lat);
		cv.put(TABLE_LOCATION_COLUMN_LNG, lng);
		cv.put(TABLE_LOCATION_COLUMN_TYPE, type);
		cv.put(TABLE_LOCATION_COLUMN_NAME, name);
		cv.put(TABLE_LOCATION_COLUMN_CONTENT, content);
		cv.put(TABLE_LOCATION_COLUMN_RECEIVE_DATE, receiveDate);
		cv.put(TABLE_LOCATION_COLUMN_TRACK_ID, trackId);
		long id = writeDb.insert(TABLE_LOCATION, TABLE_LOCATION_COLUMN_ADDRESS, cv);
		return id;
	}
	
	public long insertLocation(Location loc) {
		// Attaches the report to the terminal's open track, or to 0 when no track is open. address
		// must parse as an int; otherwise Integer.parseInt throws NumberFormatException before
		// anything is written.
		int trackId = getOpenTrackId(Integer.parseInt(loc.address));
		return insertLocation(loc.address, loc.name, loc.type, loc.date, loc.lng, loc.lat, loc.content, loc.receiveDate, trackId);
	}
	
	/**
	 * 更新关注数据表中的数据
	 */
	public void updateLocation(Location loc) {
		ContentValues cv = new ContentValues();
		// Writes every column from loc, including _id and track_id, so any field left unset on loc
		// overwrites the stored value with null or 0.
		cv.put(TABLE_LOCATION_COLUMN_ID, loc.id);
		cv.put(TABLE_LOCATION_COLUMN_ADDRESS, loc.address);
		cv.put(TABLE_LOCATION_COLUMN_DATE, loc.date);
		cv.put(TABLE_LOCATION_COLUMN_LAT, loc.lat);
		cv.put(TABLE_LOCATION_COLUMN_LNG, loc.lng);
		cv.put(TABLE_LOCATION_COLUMN_TYPE, loc.type);
		cv.put(TABLE_LOCATION_COLUMN_NAME, loc.name);
		cv.put(TABLE_LOCATION_COLUMN_CONTENT, loc.content);
		cv.put(TABLE_LOCATION_COLUMN_RECEIVE_DATE, loc.receiveDate);
		cv.put(TABLE_LOCATION_COLUMN_TRACK_ID, loc.trackId);
		String where = TABLE_LOCATION_COLUMN_ID + "=" + loc.id;
		writeDb.update(TABLE_LOCATION, cv, where, null);
	}
	
	/**
	 * 删除指定终端不属于任何轨迹的关注数据
	 */
	public void deleteLocationsByAddress(String address) {
		// track_id <= 0 matches both -1 (stored outside any track) and 0 (no track was open, or
		// the row was cleared by endTrack without save), so points of saved tracks are kept.
		writeDb.execSQL("delete from location where address = ? and track_id <= 0", new Object[]{String.valueOf(address)});
	}
	
	/**
	 * 清空关注数据表
	 */
	public void clearLocations() {
		writeDb.execSQL("delete from location");
	}
	
	//==============================定位查询操作===============================================
	/**
	 * 无条件查询所有定位信息
	 * @return
	 */
	public ArrayList<Location> getAllLocations() {
		// Null selection, grouping and order return every row.
		return queryLocations(null, null, null, null, null);
	}

	/**
	 * 获取关注数据列表
	 * @param dates 接收日期，格式为yyyy-MM-dd
	 * @param types 关注类型列表
	 * @return
	 */
	public ArrayList<Location> getLocationsByDates(ArrayList<Date> dates, int ...types) {
		// When dates are given, the date clause in parentheses ends with and so that the type
		// clause can follow; with no dates, only the type clause remains.
		StringBuilder sb = new StringBuilder();
		// create where for trace detail
		if (dates != null && dates.size() > 0) {
			sb.append("(");
			for (int i = 0; i < dates.size(); i++) {
				sb.append("datetime(recevie_date) > datetime('")
					.append(DateUtil.formatDate("yyyy-MM-dd", dates.get(i)))
					.append("','start of day') and ")
					.append("datetime(recevie_date) < datetime('")
					.append(DateUtil.formatDate("yyyy-MM-dd", dates.get(i)))
					.append("','start of day','+24 hour')");//每日的选中日期当天的24:00:00 
				if (i != dates.size() - 1) {
					sb.append(" or ");
				}
			}
			sb.append(")");
			sb.append(" and ");
		}
		
		// create where for type
		sb.append("location_type in(");
		for (int i = 0; i < types.length; i++) {
			sb.append(types[i]);
			if (i == types.length - 1) {
				sb.append(")");
			} else {
				sb.append(",");
			}
		}
		return queryLocations(sb.toString(), null, null, null, TABLE_LOCATION_COLUMN_RECEIVE_DATE + " desc");
	}
	
	/**
	 * 获取指定关注类型、日期的关注数据
	 * @param type 关注类型
	 * @param dates 接收日期，格式为yyyy-MM-dd
	 * @return
	 */
	public ArrayList<Location> getLocationsByTypeAndDates(int type, ArrayList<Date> dates) {
		String where = TABLE_LOCATION_COLUMN_TYPE + "=?";
		// With dates present, the plain type clause is replaced by the date clause followed by the
		// same type test. Either way there is exactly one placeholder for type.
		if (dates != null && dates.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			for (int i = 0; i < dates.size(); i++) {
				// These are the same strict whole-day ranges as in getCommands, applied to the
				// receive date column.
				sb.append("datetime(recevie_date) > datetime(" + "'" + DateUtil.formatDate("yyyy-MM-dd",dates.get(i)) + "','start of day') and ");//每日的选中日期当天的00：00
				sb.append("datetime(recevie_date) < datetime(" + "'" + DateUtil.formatDate("yyyy-MM-dd",dates.get(i))+"','start of day','+24 hour') ");//每日的选中日期当天的24:00:00 
				if(i!=dates.size()-1){
					sb.append(" or ");
				}
			}
			sb.append(")");
			where = sb.append("and location_type=?").toString();
		}
		ArrayList<Location> locs = queryLocations(where, new String[]{String.valueOf(type)}, null, null, TABLE_LOCATION_COLUMN_RECEIVE_DATE + " desc");
		return locs;
	}
	
	/**
	 * 获取指定终端的若干关注类型数据，以接收日期升序排序
	 * @param address 终端号
	 * @param types 关注类型
	 * @return
	 */
	public ArrayList<Location> getLocationsByAddress(String address, int ...types) {
		// Only address is bound; the types are written inline. With no types the filter is the
		// address alone, while types 2 and 4 give address = ? and location_type in(2,4). Results
		// are ordered oldest first by receive date.
		StringBuilder sb = new StringBuilder();
		sb.append(TABLE_LOCATION_COLUMN_ADDRESS).append(" = ?");
		if (types.length > 0) {
			sb.append(" and ");
			sb.append("location_type in(");
			for (int i = 0; i < types.length; i++) {
				sb.append(types[i]);
				if (i == types.length - 1) {
					sb.append(")");
				} else {
					sb.append(",");
				}
			}
		}
		return queryLocations(sb.toString(), new String[]{String.valueOf(address)}, null, null, TABLE_LOCATION_COLUMN_RECEIVE_DATE);
	}
	
	/**
	 * 获取指定关注类型数据，以接收日期降序排序
	 * @param type 关注类型
	 * @param limit 限制数据条数
	 * @return
	 */
	public ArrayList<Location> getLocationsByType(int type, int limit) {
		String where = TABLE_LOCATION_COLUMN_TYPE + "=?";
		// limit is passed as text to the LIMIT clause, and the newest receive dates come first, so
		// this returns the latest limit reports of that type.
		return queryLocations(where, new String[]{String.valueOf(type)}, null, null, TABLE_LOCATION_COLUMN_RECEIVE_DATE + " desc", String.valueOf(limit));
	}
	
	/**
	 * 获取指定关注类型的最新的关注位置列表
	 * @param types 关注类型
	 * @return
	 */
	public ArrayList<Location> getLatestLocationsByType(int ...types) {

		StringBuilder sb = new StringBuilder();
		sb.append(TABLE_LOCATION_COLUMN_TYPE).append(" in ").append("(");
		for (int i = 0; i < types.length; i++) {
			sb.append(types[i]);
			if (i == types.length - 1) {
				sb.append(")");
			} else {
				sb.append(",");
			}
		}
		// Groups rows by address and keeps a group only when its date equals the group's
		// max(date). date is a text column, so max compares strings and picks the latest time only
		// if the strings sort in time order.
		return queryLocations(sb.toString(), null, TABLE_LOCATION_COLUMN_ADDRESS, TABLE_LOCATION_COLUMN_DATE + " = max("
				+ TABLE_LOCATION_COLUMN_DATE + ")", TABLE_LOCATION_COLUMN_DATE + " desc");
	}
	
	/**
	 * 根据选择条件查询关注数据
	 * @param selection 选择条件
	 * @param selectionArgs 参数
	 * @param groupBy group by语句
	 * @param having having语句
	 * @param orderBy order by语句
	 * @return
	 */
	private ArrayList<Location> queryLocations(String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy) {
		return queryLocations(selection, selectionArgs, groupBy, having, orderBy, null);
	}
	
	/**
	 * 根据选择条件查询关注数据
	 */
	private ArrayList<Location> queryLocations(String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		// Both overloads end here, and a null limit means no limit. Columns are read by position,
		// so the indexes below must follow the order of columnPro.
		ArrayList<Location> locations = new ArrayList<Location>();
		String[] columnPro = new String[] { TABLE_LOCATION_COLUMN_ID,TABLE_LOCATION_COLUMN_ADDRESS, TABLE_LOCATION_COLUMN_TYPE,
									TABLE_LOCATION_COLUMN_DATE, TABLE_LOCATION_COLUMN_LNG,  TABLE_LOCATION_COLUMN_LAT, 
									TABLE_LOCATION_COLUMN_NAME, TABLE_LOCATION_COLUMN_CONTENT,
									TABLE_LOCATION_COLUMN_RECEIVE_DATE, TABLE_LOCATION_COLUMN_TRACK_ID };
		Cursor cursor = readDb.query(TABLE_LOCATION, columnPro, selection, selectionArgs, groupBy, having, orderBy, limit);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String address = cursor.getString(1);
			int type = cursor.getInt(2);
			String date = cursor.getString(3);
			double lng = cursor.getDouble(4);
			double lat = cursor.getDouble(5);
			String name = cursor.getString(6);
			String content = cursor.getString(7);
			String receiveDate = cursor.getString(8);
			int trackId = cursor.getInt(9);
			Location loc = new Location(id, address, name, type, date, lng, lat, content, receiveDate, trackId);
			locations.add(loc);
		}
		cursor.close();
		return locations;
	}
	
	
	//================================轨迹操作======================================
	
	/**
	 * 新增轨迹数据
	 * @param track
	 * @return
	 */
	public long insertTrack(Track track) {
		// A positive id is written as the row's _id; 0 or less leaves _id out so that
		// autoincrement picks it. Returns the row id, or -1 if the insert fails, for example when
		// the explicit id already exists.
		long id = track.getId();
		ContentValues values = new ContentValues();
		if (id > 0) {
			values.put(TABLE_TRACK_COLUMN_ID, track.getId());
		}
		values.put(TABLE_TRACK_COLUMN_TERMINAL, track.getTerminal());
		values.put(TABLE_TRACK_COLUMN_DATETIME, track.getDatetime());
		// ends is stored as 1 or 0, and getOpenTrackId and getOpenTracks test that value.
		values.put(TABLE_TRACK_COLUMN_ENDS, track.isEnds() ? 1 : 0);
		values.put(TABLE_TRACK_COLUMN_REMARKS, track.getRemarks());
		id = writeDb.insert(TABLE_TRACK, TABLE_TRACK_COLUMN_TERMINAL, values);
		return id;
	}
	
	/**
	 * 结束跟踪
	 * @param terminal，终端地址
	 * @param save，是否保存此轨迹
	 */
	public void endTrack(int terminal, boolean save) {
		// Works on the terminal's open track. When none is open, trackId is 0: the track update
		// and delete then match no row, and the location update only rewrites rows whose track_id
		// is already 0.
		int trackId = getOpenTrackId(terminal);
		if (save) {
			ContentValues values = new ContentValues(); 
			values.put(TABLE_TRACK_COLUMN_ENDS, 1);
			// Saving closes the track and overwrites its datetime with the end time, which
			// getAllTracks then sorts by.
			values.put(TABLE_TRACK_COLUMN_DATETIME, System.currentTimeMillis());
			this.writeDb.update(TABLE_TRACK, values, TABLE_TRACK_COLUMN_ID + "=" + trackId, null);	
		} else {
			// Discarding deletes the track row and detaches its points by setting their track_id
			// to 0. The points stay stored but become untracked, so deleteLocationsByAddress can
			// remove them.
			deleteTrack(trackId);
			ContentValues values = new ContentValues();
			values.put(TABLE_LOCATION_COLUMN_TRACK_ID, 0);
			// terminal is concatenated without quotes. Because address is a text column, SQLite
			// applies text affinity to the number, so 123 matches the text '123'.
			String where = TABLE_LOCATION_COLUMN_ADDRESS + "=" + terminal + " and " + TABLE_LOCATION_COLUMN_TRACK_ID + "=" + trackId;
			this.writeDb.update(TABLE_LOCATION, values, where, null);
		}
	}
	
	/**
	 * 获取指定终端的未结束的轨迹id
	 * @param terminal 终端地址
	 * @return 轨迹id，0为无轨迹
	 */
	public int getOpenTrackId(int terminal) {
		// Open means ends is not 1. If the terminal has more than one open track, the first row
		// returned is used; with none the result is 0, which hasOpenTrack and insertLocation treat
		// as no track.
		String[] columns = new String[] {TABLE_TRACK_COLUMN_ID};
		String where = TABLE_TRACK_COLUMN_TERMINAL + "=? and " + TABLE_TRACK_COLUMN_ENDS + "!=1";
		// terminal is bound as text to match the text column.
		String[] args = new String[]{String.valueOf(terminal)};
		Cursor cursor = readDb.query(TABLE_TRACK, columns, where, args, null, null, null);
		if (cursor.moveToFirst()) {
			int trackId = cursor.getInt(0);
			cursor.close();
			return trackId;
		}
		cursor.close();
		return 0;
	}
	
	/**
	 * 查询是否有未结束的跟踪
	 * @param terminal
	 * @return
	 */
	public boolean hasOpenTrack(int terminal) {
		return getOpenTrackId(terminal) > 0;
	}
	
	/**
	 * 删除轨迹
	 * @param id
	 */
	public void deleteTrack(int id) {
		// Only the track row is removed; its location rows keep their track_id.
		writeDb.execSQL("delete from track where _id=?", new Integer[]{id});
	}
	
	/**
	 * 获取所有的轨迹
	 * @return
	 */
	public ArrayList<Track> getAllTracks() {
		// Newest first by datetime, which endTrack sets to the end time for saved tracks.
		return queryTracks(null, TABLE_TRACK_COLUMN_DATETIME + " desc");
	}
	
	/**
	 * 查询轨迹列表
	 * @param selection 选择条件
	 * @param orderBy 排序方式
	 * @return
	 */
	private ArrayList<Track> queryTracks(String selection, String orderBy) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		String[] columns = new String[] {TABLE_TRACK_COLUMN_ID, TABLE_TRACK_COLUMN_TERMINAL, 
				TABLE_TRACK_COLUMN_DATETIME, TABLE_TRACK_COLUMN_ENDS, TABLE_TRACK_COLUMN_REMARKS};
		// selection is used as raw SQL without arguments.
		Cursor cursor = this.readDb.query(TABLE_TRACK, columns, selection, null, null, null, orderBy);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			int terminal = cursor.getInt(1);
			long datetime = cursor.getLong(2);
			int ends = cursor.getInt(3);
			String remarks = cursor.getString(4);
			// For each track a second query runs through getTrackLocations to load its points in
			// ascending receive date order, while the track cursor is still open.
			ArrayList<Location> locations = getTrackLocations(id);
			Track track = new Track(id, terminal, datetime, ends == 1, remarks);
			track.setLocations(locations);
			tracks.add(track);
		}
		cursor.close();
		return tracks;
	}
	
	/**
	 * 获取未结束的轨迹列表
	 * @return
	 */
	public ArrayList<Track> getOpenTracks() {
		// This matches only ends = 0, whereas getOpenTrackId treats any value other than 1 as
		// open.
		return queryTracks("ends=0", null);
	}
	
	/**
	 * 获取轨迹中的数据
	 * @param trackId
	 * @return
	 */
	public ArrayList<Location> getTrackLocations(int trackId) {
		// Returns the points of one track, oldest first. trackId 0 returns rows detached by
		// endTrack and rows stored while no track was open.
		return queryLocations(TABLE_LOCATION_COLUMN_TRACK_ID+ "=?", new String[]{String.valueOf(trackId)}, null, null,
				TABLE_LOCATION_COLUMN_RECEIVE_DATE);
	}
	
	//======================================================================================
	
	private static final String TABLE_MESSAGE_COLUMN_ID = "_id";
	private static final String TABLE_MESSAGE_COLUMN_BODY = "body";
	private static final String TABLE_MESSAGE_COLUMN_DATE = "date";
	private static final String TABLE_MESSAGE_COLUMN_DATE_SENT = "date_sent";
	private static final String TABLE_MESSAGE_COLUMN_READ = "read";
	private static final String TABLE_MESSAGE_COLUMN_STATUS = "status";
	private static final String TABLE_MESSAGE_COLUMN_ADDRESS = "address";
	private static final String TABLE_MESSAGE_COLUMN_ADDRESS_TYPE = "address_type";
	private static final String TABLE_MESSAGE_COLUMN_TYPE = "type";
	private static final String TABLE_MESSAGE = "message";
	private static final String TABLE_PHRASE_COLUMN_ID = "_id";
	private static final String TABLE_PHRASE_COLUMN_PHRASE_STR = "phrase_content";

	private static final String TABLE_PHRASE = "phrase";

	private static final String TABLE_BEIDOU_CONTACTS = "beidou_contacts";
	private static final String TABLE_BEIDOU_CONTACTS_COLUMN_ID = "_id";
	private static final String TABLE_BEIDOU_CONTACTS_COLUMN_NAME = "name";
	private static final String TABLE_BEIDOU_CONTACTS_COLUMN_ADDRESS = "address";

	private static final String TABLE_COMMAND = "command";
	private static final String TABLE_COMMAND_COLUMN_ID = "_id";
	private static final String TABLE_COMMAND_COLUMN_DEST = "dest";
	private static final String TABLE_COMMAND_COLUMN_DATE = "date";
	private static final String TABLE_COMMAND_COLUMN_COMMAND_TYPE = "command_type";

	private static final String TABLE_LOCATION = "location";
	private static final String TABLE_LOCATION_COLUMN_ID = "_id";
	private static final String TABLE_LOCATION_COLUMN_ADDRESS = "address";
	private static final String TABLE_LOCATION_COLUMN_TYPE = "location_type";
	private static final String TABLE_LOCATION_COLUMN_DATE = "date";
	private static final String TABLE_LOCATION_COLUMN_LNG = "lng";
	private static final String TABLE_LOCATION_COLUMN_LAT = "lat";
	private static final String TABLE_LOCATION_COLUMN_NAME = "name";
	private static final String TABLE_LOCATION_COLUMN_CONTENT = "content";
	private static final String TABLE_LOCATION_COLUMN_RECEIVE_DATE = "recevie_date";
	private static final String TABLE_LOCATION_COLUMN_TRACK_ID = "track_id";
	
	private static final String TABLE_TRACK = "track";
	private static final String TABLE_TRACK_COLUMN_ID = "_id";
	private static final String TABLE_TRACK_COLUMN_TERMINAL = "terminal";
	private static final String TABLE_TRACK_COLUMN_DATETIME = "datetime";
	private static final String TABLE_TRACK_COLUMN_ENDS = "ends";
	private static final String TABLE_TRACK_COLUMN_REMARKS = "remarks";
	
	

	/**
	 * Opens messagedb at version 4: a new file goes through onCreate with every table, and an
	 * older file goes through onUpgrade.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "messagedb";
		private static final int DATABASE_VERSION = 4;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds all six tables in their version 4 form, including track_id on location, so a
			// fresh install needs no upgrade step.
			String sql = "create table " + TABLE_MESSAGE + "(" + TABLE_MESSAGE_COLUMN_ID + " integer primary key autoincrement," + TABLE_MESSAGE_COLUMN_ADDRESS
					+ " text," + TABLE_MESSAGE_COLUMN_BODY + " text," + TABLE_MESSAGE_COLUMN_DATE + " integer," + TABLE_MESSAGE_COLUMN_DATE_SENT + " integer,"
					+ TABLE_MESSAGE_COLUMN_READ + " integer," + TABLE_MESSAGE_COLUMN_STATUS + " integer," + TABLE_MESSAGE_COLUMN_TYPE + " integer,"
					+ TABLE_MESSAGE_COLUMN_ADDRESS_TYPE + " integer);";
			db.execSQL(sql);
			db.execSQL(
					"create table " + TABLE_PHRASE + " (" + TABLE_PHRASE_COLUMN_ID + " integer primary key autoincrement, " + TABLE_PHRASE_COLUMN_PHRASE_STR + " text not null)");
			db.execSQL("create table "
					+ TABLE_BEIDOU_CONTACTS + " (" 
					+ TABLE_BEIDOU_CONTACTS_COLUMN_ID + " integer primary key autoincrement, " 
					+ TABLE_BEIDOU_CONTACTS_COLUMN_NAME + " text not null," 
					+ TABLE_BEIDOU_CONTACTS_COLUMN_ADDRESS + " text not null)");
			
			db.execSQL("create table " 
					+ TABLE_LOCATION + " ("
					+ TABLE_LOCATION_COLUMN_ID + " integer primary key autoincrement, "
					+ TABLE_LOCATION_COLUMN_ADDRESS + " text," 
					+ TABLE_LOCATION_COLUMN_NAME + " text,"
					+ TABLE_LOCATION_COLUMN_TYPE + " integer, " 
					+ TABLE_LOCATION_COLUMN_DATE + " text, " 
					+ TABLE_LOCATION_COLUMN_RECEIVE_DATE + " text, " 
					+ TABLE_LOCATION_COLUMN_LNG + " float, " + TABLE_LOCATION_COLUMN_LAT + " float, "
					+ TABLE_LOCATION_COLUMN_CONTENT + " text, "
					+ TABLE_LOCATION_COLUMN_TRACK_ID + " integer)");
			
			db.execSQL("create table "
					+ TABLE_COMMAND + " ("
					+ TABLE_COMMAND_COLUMN_ID + " integer primary key autoincrement, " 
					+ TABLE_COMMAND_COLUMN_DEST + " text not null,"
					+ TABLE_COMMAND_COLUMN_COMMAND_TYPE + " integer," 
					+ TABLE_COMMAND_COLUMN_DATE + " text)");
			
			// terminal is a text column here even though Track holds it as an int; lookups bind it
			// as a string.
			db.execSQL("create table "
					+ TABLE_TRACK + " ("
					+ TABLE_TRACK_COLUMN_ID + " integer primary key autoincrement, " 
					+ TABLE_TRACK_COLUMN_TERMINAL + " text," 
					+ TABLE_TRACK_COLUMN_DATETIME + " integer, " 
					+ TABLE_TRACK_COLUMN_ENDS + " integer, "
					+ TABLE_TRACK_COLUMN_REMARKS + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 逐级升级，各分支依次执行
			switch (oldVersion) {
			// From version 1: renames the old phrase table and moves rows from tb_message into the
			// new message table, all inside one transaction.
			case 1:
				try {
					db.beginTransaction();
					db.execSQL("ALTER TABLE phrase_table RENAME TO phrase");
					db.execSQL("create table message" + "(" + TABLE_MESSAGE_COLUMN_ID + " integer primary key autoincrement,"
							+ TABLE_MESSAGE_COLUMN_ADDRESS + " text," + TABLE_MESSAGE_COLUMN_BODY + " text," + TABLE_MESSAGE_COLUMN_DATE + " integer,"
							+ TABLE_MESSAGE_COLUMN_DATE_SENT + " integer," + TABLE_MESSAGE_COLUMN_READ + " integer," + TABLE_MESSAGE_COLUMN_STATUS + " integer,"
							+ TABLE_MESSAGE_COLUMN_TYPE + " integer," + TABLE_MESSAGE_COLUMN_ADDRESS_TYPE + " integer);");
					
					// Each copied row gets the following values: date and date_sent from msg_time
					// in Unix seconds times 1000, minus 8*60*60*1000 ms; read fixed at 1; status
					// from msg_status-crc+1; type from msg_commflag. address_type is 2 when
					// msg_nick is a 1 followed by exactly ten characters (the like test yields 1,
					// plus 1), and 1 otherwise.
					String sql = new StringBuilder()
					.append("INSERT INTO message")
					.append("(_id,address,date,date_sent,read,body,status,type,address_type)")
					.append(" SELECT ")
					.append("msg_id,msg_nick,strftime('%s',msg_time)*1000-8*60*60*1000,strftime('%s',msg_time)*1000-8*60*60*1000,1,msg_content,msg_status-crc+1,msg_commflag," +
							"(msg_nick like '1__________') +1")
					.append(" FROM ")
					.append("tb_message")
					.toString();
				
					db.execSQL(sql);
					
					db.execSQL(new StringBuilder().append("DROP TABLE IF EXISTS ").append("tb_message").toString());
					
					// If any statement throws, the exception is only logged and endTransaction
					// rolls back everything in this step, yet the upgrade still falls through to
					// case 2.
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					ThrowableExtension.printStackTrace(e);
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				} finally {
					db.endTransaction();
				}
			// From version 2: adds the command and location tables.
			case 2:
				db.execSQL("create table "
						+ TABLE_COMMAND + " (" 
						+ TABLE_COMMAND_COLUMN_ID + " integer primary key autoincrement, " 
						+ TABLE_COMMAND_COLUMN_DEST + " text not null,"
						+ TABLE_COMMAND_COLUMN_COMMAND_TYPE + " integer,"
						+ TABLE_COMMAND_COLUMN_DATE + " text)");	
				// track_id 列在下一级升级中添加
				db.execSQL("create table " 
						+ TABLE_LOCATION + " ("
						+ TABLE_LOCATION_COLUMN_ID + " integer primary key autoincrement, "
						+ TABLE_LOCATION_COLUMN_ADDRESS + " text," 
						+ TABLE_LOCATION_COLUMN_NAME + " text,"
						+ TABLE_LOCATION_COLUMN_TYPE + " integer, " 
						+ TABLE_LOCATION_COLUMN_DATE + " text, " 
						+ TABLE_LOCATION_COLUMN_RECEIVE_DATE + " text, " 
						+ TABLE_LOCATION_COLUMN_LNG + " float, " 
						+ TABLE_LOCATION_COLUMN_LAT + " float, "
						+ TABLE_LOCATION_COLUMN_CONTENT + " text)");
			// From version 3: adds the track table and the track_id column, which stays null on
			// existing location rows.
			case 3:
				db.execSQL("create table "
						+ TABLE_TRACK + " ("
						+ TABLE_TRACK_COLUMN_ID + " integer primary key autoincrement, " 
						+ TABLE_TRACK_COLUMN_TERMINAL + " text," 
						+ TABLE_TRACK_COLUMN_DATETIME + " integer, " 
						+ TABLE_TRACK_COLUMN_ENDS + " integer, "
						+ TABLE_TRACK_COLUMN_REMARKS + " text)");
				db.execSQL("ALTER TABLE " + TABLE_LOCATION + " ADD COLUMN " + TABLE_LOCATION_COLUMN_TRACK_ID + " integer");
			default:
				
			}

		}

		/**
		 * Overriding with an empty body stops SQLiteOpenHelper from throwing on a downgrade; the
		 * existing tables are left unchanged.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Plain holder for one command row. id stays 0 for objects built without it, and getCommands
	 * fills all four fields.
	 */
	public static class Command {
		public Command() {
			
		}
		
		public Command(String dest, int commandType, String date) {
			this.dest = dest;
			this.commandType = commandType;
			this.date = date;
		}
		
		public Command(long id, String dest, int commandType, String date) {
			this(dest, commandType, date);
			this.id = id;
		}
		
		public long id;
		public String dest;
		public int commandType;
		public String date;
	}
	
	/**
	 * 用来实例化关注数据
	 */
	public static class Location implements Serializable {
		public long id;
		public String address;
		public String name;
		public int type;
		public String date;
		public double lng;
		public double lat;
		public String content;
		public String receiveDate;
		/**
		 * trackId is 0 when unset. insertLocation(Location) ignores it and looks up the open track
		 * instead, while updateLocation writes it as given.
		 */
		public long trackId = 0;
		
		/**
		 * Sets coordinates only; every other field stays null or 0.
		 */
		public Location(double lng, double lat) {
			this.lng = lng;
			this.lat = lat;
		}
		
		public Location (String address, String name, int type, String date, double lng, double lat, 
				String content, String receiveDate) {
			this.address = address;
			this.name = name;
			this.type = type;
			this.date = date;
			this.lng = lng;
			this.lat = lat;
			this.content = content;
			this.receiveDate = receiveDate;
		}
		
		public Location(long id, String address, String name, int type, String date, double lng, double lat, 
				String content, String receiveDate, long trackId) {
			this.id = id;
			this.address = address;
			this.name = name;
			this.type = type;
			this.date = date;
			this.lng = lng;
			this.lat = lat;
			this.content = content;
			this.receiveDate = receiveDate;
			this.trackId = trackId;
		}
	}
	

}
