/*
 * Stores saved login records in a local SQLite table named user. getInstance builds the helper
 * from SdkContext's mContext. save replaces any row with the same user name, queryAll reads every
 * row, and the two find methods scan that list in memory. Each method reopens the database into
 * the shared database field; if opening fails, it logs the error, reports it through
 * ExceptionReporter and returns a neutral result.
 */
package com.nortavo.platform.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortavo.platform.model.DbUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息数据库
 *
 */
public final class UserDbHelper extends SQLiteOpenHelper {

	private static UserDbHelper instance = null;
	
	private final String tableName = "user";
	private SQLiteDatabase database = null;
	
	private UserDbHelper(Context context) {
		super(context, "wm_platform_sdk.db", null, 1);
	}


	public static UserDbHelper getInstance() {
		if (instance == null) {
			// SdkContext.mContext must already be set here, because the instance is never rebuilt
			// and the first call fixes its context.
			instance = new UserDbHelper(SdkContext.getInstance().mContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS user (user_id CHAR(20), user_name CHAR(50), token_time CHAR(20), client CHAR(32), token CHAR(64))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	
    private boolean exists(DbUser user) { 
    	try {
    		database = this.getReadableDatabase();
		} catch (Exception e) {
			WMLog.logError("SQLite isExist " + "Exception:" + e.getMessage());

			ExceptionReporter.reportException(e);
			return false;
		}
		Cursor cursor = database.query(tableName, new String[]{"user_name"}, "user_name = ?", new String[]{user.userName}, null, null, null);
		boolean found = cursor.moveToNext();
		cursor.close();
		return found;
    } 
    
    public int delete(DbUser user) {
    	try {
	    	database = this.getReadableDatabase();
		} catch (Exception e) {
			WMLog.logError("SQLite delete " + "Exception:" + e.getMessage());

			ExceptionReporter.reportException(e);
			return 0;
		}
    	String where = "user_name = ?";
    	String[] whereValues = { user.userName };
    	return database.delete(tableName, where, whereValues);
    }
    
	public void save(DbUser user) {
    	// Deleting before inserting keeps at most one row per user name; saving a name that is
    	// already stored replaces its old id and token.
    	if (exists(user)) {
    		delete(user);
    	}
    	
		try {
	    	database = this.getReadableDatabase();
		} catch (Exception e) {
			WMLog.logError("SQLite update " + "Exception:" + e.getMessage());

			ExceptionReporter.reportException(e);
			return;
		}
	    	
		ContentValues values = new ContentValues();
		// trim is called on every field, so all five must be non-null, or a NullPointerException
		// is thrown before the insert.
		values.put("user_id", user.userId.trim());
		values.put("user_name", user.userName.trim());
		values.put("token_time", user.tokenTime.trim());
		values.put("client", user.client.trim());
		values.put("token", user.token.trim());

		database.insert(tableName, null, values);
	}
	
	public List<DbUser> queryAll() {
		List<DbUser> records = new ArrayList<DbUser>();
		
		try {
			database = this.getReadableDatabase();
		} catch (Exception e) {
			WMLog.logError("SQLite query " + "Exception:" + e.getMessage());

			ExceptionReporter.reportException(e);
			// Returns null rather than an empty list when the database cannot be opened.
			return null;
		}
		
		Cursor cursor = database.query(tableName, null, null, null, null, null, null);
		WMLog.logError("query");
		while (cursor.moveToNext()) {
			DbUser user = new DbUser();
			// Columns are read by position, in the CREATE TABLE order: user_id, user_name,
			// token_time, client, token.
			user.userId = cursor.getString(0).trim();
			user.userName = cursor.getString(1).trim();
			user.tokenTime = cursor.getString(2).trim();
			user.client = cursor.getString(3).trim();
			user.token = cursor.getString(4).trim();

			records.add(user);
		}
		cursor.close();
		
		return records;
	}
	
    public DbUser findByUserId(String userId) {
    	if (CommonUtils.isEmpty(userId)) {
    		return null;
    	}
    	
    	DbUser user = null;
    	
    	List<DbUser> users = null;
    	try {
    		// queryAll catches only failures to open the database; errors from the query itself
    		// are caught here, so the lookup reports them and returns null instead of throwing.
    		users = queryAll();
    	} catch (Exception e) {
    		ExceptionReporter.reportException(e);
    	}
    	if (users != null && users.size() > 0) {
        	for (DbUser dbUser : users) {
            	// Both ids are trimmed and compared exactly, so the first matching row in query
            	// order is returned.
            	if (userId.trim().equals(dbUser.userId.trim())) {
            		user = dbUser;
            		break;
            	}
    		}
    	}
    	
    	return user;
    }
    
    public DbUser findByUserName(String userName) {
    	if (CommonUtils.isEmpty(userName)) {
    		return null;
    	}
    	
    	DbUser user = null;
    	
    	List<DbUser> users = null;
    	try {
    		users = queryAll();
    	} catch (Exception e) {
    		ExceptionReporter.reportException(e);
    	}
    	
    	if (users != null && users.size() > 0) {
        	for (DbUser dbUser : users) {
            	if (userName.trim().equals(dbUser.userName.trim())) {
            		user = dbUser;
            		break;
            	}
    		}
    	}
    	
    	
    	return user;
    }
    
    @Override
    public void close() {
    	if (database != null) {
    		database.close();
    	}
    }
	
}
