package com.vallarix.knxwiz.knxlibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.vallarix.knxwiz.common.Common;

import java.util.ArrayList;
import java.util.List;

class KNXDevicesTable {
	// TAG for logging purposes
	private static final String TAG = "knxLibrary - KNXDevicesTable";
	// Variables
	private SQLiteDatabase database;
	private KNXSQLiteHelper dbHelper;
	/**
	 * Seven entries that must match COLUMN_COUNT, because cursorToObject rejects any cursor whose
	 * column count differs; adding a column means changing both and the create statement in
	 * KNXSQLiteHelper.
	 */
	private String[] allColumns = {
			COLUMN_DEVICE_ID,
			COLUMN_NAME,
			COLUMN_GROUP_L1,
			COLUMN_GROUP_L2,
			COLUMN_LABEL,
			COLUMN_TYPE,
			COLUMN_FAVORITE
	};

	public final static class exceptions {
		public static final String DB_HELPER_ERROR = "Error opening DB helper";
		public static final String WRITABLE_DB_ERROR = "Error capturing a writable DB";
	}

	public final static String TABLE_NAME			= "KNXDevices";
	public final static String COLUMN_DEVICE_ID 	= "_id";
	public final static String COLUMN_NAME 			= "name";
	public final static String COLUMN_GROUP_L1		= "group_l1";
	public final static String COLUMN_GROUP_L2 		= "group_l2";
	public final static String COLUMN_LABEL 		= "label";
	public final static String COLUMN_TYPE 			= "type";
	public final static String COLUMN_FAVORITE 		= "favorite";
	/**
	 * Must equal the length of allColumns; KNXSQLiteHelper also takes it as the largest column
	 * count of all tables.
	 */
	public final static int COLUMN_COUNT			= 7;

	// CONSTRUCTOR - sets the DB Helper, but does *not* get a database
	public KNXDevicesTable(KNXSQLiteHelper helper) throws Exception {
		try {
			dbHelper = helper;
		} catch (SQLException e) {
			// there was an error creating this table instance
			Common.log(1, TAG, "KNXDevicesTable: error opening the DB helper - " + e.getMessage());
			throw new Exception(exceptions.DB_HELPER_ERROR);
		}
	}

	// 	sets or resets the writable database on this table
	public void open() throws Exception {
		try {
			// The first call may create or upgrade the file through KNXSQLiteHelper.onCreate or
			// onUpgrade. open() must run before any other method, since they all use this field.
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			// there was an error opening the writable database
			Common.log(1, TAG, "open: error getting writable database - " + e.getMessage());
			throw new Exception(exceptions.WRITABLE_DB_ERROR);
		}
	}

	// close this db instance
	public void close() {
		// After this, open() has to be called again before the table is used. database is not set
		// before a successful open(), as when a screen pauses after its open failed.
		if (database != null) database.close();
		dbHelper.close();
	}

	// ---
	// PUBLIC FUNCTIONS
	// ---

	public KNXDevice getDevice(long deviceId) {
		KNXDevice newDevice = null;	// default return value

		// set GET statement
		Cursor cursor =
				database.query(
						TABLE_NAME,
						allColumns,
						COLUMN_DEVICE_ID + "=" + deviceId,
						null,
						null,
						null,
						null
				);

		int cursorRows = cursor.getCount();
		if (cursorRows <= 0) {
			// there is no result
			Common.log(1,TAG, "getDevice: there is no object with ID " + deviceId);
		} else if (cursorRows > 1) {
			// there is more than one result
			Common.log(1,TAG, "getDevice: deviceId " + deviceId + " returned " + cursorRows + " rows");
		} else {
			// getting first (only) line
			cursor.moveToNext();
			// create new KNXDevice based on details from cursor
			newDevice = cursorToObject(cursor);
			if (newDevice == null) {
				// failed to create object
				Common.log(1, TAG, "getDevice: error creating object");
			}
		}
		// closed on every path
		cursor.close();

		return newDevice;
	}

	public List<KNXDevice> getAllDevices() {

		// List to hold return value
		List<KNXDevice> deviceList = new ArrayList<>();
		// Get an unfiltered view of the database (all lines, all columns)
		Cursor cursor =
				database.query(
						TABLE_NAME,
						allColumns,
						null,
						null,
						null,
						null,
						null
				);

		// From before-first this lands on row 0; on an empty cursor it goes straight past the end,
		// the loop never runs and an empty list is returned.
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			KNXDevice newDevice = cursorToObject(cursor);

			// A row that cannot be converted is logged and skipped rather than aborting the whole
			// list.
			if (newDevice == null) {
				Common.log(1, TAG, "getAllDevices: error creating object for ID " + cursor.getLong(cursor.getColumnIndex(COLUMN_DEVICE_ID)));
			} else {
				deviceList.add(newDevice);
			}
			cursor.moveToNext();
		}

		// delete cursor
		cursor.close();

		return deviceList;
	}

	/**
	 * condition is used as the where clause with no selection arguments. Returns null when
	 * condition is null or the query throws, and an empty list when nothing matches.
	 */
	public List<KNXDevice> getDevicesWithCondition(String condition) {
		// List to hold the return value
		List<KNXDevice> deviceList = new ArrayList<>();
		Cursor cursor;

		if (condition == null) {
			// no condition supplied, returning null
			Common.log(1, TAG, "getDevicesWithCondition: ERROR requires a condition to be supplied");
			deviceList = null;
		} else {
			// Get a view of the database filtered by the condition (all columns)
			try {
				cursor =
						database.query(
								TABLE_NAME,
								allColumns,
								condition,
								null,
								null,
								null,
								null
						);
			}
			catch (Exception e) {
				Common.log(1, TAG, "getDevicesWithCondition: ERROR could not get results from database with condition '" + condition + "' - " + e.getMessage());
				return null;
			}
			cursor.moveToNext();
			while (!cursor.isAfterLast()) {
				KNXDevice newDevice = cursorToObject(cursor);

				if (newDevice == null) {
					Common.log(1, TAG, "getDevicesWithCondition: couldn't create KNXDevice object for deviceId " + cursor.getLong(cursor.getColumnIndex(COLUMN_DEVICE_ID)));
				} else {
					deviceList.add(newDevice);
				}
				cursor.moveToNext();
			}

			// delete cursor
			cursor.close();
		}

		return deviceList;
	}

	/**
	 * Return codes: the new row ID on success, -1 if the object is not fully defined, -2 if the
	 * name is already taken, -3 if the insert fails. Any findDevice result other than -1,
	 * including -2 and -3, blocks the insert.
	 */
	public long addDevice(KNXDevice newDevice) {
		long rowID;

		// verify object is fully defined
		if (!newDevice.isFullyDefinedExceptDeviceId()) {
			Common.log(1, TAG, "addDevice: the supplied object is not fully defined (except ID)");
			rowID = -1;
		}
		else {
			// check if object already exists
			if (findDevice(newDevice.getName()) != -1) {
				Common.log(1, TAG, "addDevice: this object already exists");
				rowID = -2;
			}
			else {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, newDevice.getName());
				values.put(COLUMN_GROUP_L1, newDevice.getGroupL1());
				values.put(COLUMN_GROUP_L2, newDevice.getGroupL2());
				values.put(COLUMN_LABEL, newDevice.getLabel());
				values.put(COLUMN_TYPE, newDevice.getType());
				values.put(COLUMN_FAVORITE, newDevice.getFavorite());

				Common.log(10, TAG, "addDevice: vai tentar carregar registo na db");
				// insert into the database and get row ID
				rowID = database.insert(TABLE_NAME, null, values);
				if (rowID == -1) {
					Common.log(1, TAG, "addDevice: couldn't insert new Device into table");
					// The insert's own -1 failure is remapped to -3 so it does not collide with
					// the "not fully defined" -1 above.
					rowID = -3;
				}
				else {
					Common.log(10, TAG, "addDevice: vai sair");
				}
			}
		}

		return rowID;
	}

	// updates an existing KNXDevice with the supplied object - note that KNXDevices can only be updated using a new KNXDevice object
	public boolean updateDevice(long deviceIdToUpdate, KNXDevice newDevice) {
		boolean returnValue = false;

		// verify object is fully defined
		if (!newDevice.isFullyDefinedExceptDeviceId()) {
			Common.log(1, TAG, "updateDevice: the supplied object is not defined as expected");
		}
		else {
			// check if object being renamed already exists and has a different deviceId
			long findDev = findDevice(newDevice.getName());
			// Only a positive ID held by another row blocks the rename; findDevice's negative
			// codes, including -2 for a name already duplicated, let the update go ahead.
			if ( findDev > 0 && findDev != deviceIdToUpdate) {
				Common.log(1, TAG, "updateDevice: the update would generate duplicate devices");
			}
			else {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, newDevice.getName());
				values.put(COLUMN_GROUP_L1, newDevice.getGroupL1());
				values.put(COLUMN_GROUP_L2, newDevice.getGroupL2());
				values.put(COLUMN_LABEL, newDevice.getLabel());
				values.put(COLUMN_TYPE, newDevice.getType());
				values.put(COLUMN_FAVORITE, newDevice.getFavorite());

				// update the line in the database with the new values
				int rowsAffetedByUpdate =
						database.update(
								TABLE_NAME,
								values,
								COLUMN_DEVICE_ID + "=" + deviceIdToUpdate,
								null
						);
				// No affected rows means no row has that ID.
				if (rowsAffetedByUpdate <= 0) {
					// update failed
					Common.log(1, TAG, "updateDevice: couldn't update object with Id " + deviceIdToUpdate);
				} else {
					// object updated - check if more than one line was affected (shouldn't be needed)
					if (rowsAffetedByUpdate>1) {
						Common.log(3, TAG, "updateDevice: more than one line have been changed by Id " + deviceIdToUpdate);
					}
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Only the object's ID is used to select the row; returns true if at least one row was
	 * removed.
	 */
	public boolean deleteDevice(KNXDevice deviceToDelete) {
		long deviceIdToDelete = deviceToDelete.getDeviceId();
		int rowsAffected;
		rowsAffected = database.delete(
				TABLE_NAME,
				COLUMN_DEVICE_ID + "=" + deviceIdToDelete,
				null
		);

		Common.log(5, TAG, "deleteDevice: deleted " + rowsAffected + " rows with deviceId " + deviceIdToDelete);

		return rowsAffected>0;
	}

	/**
	 * Returns the number of rows deleted (0 on an empty table), -1 if counting failed, -2 if rows
	 * existed but none were deleted, -3 if only some were deleted.
	 */
	public int deleteAllDevices() {
		int rowsAffected;
		int rowsAvailable = getNumberOfRows();
		Common.log(5, TAG, "deleteAllDevices: rows available = " + rowsAvailable);

		if (rowsAvailable<0) {
			Common.log(1, TAG, "deleteAllActions: failed to read number of rows");
			return -1;
		}
		else {
			rowsAffected = database.delete(
					TABLE_NAME,
					"1",
					null
			);
			Common.log(5, TAG, "deleteAllDevices: apagou " + rowsAffected + " linhas");

			if (rowsAffected == rowsAvailable) {
				Common.log(5, TAG, "deleteAllDevices: deleted " + rowsAffected + " rows (all)");
			}
			else {
				if (rowsAffected == 0) {
					Common.log(1, TAG, "deleteAllDevices: could not delete any rows");
					return -2;
				}
				else {
					Common.log(1, TAG, "deleteAllDevices: not all rows where deleted (only "+rowsAffected + " out of " + rowsAvailable);
					return -3;
				}
			}
		}

		return rowsAffected;
	}

	/**
	 * Counts by stepping the cursor: with 3 rows it starts on row 0 and needs 3 moves to pass the
	 * last row, giving 3. Any failure in query, stepping or close returns -1.
	 */
	private int getNumberOfRows() {
		Common.log(5, TAG, "getNumberOfRows: entrou");
		int rows = 0;
		Cursor cursor;
		try {
			cursor =
					database.query(
							TABLE_NAME,
							new String[] { COLUMN_DEVICE_ID },
							null,
							null,
							null,
							null,
							null
					);
		} catch (Exception e) {
			Common.log(1, TAG, "getNumberOfRows: error counting rows (1) - " + e.getMessage());
			return -1;
		}
		try {
			cursor.moveToNext();
			while (!cursor.isAfterLast()) {
				cursor.moveToNext();
				rows++;
			}
		} catch (Exception e) {
			Common.log(1, TAG, "getNumberOfRows: error counting rows (2) - " + e.getMessage());
			return -1;
		}
		try {
			cursor.close();
		} catch (Exception e) {
			Common.log(1, TAG, "getNumberOfRows: error counting rows (3) - " + e.getMessage());
			rows = -1;
		}

		return rows;
	}

	// ---
	// Private functions
	// ---
	// transforms a cursor to a KNXDevice object
	private KNXDevice cursorToObject(Cursor cursor) {
		KNXDevice newDevice = null;
		int numberOfColumns = cursor.getColumnCount();
		// Guards against cursors built with another projection, such as the single-column one in
		// getNumberOfRows.
		if (numberOfColumns != COLUMN_COUNT) {
			Common.log(1, TAG, "cursorToDevice: column count different from expected: " + numberOfColumns + " vs. " + COLUMN_COUNT);
		}
		else {
			try {
				newDevice = new KNXDevice(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_ID)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GROUP_L1)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GROUP_L2)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FAVORITE)));
			}
			catch (Exception e) {
				Common.log(1, TAG, "cursorToDevice: could not create new KNXAction object");
			}
		}

		return newDevice;
	}

	// works like getDevice but uses device name
	public long findDevice(String name) {
		long deviceId;	// return value
		Common.log(10, TAG, "findDevice: entrou");
		// set GET statement (single quotes in the name are escaped for SQL)
		Cursor cursor =
				database.query(
						TABLE_NAME,
						allColumns,
						COLUMN_NAME + "=" + "'" + String.valueOf(name).replace("'", "''") + "'",
						null,
						null,
						null,
						null
				);

		int cursorRows = cursor.getCount();
		Common.log(10, TAG, "findDevice: encontrou " + cursorRows + " linhas");
		if (cursorRows <= 0) {
			// there is no result
			Common.log(10, TAG,"findDevice: Device with name '" + name + "' does not exist");
			deviceId = -1;
		} else if (cursorRows > 1) {
			// there is more than one result
			Common.log(1, TAG,"findDevice: more than one Device with name " + name + " exists");
			deviceId = -2;
		} else {
			// getting first (only) line
			cursor.moveToNext();
			// create new KNXDevice based on details from cursor
			KNXDevice newDevice =
					cursorToObject(cursor);
			if (newDevice != null) {
				// getting object was successful
				// copy deviceId to return variable
				deviceId = newDevice.getDeviceId();
			} else {
				// failed to create object
				Common.log(1, TAG, "findDevice: couldn't create KNXDevice");
				deviceId = -3;
			}
		}
		// closed on every path
		cursor.close();

		return deviceId;
	}
}
