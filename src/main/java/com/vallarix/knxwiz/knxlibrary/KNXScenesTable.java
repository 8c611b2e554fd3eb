package com.vallarix.knxwiz.knxlibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.vallarix.knxwiz.common.Common;

import java.util.ArrayList;
import java.util.List;

import tuwien.auto.calimero.GroupAddress;

/**
 * Data access for the KNXScenes table. open() must run before any query because database stays
 * null until then; close() closes both the database and the helper.
 */
class KNXScenesTable {

    private final static String TAG = "knxLibrary - KNXScenesTable";

    public static final class exceptions {
        public static final String DB_HELPER_ERROR = "Error opening DB helper";
        public static final String WRITABLE_DB_ERROR = "Error capturing a writable DB";
    }

    public static final String TABLE_NAME = "KNXScenes";
    public static final String COLUMN_SCENE_ID = "_id";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_DPT = "dpt";
    public static final String COLUMN_WRITE_ADDRESS = "write_address";
    public static final String COLUMN_WRITE_VALUE = "write_value";
    /**
     * Must equal the number of names in allColumns (five). cursorToObject rejects any cursor with
     * a different column count, so adding a column means changing both.
     */
    public static final int COLUMN_COUNT = 5;

    private SQLiteDatabase database; // reference to the database object
    private KNXSQLiteHelper dbHelper; // reference to the db helper object

    /**
     * Queries that feed cursorToObject must select exactly these columns. Values are fetched by
     * name, so their order does not matter.
     */
    private String[] allColumns = {COLUMN_SCENE_ID, COLUMN_LABEL, COLUMN_DPT, COLUMN_WRITE_ADDRESS, COLUMN_WRITE_VALUE};

    /**
     * default constructor - only stores the reference to the SQLite helper object inside the object
     *
     * @param dbHelper reference to the DB helper object
     */
    public KNXScenesTable(KNXSQLiteHelper dbHelper) throws Exception {
        try {
            // Only keeps the helper; no database is opened here, so callers still need open().
            this.dbHelper = dbHelper;
        } catch (SQLException e) {
            Common.log(1, TAG, "KNXScenesTable: error opening the DB helper - " + e.getMessage());
            throw new Exception(exceptions.DB_HELPER_ERROR);
        }
    }

    /**
     * call for the helper object to create a writable database
     *
     * @throws Exception if anything goes wrong with opening the DB
     */
    public void open() throws Exception {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Common.log(1, TAG, "open: error getting writable database - " + e.getMessage());
            throw new Exception(exceptions.WRITABLE_DB_ERROR);
        }
    }

    /**
     * frees up resources when the DB closes
     */
    public void close() {
        // not set before a successful open(), as when a screen pauses after its open failed
        if (database != null) database.close();
        dbHelper.close();
    }

    /**
     * retrieve a object based on its internal ID (_id)
     *
     * @param id objects's ID to retrieve
     * @return returns the resulting object, or 'null' if anything goes wrong
     */
    public KNXScene get(long id) {
        KNXScene object = null;
        String where;

        where = COLUMN_SCENE_ID + "=" + id; // set the where clause
        Cursor cursor = database.query(TABLE_NAME, allColumns, where, null, null, null, null);

        int numberOfRows = cursor.getCount();
        // Returns null both when no row matches and when several do, so callers cannot tell these
        // cases apart.
        if (numberOfRows <= 0) {
            Common.log(1, TAG, "get: there is no object with ID " + id);
        } else if (numberOfRows > 1) {
            Common.log(1, TAG, "get: ID '" + id + "' returned '" + numberOfRows + "' rows");
        } else {
            // The cursor starts before the first row; this step lands on the single matching row.
            cursor.moveToNext();
            object = cursorToObject(cursor);
            if (object == null) {
                Common.log(1, TAG, "get: error creating object");
            }
        }
        cursor.close();

        return object;
    }

    /**
     * get all the objects stored inside the database
     *
     * @return returns a list with all the objects that are currently registered in the DB
     */
    public List<KNXScene> getAll() {
        List<KNXScene> objects;

        objects = new ArrayList<>();

        Cursor cursor = database.query(TABLE_NAME, allColumns, null, null, null, null, null);

        // On an empty table this first move already puts the cursor after the last row. The loop
        // is then skipped and an empty list is returned.
        cursor.moveToNext();
        while (!cursor.isAfterLast()) {
            KNXScene object = cursorToObject(cursor);
            // A row that fails conversion is logged with its id and left out, so the list can hold
            // fewer entries than the table.
            if (object == null) {
                Common.log(1, TAG, "getAll: error creating object for ID " + cursor.getLong(cursor.getColumnIndex(COLUMN_SCENE_ID)));
            } else {
                objects.add(object);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return objects;
    }

    /**
     * insert a new object inside the DB
     *
     * @param newObject a COMPLETE base_object object defining the input settings for the new object
     * @return in case of success, returns the inserted object's ID
     *         otherwise, returns one of the following values:
     *         -1 - the inputted object is not fully defined
     *         -2 - the inputted object is already in the DB
     *         -3 - the insertion failed anyway
     */
    public long add(KNXScene newObject) {
        // initial verification
        if (!newObject.isFullyDefinedExceptId()) {
            Common.log(1, TAG, "add: the supplied object is not fully defined (except ID)");
            return -1;
        } else {
            // Any result other than -1 blocks the insert, including -2 and -3. A table already
            // holding duplicates for this address and value accepts no further one.
            long searchResults = find(newObject.getWriteAddress(), newObject.getWriteValue());
            if (searchResults != -1) {
                Common.log(1, TAG, "add: this object already exists");
                return -2;
            }
        }

        // object is correctly defined
        // will now insert it into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_LABEL, newObject.getLabel());
        values.put(COLUMN_DPT, newObject.getDpt());
        // The address is stored as its toString() text, which is the same text find() binds
        // through String.valueOf, so stored rows match later lookups.
        values.put(COLUMN_WRITE_ADDRESS, newObject.getWriteAddress().toString());
        values.put(COLUMN_WRITE_VALUE, newObject.getWriteValue());
        long insertId = database.insert(TABLE_NAME, null, values);
        // insert reports failure as -1; it is remapped to -3 so it cannot be mistaken for the "not
        // fully defined" code.
        if (insertId == -1) {
            Common.log(1, TAG, "add: couldn't insert new object into table");
            insertId = -3;
        }
        return insertId;
    }

    /**
     * modify an existing object in the DB with new information to update
     *
     * @param existingObject object with all the fields defined that in turn defines which object to update
     * @param newObject      object with the new field values (all fields except the ID must be defined)
     * @return TRUE if update was successful, FALSE if otherwise
     */
    public boolean update(KNXScene existingObject, KNXScene newObject) {
        // Only the id of existingObject is used afterwards, yet all its fields must be defined to
        // get this far.
        if (!existingObject.isFullyDefined() || !newObject.isFullyDefinedExceptId()) {
            Common.log(1, TAG, "update: the supplied objects are not defined as expected");
            return false;
        }

        long objectIdToUpdate = existingObject.getId();
        return update(objectIdToUpdate, newObject);
    }

    /**
     * modify an existing object in the DB with new information to update
     *
     * @param existingObjectId objects's ID that needs to be changed
     * @param newObject        object with the new field values (all fields except the ID must be defined)
     * @return TRUE if update was successful, FALSE if otherwise
     */
    public boolean update(long existingObjectId, KNXScene newObject) {
        boolean resultToReturn;

        // parameter checking
        if (!newObject.isFullyDefinedExceptId()) {
            Common.log(1, TAG, "update: the supplied inputs are not defined as expected");
            resultToReturn = false;
        } else {
            // now the objects are correct, let's see if the change is OK
            long searchResults = find(newObject.getWriteAddress(), newObject.getWriteValue());
            // A match on the same id is allowed, so a scene can be saved with its own address and
            // value unchanged. Results -2 and -3 from find do not block the update.
            if (searchResults > 0 && searchResults != existingObjectId) {
                Common.log(1, TAG, "update: the update would generate duplicate objects");
                resultToReturn = false;
            } else {
                // we are OK to make the change
                // will now define the new object
                ContentValues values = new ContentValues();
                values.put(COLUMN_LABEL, newObject.getLabel());
                values.put(COLUMN_DPT, newObject.getDpt());
                values.put(COLUMN_WRITE_ADDRESS, newObject.getWriteAddress().toString());
                values.put(COLUMN_WRITE_VALUE, newObject.getWriteValue());

                // now try to change it
                int linesUpdated = database.update(TABLE_NAME, values, COLUMN_SCENE_ID + "=" + existingObjectId, null);
                // Zero rows means no scene has this id.
                if (linesUpdated <= 0) {
                    Common.log(1, TAG, "update: error updating object with ID " + existingObjectId);
                    resultToReturn = false;
                } else {
                    // Several rows changed is still reported as success, only logged as a warning.
                    if (linesUpdated > 1) {
                        Common.log(3, TAG, "update: more than one line have been changed by ID " + existingObjectId);
                    }
                    resultToReturn = true;
                }
            }
        }

        return resultToReturn;
    }

    /**
     * delete the defined object from the DB
     *
     * @param objectToDelete object of the object that needs to be deleted (only the ID is required, other fields are ignored)
     * @return number of rows affected (=deleted)
     */
    public int delete(KNXScene objectToDelete) {
        return delete(objectToDelete.getId());
    }

    /**
     * delete the object from the DB, identifying it with its internal ID
     *
     * @param id ID of the object to delete
     * @return number of rows affected (=deleted)
     */
    public int delete(long id) {
        // Returns 0 for an unknown id, which is not treated as an error.
        int result = database.delete(TABLE_NAME, COLUMN_SCENE_ID + "=" + id, null);
        Common.log(5, TAG, "delete: deleted " + result + " rows with ID " + id);
        return result;
    }

    /**
     * will empty the data from the DB
     *
     * @return returns the number of rows deleted. If:
     *         -1: error reading number of rows
     *         -2: couldn't delete any rows
     *         -3: deleted some, but failed the others
     */
    public int deleteAll() {
        // This count is compared with the delete result to tell full, partial and failed deletion
        // apart.
        int rowsOnTable = getNumberOfRows(); // read the number of rows on the DB
        if (rowsOnTable < 0) {
            Common.log(1, TAG, "deleteAll: failed to read number of rows");
            return -1;
        }

        // number of rows on the DB read successfully
        int deletedRows = database.delete(TABLE_NAME, "1", null); // store the result of the operation to delete all lines

        // will now calculate the result of the deletion operation and return failures or success accordingly
        if (deletedRows == rowsOnTable) {
            // everything went smoothly
            Common.log(5, TAG, "deleteAll: deleted " + deletedRows + " rows (all)");
            // An empty table gives 0 == 0 and returns 0 from here, never -2.
            return deletedRows;
        } else if (deletedRows == 0) {
            Common.log(1, TAG, "deleteAll: could not delete any rows");
            return -2;
        } else {
            Common.log(1, TAG, "deleteAll: not all rows where deleted (only " + deletedRows + " out of " + rowsOnTable);
            return -3;
        }
    }

    /**
     * get the number of rows stored in the DB
     *
     * @return returns the number of rows stored inside the DB.
     *         if there is an error reading from the DB, returns -1 instead
     */
    private int getNumberOfRows() {
        String tag = "getNumberOfRows";
        Cursor cursor;
        int rowCount = 0;

        Common.log(5, TAG, tag + ": entrou");

        try {
            // Counts by stepping through the id column. A failure in the query, the traversal or
            // the close yields -1.
            cursor = database.query(TABLE_NAME, new String[]{COLUMN_SCENE_ID}, null, null, null, null, null);
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": error counting rows (1) - " + e.getMessage());
            return -1;
        }

        try {
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                rowCount++;
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": error counting rows (2) - " + e.getMessage());
            return -1;
        }

        try {
            cursor.close();
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": error counting rows (3) - " + e.getMessage());
            rowCount = -1;
        }

        return rowCount;
    }

    /**
     * converts from a database cursor to an object
     * -> it is the responsibility of the caller function to take the position of the cursor to the correct position,
     * in order to read the correct values
     *
     * @param cursor cursor object pointing to the database on the record that needs to be turned
     * @return returns a new object with the same internal variables as the inputted cursor. returns 'null' if anything goes wrong.
     */
    private KNXScene cursorToObject(Cursor cursor) {
        KNXScene newObject;

        // verify it has the expected number of columns
        if (cursor.getColumnCount() != COLUMN_COUNT) {
            // Guards against cursors built with another column list; see COLUMN_COUNT.
            Common.log(1, TAG, "cursorToDevice: column count different from expected: " + cursor.getColumnCount() + " vs. " + COLUMN_COUNT);
            return null;
        }

        // getColumnIndexOrThrow throws on a missing column, and the catch below turns that into a
        // null result instead of an exception.
        try {
            // create the object with all the available known information
            newObject = new KNXScene(
                    cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SCENE_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DPT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WRITE_ADDRESS)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_WRITE_VALUE))
            );
        } catch (Exception e) {
            Common.log(1, TAG, "cursorToDevice: could not create new Object");
            return null;
        }

        // return the object created from the cursor
        return newObject;
    }

    /**
     * returns the object ID if the KNX scene identified by the inputs already exists inside the DB
     *
     * @param writeAddress address of the scene to search for
     * @param writeValue   value that triggers the scene to search for
     * @return if a scene corresponding to the inputs is found, returns the associated ID
     *         otherwise, returns one of the following values:
     *         -1 - there is no such scene in the DB
     *         -2 - there is more than one scene found in the DB with the inputted details
     *         -3 - found an object with the same criteria, but couldn't create it
     */
    public long find(GroupAddress writeAddress, int writeValue) {
        // will check if this address and value already exist in the DB
        // will also collect the information of the objectID to check
        Common.log(10, TAG, "find: will search address '" + writeAddress + "' and value '" + writeValue + "'");
        // the address is passed as a bound argument so it is compared as text
        String where = COLUMN_WRITE_ADDRESS + "=? and " + COLUMN_WRITE_VALUE + "=" + writeValue; // setup the where clause we are running
        // The value is an int and goes into the clause as a number, e.g. "write_value=3". Only the
        // address text is bound.
        String[] whereArgs = {String.valueOf(writeAddress)};
        Common.log(10, TAG, "find: SQL where = 'write_address=" + writeAddress + " and write_value=" + writeValue + "'");
        Cursor cursor = database.query(TABLE_NAME, allColumns, where, whereArgs, null, null, null); // run the query
        int numberOfRows = cursor.getCount(); // count the resulting rows
        KNXScene object;

        // check the results
        if (numberOfRows <= 0) { // found no object
            Common.log(10, TAG, "find: no rows found");
            // add() treats only this -1 as "absent"; any other code blocks an insert.
            cursor.close();
            return -1;
        } else if (numberOfRows > 1) { // found more than one scene
            Common.log(1, TAG, "find: more than one row found (" + numberOfRows + ")");
            cursor.close();
            return -2;
        }

        // found one scene
        cursor.moveToNext(); // can always move the cursor as we have one (and only) row of results
        // An existing row that cannot be read gives -3, not its id.
        object = cursorToObject(cursor);
        if (object == null) {
            Common.log(1, TAG, "find: couldn't create object");
            cursor.close();
            return -3;
        }

        // all is fine, found the scene.
        cursor.close(); // closing the cursor
        return object.getId();
    }
}
