/*
 * Keeps the list of known relay devices in one SQLite table keyed by MAC address, and converts
 * rows to and from Device objects. SQLiteOpenHelper builds the table on first open, and when the
 * version number rises it drops and rebuilds it, so stored rows are lost. Each data method opens
 * the database, runs one statement and closes it again, so no connection is held between calls.
 * insertDevice writes only the identity fields; the state and scheduler columns start at their
 * defaults and are changed later through updateDevice.
 */
package com.zensanor.wifirelay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensanor.wifirelay.object.Device;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "iotSwitch.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which empties the devices
     * table.
     */
    private static final int DATABASE_VER = 2;

    public static final String TABLE_DEVICES = "devices";
    public static final String COLUMN_NAME = "DEVICE_NAME";
    public static final String COLUMN_MAC = "MAC_DEVICE";
    public static final String COLUMN_WIFI_NAME = "WIFI_NAME";
    public static final String COLUMN_LAST_UPDATE = "LAST_UPDATE";
    public static final String COLUMN_FIRMWARE_VERSION = "FIRMWARE_VER";
    public static final String COLUMN_DEVICE_TYPE = "TYPE";
    public static final String COLUMN_DEVICE_STATE = "ALIVE";
    public static final String COLUMN_SCHEDULER_STATE = "SCHEDULER_STATE";
    public static final String COLUMN_SCHEDULER_START_AT = "SCHEDULER_START_AT";
    public static final String COLUMN_SCHEDULER_STOP_AT = "SCHEDULER_STOP_AT";
    public static final String COLUMN_BTN_STATE = "BTN_STATE";

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are stored as INTEGER 0/1, and scheduler times are text that defaults to '00:00'.
        String CREATE_TABLE = "create table " + TABLE_DEVICES + "(" +
                COLUMN_MAC + " TEXT primary key, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_WIFI_NAME + " TEXT, " +
                COLUMN_FIRMWARE_VERSION + " TEXT, " +
                COLUMN_LAST_UPDATE + " TEXT, " +
                COLUMN_DEVICE_STATE + " INTEGER DEFAULT 0, " +
                COLUMN_DEVICE_TYPE + " INTEGER DEFAULT 0, " +
                COLUMN_SCHEDULER_STATE + " INTEGER DEFAULT 0, " +
                COLUMN_SCHEDULER_START_AT + " TEXT DEFAULT '00:00', " +
                COLUMN_SCHEDULER_STOP_AT + " TEXT DEFAULT '00:00', " +
                COLUMN_BTN_STATE + " INTEGER DEFAULT 0" +
                ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data: the table is dropped and created again empty.
        db.execSQL("drop table if exists " + TABLE_DEVICES);
        onCreate(db);
    }

    public void insertDevice(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAC, device.getMacAddress());
        values.put(COLUMN_NAME, device.getDeviceName());
        values.put(COLUMN_WIFI_NAME, device.getWiFiName());
        values.put(COLUMN_FIRMWARE_VERSION, device.getFirmwareVer());
        values.put(COLUMN_LAST_UPDATE, device.getLastUpdate());
        values.put(COLUMN_DEVICE_TYPE, device.getDeviceType());
        // If the MAC is already stored, the primary key conflict makes insert return -1 without
        // throwing, and the existing row is left unchanged.
        db.insert(TABLE_DEVICES, null, values);
        db.close();
    }

    public List<Device> getListDevices() {
        List<Device> list = new ArrayList<>();

        String querry = "select * from " + TABLE_DEVICES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(querry, null);
        // moveToFirst returns false on an empty table, so the method then returns an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Device device = new Device();
                device.setDeviceName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                device.setMacAddress(cursor.getString(cursor.getColumnIndex(COLUMN_MAC)));
                device.setWiFiName(cursor.getString(cursor.getColumnIndex(COLUMN_WIFI_NAME)));
                device.setFirmwareVer(cursor.getString(cursor.getColumnIndex(COLUMN_FIRMWARE_VERSION)));
                device.setLastUpdate(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));
                // Only a stored 1 reads as true; the default 0, or any other value, gives false.
                device.buttonState = cursor.getInt(cursor.getColumnIndex(COLUMN_BTN_STATE)) == 1;
                device.deviceState = cursor.getInt(cursor.getColumnIndex(COLUMN_DEVICE_STATE)) == 1;
                device.schedulerState = cursor.getInt(cursor.getColumnIndex(COLUMN_SCHEDULER_STATE)) == 1;
                device.schedulerStartAt = cursor.getString(cursor.getColumnIndex(COLUMN_SCHEDULER_START_AT));
                device.schedulerStopAt = cursor.getString(cursor.getColumnIndex(COLUMN_SCHEDULER_STOP_AT));
                device.setDeviceType(cursor.getInt(cursor.getColumnIndex(COLUMN_DEVICE_TYPE)));
                list.add(device);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * valueName is pasted into the SQL as a column name, so it must be one of the COLUMN_
     * constants. The value is bound as text and converted by the column's type. For example,
     * updateDevice(mac, COLUMN_BTN_STATE, "1") stores integer 1 through INTEGER affinity, which
     * getListDevices then reads as true. If no row has that MAC, nothing changes and no error is
     * raised.
     */
    public void updateDevice(String mac, String valueName, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        // value and mac are bound as arguments; valueName is a column name
        String querry = "update " +
                TABLE_DEVICES +
                " set " +
                valueName +
                "= ?" +
                " " +
                " where " +
                COLUMN_MAC +
                "= ? ";
        db.execSQL(querry, new Object[]{value, mac});
        db.close();
    }

    public void delDevice(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the device's MAC is used to pick the row; its other fields are ignored.
        String querry = "delete from " + TABLE_DEVICES + " WHERE " + COLUMN_MAC + "= ?";
        db.execSQL(querry, new Object[]{device.getMacAddress()});
        db.close();
    }

    public void clearAllDevice() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table and its schema.
        String querry = "delete from " + TABLE_DEVICES + " ";
        db.execSQL(querry);
        db.close();
    }
}
