/*
 * Keeps message records in one SQLite table, messages_table, which onCreate builds when the
 * database file is first opened. insertMessage writes a clsMessage as a row. The read methods
 * select rows by sid, by market, one per market, or by status and admin flag, and copy each row
 * back into a new clsMessage by column position. The update and delete methods match rows on the
 * sid column rather than the autoincrement id. The list, update and delete methods close the
 * database after use, so the next call reopens it through the helper.
 */
package com.nornerix.kshare.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nornerix.kshare.models.clsMessage;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

 /**
  * Column names used by onCreate and the queries; the readers index cursor columns by number, so
  * the order in the create statement, not these names, decides which index holds which field.
  */
 public static final String Messages_COL_SID = "sid";
 public static final String Messages_COL_ISADMIN = "isadmin";
 public static final String Messages_COL_MESSAGE = "message";
 public static final String Messages_COL_MTYPE = "mtype";
 public static final String Messages_TABLE = "messages_table";
 public static final String DATABASE_NAME = "KShare.db";
 public static final String Messages_COL_ID = "id";
 public static final String Messages_COL_USERID = "user_id";
 public static final String Messages_COL_USERNAME = "username";

 public static final String Messages_COL_STATUS = "status";
 public static final String Messages_COL_TIME = "time";
 public static final String Messages_COL_MARKETID = "market_id";
 public static final String Messages_COL_MARKETNAME = "market_name";
 /**
  * Raising this makes SQLiteOpenHelper call onUpgrade, which is empty here, so an existing table
  * would keep its old schema.
  */
 private static final int DATABASE_VERSION = 1;
 private Context mContext;

 public DBHelper(Context context) {
  super(context, DATABASE_NAME, null, DATABASE_VERSION);
  this.mContext = context;
 }

 /**
  * Runs only when KShare.db does not exist yet; SQLiteOpenHelper invokes it on the first
  * getWritableDatabase or getReadableDatabase call.
  */
 @Override
 public void onCreate(SQLiteDatabase db) {
  // Column order here fixes the indices the readers use: id 0, sid 1, message 2, mtype 3, isadmin
  // 4, user_id 5, username 6, time 7, status 8, market_id 9, market_name 10.
  String createMessagesTable = "create table " + Messages_TABLE + "(" +
   Messages_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
   Messages_COL_SID + " INTEGER ," +
   Messages_COL_MESSAGE + " TEXT," +
   Messages_COL_MTYPE + " INTEGER," +
   Messages_COL_ISADMIN + " INTEGER," +
   Messages_COL_USERID + " INTEGER," +
   Messages_COL_USERNAME + " TEXT," +
   Messages_COL_TIME + " TEXT," +
   Messages_COL_STATUS + " INTEGER," +
   Messages_COL_MARKETID + " INTEGER," +
   Messages_COL_MARKETNAME + " TEXT" + ")";
  db.execSQL(createMessagesTable);
 }

 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

 }

 /**
  * The id column is left out so AUTOINCREMENT assigns it; isadmin is a boolean in clsMessage and
  * is stored as 1 or 0, which the readers turn back with != 0.
  */
 public boolean insertMessage(clsMessage obj) {
  SQLiteDatabase db = this.getWritableDatabase();
  ContentValues cv = new ContentValues();
  cv.put(Messages_COL_SID, obj.sid);
  cv.put(Messages_COL_MESSAGE, obj.message);
  cv.put(Messages_COL_MTYPE, obj.mtype);
  cv.put(Messages_COL_ISADMIN, obj.isadmin);
  cv.put(Messages_COL_USERID, obj.user_id);
  cv.put(Messages_COL_USERNAME, obj.username);
  cv.put(Messages_COL_TIME, obj.time);
  cv.put(Messages_COL_STATUS, obj.status);
  cv.put(Messages_COL_MARKETID, obj.market_id);
  cv.put(Messages_COL_MARKETNAME, obj.market_name);

  // insert reports a failed write by returning -1 instead of throwing, so a false result is the
  // only sign that the row was not stored.
  long i = db.insert(Messages_TABLE, null, cv);
  return i != -1;
 }

 /**
  * Returns null when no row has this sid; sid is put into the SQL as a number, so sid 42 gives a
  * where clause of sid=42.
  */
 public clsMessage getMessage(long sid) {
  SQLiteDatabase db = this.getReadableDatabase();
  Cursor cursor = db.rawQuery("Select * from " + Messages_TABLE + " where " + Messages_COL_SID + "=" + sid, null);
  clsMessage message = null;
  if (cursor.getCount() > 0) {
   message = new clsMessage();
   // only the first matching row is read
   cursor.moveToNext();
   message.id = cursor.getInt(0);
   // sid is read as text and parsed, so a row whose sid is NULL or not numeric makes parseInt
   // throw NumberFormatException.
   message.sid = Integer.parseInt(cursor.getString(1));
   message.message = cursor.getString(2);
   message.mtype = cursor.getInt(3);
   message.isadmin = cursor.getInt(4) != 0;
   message.user_id = cursor.getInt(5);
   message.username = cursor.getString(6);
   message.time = cursor.getString(7);
   message.status = cursor.getInt(8);
   message.market_id = cursor.getInt(9);
   message.market_name = cursor.getString(10);
  }
  cursor.close();
  return message;

 }

 /**
  * marketid is bound as a text argument, and the INTEGER affinity of market_id lets "7" match a
  * stored 7; when nothing matches, an empty list is returned, not null.
  */
 public ArrayList<clsMessage> getAllMessages(String marketid) {
  SQLiteDatabase db = this.getReadableDatabase();
  Cursor cursor = db.rawQuery("Select * from " + Messages_TABLE+" where "+Messages_COL_MARKETID+"=?", new String[]{String.valueOf(marketid)});
  ArrayList<clsMessage> data = new ArrayList<>();
  if (cursor.getCount() > 0) {
   // Each pass moves the cursor one row on from before the first row, so getCount passes visit
   // every row once.
   for (int i = 0; i < cursor.getCount(); i++) {
    cursor.moveToNext();
    clsMessage message = new clsMessage();
    message.id = cursor.getInt(0);

    message.sid = Integer.parseInt(cursor.getString(1));
    message.message = cursor.getString(2);
    message.mtype = cursor.getInt(3);
    message.isadmin = cursor.getInt(4) != 0;
    message.user_id = cursor.getInt(5);
    message.username = cursor.getString(6);
    message.time = cursor.getString(7);
    message.status = cursor.getInt(8);
    message.market_id = cursor.getInt(9);
    message.market_name = cursor.getString(10);
    data.add(message);
   }
  }

  cursor.close();
  db.close();
  return data;
 }

 public ArrayList<clsMessage> getAllMessagesGroupMarket() {
  SQLiteDatabase db = this.getReadableDatabase();
  // SQLite returns one row per distinct market_id, with NULL ids forming one group, and fills the
  // other columns from one row of each group that SQLite picks, not necessarily the newest.
  Cursor cursor = db.rawQuery("Select * from " + Messages_TABLE+" group by "+Messages_COL_MARKETID, null);
  ArrayList<clsMessage> data = new ArrayList<>();
  if (cursor.getCount() > 0) {
   for (int i = 0; i < cursor.getCount(); i++) {
    cursor.moveToNext();
    clsMessage message = new clsMessage();
    message.id = cursor.getInt(0);

    message.sid = Integer.parseInt(cursor.getString(1));
    message.message = cursor.getString(2);
    message.mtype = cursor.getInt(3);
    message.isadmin = cursor.getInt(4) != 0;
    message.user_id = cursor.getInt(5);
    message.username = cursor.getString(6);
    message.time = cursor.getString(7);
    message.status = cursor.getInt(8);
    message.market_id = cursor.getInt(9);
    message.market_name = cursor.getString(10);
    data.add(message);
   }
  }

  cursor.close();
  db.close();
  return data;
 }
 /**
  * Rows are matched on sid despite the parameter name; updateMessageStatus(42, 1) sets status =
  * '1' where sid = '42', and the INTEGER columns turn the quoted numbers into integers.
  */
 public void updateMessageStatus(long id, int status) {
  SQLiteDatabase db = this.getReadableDatabase();

  String sqlUpdate = "update " + Messages_TABLE + " set " + Messages_COL_STATUS + " = '" + status
    + "' where " + Messages_COL_SID + " = '" + id + "'";
  db.execSQL(sqlUpdate);
  db.close();
 }
 public void updateSmsSeen() {
  SQLiteDatabase db = this.getReadableDatabase();
  // Sets status 2 on every row with isadmin 1 in one statement, across all markets.
  String sqlUpdate = "update " + Messages_TABLE + " set " + Messages_COL_STATUS + "=2" + " where " + Messages_COL_ISADMIN + " = 1";
  db.execSQL(sqlUpdate);
  db.close();
 }

 public ArrayList<clsMessage> getAllMessagesforUpdate() {
  SQLiteDatabase db = this.getReadableDatabase();
  // Picks rows with isadmin 0 whose status is 0 or 1, so rows at status 2 or higher, or with NULL
  // status, are skipped.
  Cursor cursor = db.rawQuery("Select * from " + Messages_TABLE + " where ("+Messages_COL_STATUS+"=0 or "+Messages_COL_STATUS+"=1) and "+Messages_COL_ISADMIN+"=0", null);
  ArrayList<clsMessage> data = new ArrayList<>();
  if (cursor.getCount() > 0) {
   for (int i = 0; i < cursor.getCount(); i++) {
    cursor.moveToNext();
    clsMessage message = new clsMessage();
    message.id = cursor.getInt(0);

    message.sid = Integer.parseInt(cursor.getString(1));
    message.message = cursor.getString(2);
    message.mtype = cursor.getInt(3);
    message.isadmin = cursor.getInt(4) != 0;
    message.user_id = cursor.getInt(5);
    message.username = cursor.getString(6);
    message.time = cursor.getString(7);
    message.status = cursor.getInt(8);
    message.market_id = cursor.getInt(9);
    message.market_name = cursor.getString(10);
    data.add(message);
   }
  }

  cursor.close();
  db.close();
  return data;
 }
 public void deleteSMS(long id) {
  SQLiteDatabase db = this.getReadableDatabase();
  // Removes every row whose sid equals id, not the row with that autoincrement id.
  String sqlUpdate = "delete from " + Messages_TABLE + " where " + Messages_COL_SID + "=" + id + "";
  db.execSQL(sqlUpdate);
  db.close();
 }


}
