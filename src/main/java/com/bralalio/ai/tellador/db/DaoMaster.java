/*
 * Sets up greenDAO for one table at schema version 1. The constructor wraps a raw SQLiteDatabase
 * and registers the recording entity's DAO, and newSession builds sessions that share that config
 * map. DevOpenHelper creates the table on first open. When the stored version differs, it drops
 * the table and creates it again.
 */
package com.bralalio.ai.tellador.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of schema version 1: one table, RECOED_DATA_ENTITY.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * The open helper compares this against the version stored in the database file to choose
     * between onCreate and onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(SQLiteDatabase db) {
        super(new StandardDatabase(db), SCHEMA_VERSION);
        // Each DAO that sessions need must be registered here; a session has no config for an
        // entity that was never registered.
        registerDaoClass(RecoedDataEntityDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With the Session scope, each session caches the entities it loads, so the same row read
        // twice gives the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the table on a new database; an upgrade drops it and starts again (recordings'
     * rows are lost).
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false means no IF NOT EXISTS, so this runs only on a database that has no table yet.
            RecoedDataEntityDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // true adds IF EXISTS, so the drop also works when the table is already gone.
            RecoedDataEntityDao.dropTable(db, true);
            onCreate(db);
        }
    }
}
