/*
 * Creates and versions the SQLite file that holds the three tables: devices, actions and scenes.
 * The devices table takes its name and columns from the KNXDevicesTable constants, while the
 * actions and scenes schemas are written out literally here. Android's SQLiteOpenHelper calls
 * onCreate when the file is new and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. An upgrade drops all three tables and rebuilds them, so every existing row is
 * lost.
 */
package com.vallarix.knxwiz.knxlibrary;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallarix.knxwiz.common.Common;

public class KNXSQLiteHelper extends SQLiteOpenHelper {
    // TAG for logging purposes
    private static final String TAG = "knxLibrary - KNXSQLiteHelper";
    // DB version, used when upgrading a DB
    public final static int DATABASE_VERSION = 4;
    // DB file name
    public final static String DATABASE_NAME = "knxdatasetup.db";

    // Max number of columns
    public static final int MAX_NUMBER_OF_COLUMNS_IN_ALL_TABLES = KNXDevicesTable.COLUMN_COUNT;
    // MIN number of columns
    public static final int MIN_NUMBER_OF_COLUMNS_IN_ALL_TABLES = 5;

    // Database creation SQL statements
    private static final String CREATE_DEVICES_TABLE =
            "create table " + KNXDevicesTable.TABLE_NAME
                    + "("
                    + KNXDevicesTable.COLUMN_DEVICE_ID + " integer primary key autoincrement, "
                    + KNXDevicesTable.COLUMN_NAME + " text not null, "
                    + KNXDevicesTable.COLUMN_GROUP_L1 + " text not null, "
                    + KNXDevicesTable.COLUMN_GROUP_L2 + " text not null, "
                    + KNXDevicesTable.COLUMN_LABEL + " text not null, "
                    + KNXDevicesTable.COLUMN_TYPE + " integer not null, "
                    + KNXDevicesTable.COLUMN_FAVORITE + " integer not null"
                    + ");";

    /**
     * KNXActions columns are named literally, unlike the devices table; write_address and
     * read_address are the only columns in this helper that allow null.
     */
    private static final String CREATE_ACTIONS_TABLE =
            "create table KNXActions"
                    + "("
                    + "_id integer primary key autoincrement, "
                    + "deviceId integer not null, "
                    + "function integer not null, "
                    + "dpt text not null, "
                    + "write_address text, "
                    + "read_address text"
                    + ");";

    /**
     * KNXScenes columns match the KNXScene fields, with the group address stored as text.
     */
    private static final String CREATE_SCENES_TABLE =
            "create table KNXScenes"
                    + "("
                    + "_id integer primary key autoincrement, "
                    + "label text not null, "
                    + "dpt text not null, "
                    + "write_address text not null, "
                    + "write_value integer not null"
                    + ");";

    // Constructor
    public KNXSQLiteHelper(Context context) {
        // The null factory gives default cursors, and DATABASE_VERSION is compared with the file's
        // stored version on the first getWritableDatabase call, such as the one in
        // KNXDevicesTable.open, to choose between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Common.log(10, TAG, "KNXSQLiteHelper: executed the constructor");
    }

    /**
     * Runs the three create statements in order; an SQLException from any of them propagates to
     * the caller.
     */
    @Override
    public void onCreate(SQLiteDatabase database) throws SQLException {
        // create the KNXDevices table
        database.execSQL(CREATE_DEVICES_TABLE);
        // create the KNXActions table
        database.execSQL(CREATE_ACTIONS_TABLE);
        // create the KNXScenes table
        database.execSQL(CREATE_SCENES_TABLE);
        Common.log(10, TAG, "onCreate: created new tables");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // used when the DATABASE_VERSION constant is increased
        // this implementation deletes all data by dropping the existing tables
        Common.log(1,TAG,
                "onUpgrade: Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets a file missing any table still upgrade, and all three must be gone
        // because the create statements in onCreate have no if-not-exists guard.
        db.execSQL("DROP TABLE IF EXISTS " + KNXDevicesTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS KNXActions");
        db.execSQL("DROP TABLE IF EXISTS KNXScenes");
        // Reusing onCreate keeps an upgraded schema identical to a fresh install.
        onCreate(db);
        Common.log(5, TAG, "onUpgrade: finished upgrade");
    }

}
