/*
 * Data access over an SQLite table of KNX actions, where each row links a device id and an integer
 * function to a DPT string and optional write and read address text. Callers must call open()
 * before any query or write, because every method uses the database field set there, and close()
 * afterwards, which also closes the shared helper. Reads run database.query, then cursorToObject
 * turns each cursor row into a KNXAction or null. Writes call findAction first so that they refuse
 * a second row for the same (deviceId, function) pair. Failures are logged and reported as
 * negative codes, false or null; only the constructor and open() throw.
 */
package com.vallarix.knxwiz.knxlibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.vallarix.knxwiz.common.Common;

import java.util.ArrayList;
import java.util.List;

class KNXActionsTable {
	public final static String TABLE_NAME = "KNXActions";
	private final static String TAG = "knxLibrary - KNXActionsTable"; // for debug purposes only
	private SQLiteDatabase database;
	private KNXSQLiteHelper dbHelper;
	/**
	 * Columns are read back by name through getColumnIndexOrThrow, so their order here does not
	 * matter, but their number must equal COLUMN_COUNT.
	 */
	private String[] allColumns = { 
			KNXActionsTable.COLUMN_ACTION_ID,
			KNXActionsTable.COLUMN_DEVICE_ID,
    		KNXActionsTable.COLUMN_FUNCTION,
			KNXActionsTable.COLUMN_DPT,
			KNXActionsTable.COLUMN_WRITE_ADDRESS,
			KNXActionsTable.COLUMN_READ_ADDRESS 
			};  
	public final static String COLUMN_ACTION_ID = "_id";
	public final static String COLUMN_DEVICE_ID = "deviceId";
	public final static String COLUMN_FUNCTION = "function";
	public final static String COLUMN_DPT = "dpt";
	public final static String COLUMN_WRITE_ADDRESS = "write_address";
	public final static String COLUMN_READ_ADDRESS = "read_address";
	/**
	 * cursorToObject rejects any cursor whose column count differs from this, so it must change
	 * together with allColumns.
	 */
	public final static int COLUMN_COUNT = 6;
	
	/**
	 * The constructor only stores the helper; no database is obtained until open().
	 */
	public KNXActionsTable(KNXSQLiteHelper dbHelper) throws Exception {
		try{
			this.dbHelper = dbHelper;
		} catch (SQLException e){
			Common.log(1, TAG, "KNXActionsTable: error opening the DB helper - " + e.getMessage());
			throw new Exception(exceptions.DB_HELPER_ERROR);
		}
	}
	
	/**
	 * A SQLiteException from the helper is rethrown as a plain Exception whose message is
	 * exceptions.WRITABLE_DB_ERROR. Until this succeeds, the database field is null and the query
	 * methods fail with a NullPointerException.
	 */
	public void open() throws Exception{
		try{
  		database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e){
			Common.log(1, TAG, "open: error getting writable database - " + e.getMessage());
			throw new Exception(exceptions.WRITABLE_DB_ERROR);
		}
	}
	
	/**
	 * database is not set before a successful open(), as when a screen pauses after its open failed.
	 */
	public void close(){
		if (database != null) database.close();
		dbHelper.close(); // dbHelper is not Table specific. The last Table should close it	
	}
		
  /**
   * Returns an action only when the id matches exactly one row. No match, several matches or a row
   * that cannot be converted all give null, and only the log tells them apart.
   */
  public KNXAction getAction(long actionId){
  	KNXAction action = null;
  	Cursor cursor = database.query(TABLE_NAME, 
  			allColumns, COLUMN_ACTION_ID + "=" + actionId, 
  			null, null, null, null);
  	int cursorRows = cursor.getCount();
  	if (cursorRows <= 0){
  		Common.log(1, TAG, "getAction: there is no object with ID " + actionId);
  	} else if (cursorRows > 1){
  		Common.log(1, TAG, "getAction: actionId " + actionId + " returned " + cursorRows + " rows");
  	} else {
  		// The cursor starts before the first row, so this step lands on the single matching row.
  		cursor.moveToNext();
  		action = cursorToObject(cursor);
  		if (action == null){
  			Common.log(1, TAG, "getAction: error creating object");
  		}
  	}
  	cursor.close();
  	return action;
  }
  
  /**
   * A row that fails conversion is logged and skipped, so the list can be shorter than the table.
   * An empty table gives an empty list.
   */
  public List<KNXAction> getAllActions(){
  	List<KNXAction> actions = new ArrayList<KNXAction>();
  	Cursor cursor = database.query(TABLE_NAME, 
  			allColumns, null, null, null, null, null);
  	// On an empty cursor this step moves straight past the end, so the loop body never runs.
  	cursor.moveToNext();
  	while(!cursor.isAfterLast()){
  		KNXAction newObject = cursorToObject(cursor);
  		if (newObject == null){
  			Common.log(1, TAG, "getAllActions: error creating object for ID " + cursor.getLong(cursor.getColumnIndex(COLUMN_ACTION_ID)));
  		} else {
  			actions.add(newObject);
  		}
  		cursor.moveToNext();
  	}
  	cursor.close();
  	return actions;
  }
  
  /**
   * Uses the same loop as getAllActions, limited to rows whose deviceId equals the argument.
   */
  public List<KNXAction> getAllDeviceActions(long deviceId){
  	List<KNXAction> actions = new ArrayList<KNXAction>();
  	Cursor cursor = database.query(TABLE_NAME, 
  			allColumns, COLUMN_DEVICE_ID + "=" + deviceId, 
  			null, null, null, null);
    cursor.moveToNext();
    while(!cursor.isAfterLast()){
    	KNXAction action = cursorToObject(cursor);
    	if (action == null){
    		Common.log(1, TAG, "getAllDeviceActions: error creating object for ID " + cursor.getLong(cursor.getColumnIndex(COLUMN_ACTION_ID)));
    	} else {
        actions.add(action);  			
    	}
      cursor.moveToNext();
    }
    cursor.close();
  	return actions;
  }
  
  /**
   * Returns the new row id, or -1 when the action is not fully defined, -2 when the pair is
   * already stored and -3 when the insert fails. Any findAction result other than -1 counts as
   * existing: if two rows already share the pair, findAction gives -2 and this method returns -2.
   */
  public long addAction(KNXAction newAction){
  	if (!newAction.isFullyDefinedExceptActionId()){ 
  		Common.log(1, TAG, "addAction: the supplied object is not fully defined (except ID)");
  		return -1;
  	}
  	// Check if already an action exists on the DB
  	long findResults = findAction(newAction.getDeviceId(), newAction.getFunction());
  	if (findResults != -1){
  		Common.log(1, TAG, "addAction: this object already exists");
  		return -2;
  	}
  	// Insert new object on DB
  	ContentValues values = new ContentValues();
  	values.put(COLUMN_DEVICE_ID, newAction.getDeviceId());
  	values.put(COLUMN_FUNCTION, newAction.getFunction());
  	values.put(COLUMN_DPT, newAction.getDpt());
  	// Addresses are stored as their toString text, a missing one as null, and are passed back as
  	// strings to the KNXAction constructor.
  	values.put(COLUMN_WRITE_ADDRESS, newAction.getWriteAddress() == null ? null : newAction.getWriteAddress().toString());
  	values.put(COLUMN_READ_ADDRESS, newAction.getReadAddress() == null ? null : newAction.getReadAddress().toString());
  	// SQLiteDatabase.insert reports a failed insert as -1 instead of throwing.
  	long insertID = database.insert(TABLE_NAME, null, values);
  	if (insertID == -1){
  		Common.log(1, TAG, "addAction: couldn't insert new Action into table");
  		return -3;
  	}
  	return insertID;
  }
  
  /**
   * existingAction must also carry its id; only that id is used, and the row is then rewritten
   * from updatedAction.
   */
  public boolean updateAction(KNXAction existingAction, KNXAction updatedAction){
  	if (!existingAction.isFullyDefined() || !updatedAction.isFullyDefinedExceptActionId()){
  		Common.log(1, TAG, "updateAction: the supplied devices are not defined as expected");
  		return false;
  	}
  	long actionIdToUpdate = existingAction.getActionId();
  	return updateAction(actionIdToUpdate, updatedAction);
  }
  
  /**
   * The new pair may stay on the row being updated but not on another row. Example: updating row 7
   * to a pair that row 9 holds gives findResults 9, which is not 7, so the update is refused. If
   * row 7 already holds the pair, findResults is 7 and the update goes ahead. Negative findAction
   * results do not block it.
   */
  public boolean updateAction(long actionIdToUpdate, KNXAction updatedAction){
  	if (!updatedAction.isFullyDefinedExceptActionId()){
  		Common.log(1, TAG, "updateAction: the supplied inputs are not defined as expected");
  		return false;
  	}
  	// There should be no overwrites on the table
  	long findResults = findAction(updatedAction.getDeviceId(), updatedAction.getFunction());
  	if (findResults > 0 && findResults != actionIdToUpdate){
  			Common.log(1, TAG, "updateAction: the update would generate duplicate device actions");
  			return false;
  	}
  	// updating object in the table
  	ContentValues values = new ContentValues();
  	values.put(COLUMN_DEVICE_ID, updatedAction.getDeviceId());
  	values.put(COLUMN_FUNCTION, updatedAction.getFunction());
  	values.put(COLUMN_DPT, updatedAction.getDpt());
  	values.put(COLUMN_WRITE_ADDRESS, updatedAction.getWriteAddress() == null ? null : updatedAction.getWriteAddress().toString());
  	values.put(COLUMN_READ_ADDRESS, updatedAction.getReadAddress() == null ? null : updatedAction.getReadAddress().toString());
  	// The row count tells the outcome. Zero means no row has this id and leads to the final return
  	// false.
  	int numberOfUpdatedRows = database.update(TABLE_NAME, values, COLUMN_ACTION_ID + "=" + actionIdToUpdate, null);
  	if (numberOfUpdatedRows <= 0){
  		Common.log(1, TAG, "updateAction: couldn't update Z_old_Device Action with actionId " + actionIdToUpdate );
  	} else if (numberOfUpdatedRows > 1){
  		Common.log(3, TAG, "updateAction: more than one line have been changed by actionId " + actionIdToUpdate);
  		return true;  // change has been performed (although) just log latter for further analises
  	} else {
  		Common.log(5, TAG, "updateAction: OK! only one line has been changed by actionId " + actionIdToUpdate);
  		return true;
  	}
  	return false;
  }
  
  /**
   * Only the object's id is used. The method returns the number of rows removed, which is 0 when
   * none matched.
   */
  public int deleteAction(KNXAction object){
  	long currObjectId = object.getActionId();
  	int numberOfDeletedRows = database.delete(TABLE_NAME, COLUMN_ACTION_ID + "=" + currObjectId, null);
  	Common.log(5, TAG, "deleteAction: deleted " + numberOfDeletedRows + " rows with actionId " + currObjectId );
  	return numberOfDeletedRows;
  }

  /**
   * Same as the object overload, keyed directly by id.
   */
  public int deleteAction(long currObjectId){
  	int numberOfDeletedRows = database.delete(TABLE_NAME, COLUMN_ACTION_ID + "=" + currObjectId, null);
  	Common.log(5, TAG, "deleteAction: deleted " + numberOfDeletedRows + " rows with actionId " + currObjectId );
  	return numberOfDeletedRows;
  }

  /**
   * Counts the rows first so that the delete result can be checked. It returns that count on
   * success, -1 if counting failed, -2 if nothing was deleted and -3 for a partial delete.
   * Example: on an empty table both numbers are 0, the first branch matches, and the method
   * returns 0, not -2.
   */
  public int deleteAllActions() {
  	int currRows = getNumberOfRows();
  	if (currRows < 0){
  		Common.log(1, TAG, "deleteAllActions: failed to read number of rows");
  		return -1; 
  	}
  	// The where clause "1" matches every row and makes delete report how many rows it removed.
  	int numberOfDeletedRows = database.delete(TABLE_NAME, "1", null);
  	if (numberOfDeletedRows == currRows){
  		Common.log(5, TAG, "deleteAllActions: deleted " + numberOfDeletedRows + " rows (all)" );
  	} else if (numberOfDeletedRows == 0){
  		Common.log(1, TAG, "deleteAllActions: could not delete any rows");
  		return -2;
  	} else {
  		Common.log(1, TAG, "deleteAllActions: not all rows where deleted (only " + numberOfDeletedRows + " out of " + currRows);
  		return -3;
  	}
  	return numberOfDeletedRows;
  }
  
  // Auxiliary functions
  private int getNumberOfRows(){
  	Common.log(5, TAG, "getNumberOfRows: entrou");
  	// Rows are counted by stepping through a cursor over the id column. Any exception while
  	// querying, stepping or closing makes the result -1.
  	int numberOfLines = 0;
  	Cursor cursor;
  	try {
  	  cursor = database.query(TABLE_NAME, 
  			new String[] {COLUMN_ACTION_ID}, 
  			null, 
  			null, 
  			null,
  			null,
  			null);
  	} catch (Exception e){
  		Common.log(1, TAG, "getNumberOfRows: error counting rows (1) - " + e.getMessage());
  		return -1;
  	}
  	try {
  		cursor.moveToNext(); // if cursor is empty goes after last
  		while(!cursor.isAfterLast()){
  			numberOfLines++;
  			cursor.moveToNext();
  		}
  	} catch (Exception e){
  		Common.log(1, TAG, "getNumberOfRows: error counting rows (2) - " + e.getMessage());
  		return -1;
  	}
  	try {
			cursor.close();
  	} catch (Exception e){
  		Common.log(1, TAG, "getNumberOfRows: error counting rows (3) - " + e.getMessage());
  		return -1;
  	}
  	return numberOfLines;
  }
  
  /**
   * The cursor must already sit on a row and have exactly COLUMN_COUNT columns. A missing column,
   * or any exception thrown by the KNXAction constructor, is caught and turned into null.
   */
  private KNXAction cursorToObject(Cursor cursor){
  	KNXAction object = null;
  	int numberOfColumns = cursor.getColumnCount();
  	if (numberOfColumns != COLUMN_COUNT ){
  		Common.log(1, TAG, "cursorToDevice: column count different from expected: " + numberOfColumns + " vs. " + COLUMN_COUNT);
  		return null;
  	}
  	try {
				object = new KNXAction(cursor.getLong(cursor.getColumnIndexOrThrow(KNXActionsTable.COLUMN_ACTION_ID)), 
		  				cursor.getLong(cursor.getColumnIndexOrThrow(KNXActionsTable.COLUMN_DEVICE_ID)), 
		  				cursor.getInt(cursor.getColumnIndexOrThrow(KNXActionsTable.COLUMN_FUNCTION)), 
		  				cursor.getString(cursor.getColumnIndexOrThrow(KNXActionsTable.COLUMN_DPT)), 
		  				cursor.getString(cursor.getColumnIndexOrThrow(KNXActionsTable.COLUMN_WRITE_ADDRESS)),
		  				cursor.getString(cursor.getColumnIndexOrThrow(KNXActionsTable.COLUMN_READ_ADDRESS))
					);
		} catch (Exception e) {
			Common.log(1, TAG, "cursorToDevice: could not create new KNXAction object");
			object = null;
		}
		return object;
  }
  
  /**
   * Returns the id of the single row matching both values, -1 if none matches, -2 if several do
   * and -3 if the one row cannot be converted. Example: device 4, function 2 gives the where
   * clause "deviceId=4 and function=2". The literal names equal COLUMN_DEVICE_ID and
   * COLUMN_FUNCTION.
   */
  public long findAction(long deviceId, int deviceFunction){
  	long returnValue;
  	Common.log(10, TAG, "findAction: will look for device " + deviceId +
  					" and function " + deviceFunction);
  	String tmpStr = "deviceId=" + deviceId + " and function=" + deviceFunction;
  	Common.log(10, TAG, "findAction: SQL where = '" + tmpStr +"'");
  	Cursor cursor = database.query(TABLE_NAME, 
  			allColumns, 
  			tmpStr,
  			null, null, null, null);
  	int cursorRows = cursor.getCount();
  	Common.log(10, TAG, "findAction: there are " + cursorRows +
  			" records with these characteristics");
  	if (cursorRows <= 0){
  		returnValue = -1; 
  		Common.log(5, TAG, "findAction: Action from device " + deviceId +
  																						" and function " + deviceFunction +
  																						" does not exist");
  	} else if (cursorRows > 1){
  		returnValue = -2;
  		Common.log(1, TAG, "findAction: more than one Action from device " + deviceId +
  																						" and function " + deviceFunction + " exists" );
  	} else {
  		cursor.moveToNext();
  		KNXAction newAction = cursorToObject(cursor);
  		if (newAction == null){
  			returnValue = -3;
  			Common.log(1, TAG, "findAction: couldn't create KNXAction" );
  		} else {
  			Common.log(10, TAG, "findAction: all ok, will return " + newAction.getActionId());
				returnValue = newAction.getActionId();
			}
  	}
  	cursor.close();
  	return returnValue;
  }
  
  /**
   * Holds the messages of the Exceptions thrown by the constructor and by open().
   */
  public static final class exceptions {
  	  public final static String DB_HELPER_ERROR = "Error opening DB helper";
  	  public final static String WRITABLE_DB_ERROR = "Error capturing a writable DB";
  }
  
  
}
