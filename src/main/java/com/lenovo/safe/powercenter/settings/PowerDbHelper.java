/*
 * Single open helper for the powercenter.db database at schema version 11. The first Context
 * passed to getInstance builds the instance, and that instance is returned to every later caller.
 * Tables are created only when absent, so createTables is safe to rerun after the drops in
 * onUpgrade.
 */
package com.lenovo.safe.powercenter.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PowerDbHelper extends SQLiteOpenHelper {
    private static PowerDbHelper instance;

    public static synchronized PowerDbHelper getInstance(Context context) {
        PowerDbHelper powerDbHelper;
        synchronized (PowerDbHelper.class) {
            if (context == null) {
                throw new IllegalArgumentException();
            }
            if (instance == null) {
                instance = new PowerDbHelper(context);
            }
            powerDbHelper = instance;
        }
        return powerDbHelper;
    }

    private PowerDbHelper(Context context) {
        super(context, "powercenter.db", null, 11);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions below 10 lose all stored rows: the five tables are dropped and recreated with
        // the current schema, which already includes ringtone. For example, upgrading from 9 runs
        // the drops and the create, not the alter.
        if (oldVersion < 10) {
            db.execSQL("drop table if exists mode_infos;");
            db.execSQL("drop table if exists log_infos;");
            db.execSQL("drop table if exists ac_table;");
            db.execSQL("drop table if exists usb_table;");
            db.execSQL("drop table if exists endurance_table;");
            createTables(db);
        } else if (oldVersion == 10) {
            db.execSQL("alter table mode_infos add column ringtone integer;");
        }
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists mode_infos(_id integer primary key autoincrement,mode_name varchar(20),timeout integer,wifi integer,bluetooth integer,autosync integer,vibrator integer,brightness integer,autorotate integer,data integer,airplane integer,ringtone integer);");
        db.execSQL("create table if not exists log_infos(_id integer primary key autoincrement,severity integer,time varchar(30),tag varchar(20),describe varchar(200));");
        db.execSQL("create table if not exists ac_table(_id integer primary key autoincrement,percent integer,consume integer);");
        db.execSQL("create table if not exists usb_table(_id integer primary key autoincrement,percent integer,consume integer);");
        db.execSQL("create table if not exists endurance_table(_id integer primary key autoincrement,percent integer,consume integer);");
    }
}
