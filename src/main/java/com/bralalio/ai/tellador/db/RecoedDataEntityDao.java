/*
 * Maps RecoedDataEntity objects to rows of the RECOED_DATA_ENTITY SQLite table for greenDAO's
 * AbstractDao. Properties gives each field an ordinal and a column name. createTable and dropTable
 * manage the schema. bindValues writes a field with ordinal n into statement parameter n+1, and
 * readEntity reads it from cursor column offset+n. The Properties order, the CREATE TABLE column
 * order, the bind indexes and the cursor offsets must all agree, so adding or moving a column
 * means changing every one of them together.
 */
package com.bralalio.ai.tellador.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "RECOED_DATA_ENTITY".
*/
public class RecoedDataEntityDao extends AbstractDao<RecoedDataEntity, Long> {

    /**
     * The createTable and dropTable statements spell this name out as a literal rather than using
     * this constant, so renaming the table needs all three places changed.
     */
    public static final String TABLENAME = "RECOED_DATA_ENTITY";

    /**
     * Properties of entity RecoedDataEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key, and its column is "_id" rather than the
         * upper-cased field name; ordinal 0 means bind parameter 1 and cursor column offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SessionId = new Property(1, Long.class, "sessionId", false, "SESSION_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property TransContent = new Property(3, String.class, "transContent", false, "TRANS_CONTENT");
        /**
         * Properties typed boolean.class sit on NOT NULL INTEGER columns holding 0 or 1, so they
         * never read back as null.
         */
        public final static Property NeedEnterPwd = new Property(4, boolean.class, "needEnterPwd", false, "NEED_ENTER_PWD");
        public final static Property DataSize = new Property(5, String.class, "dataSize", false, "DATA_SIZE");
        public final static Property CreateTime = new Property(6, String.class, "createTime", false, "CREATE_TIME");
        public final static Property EditTime = new Property(7, String.class, "editTime", false, "EDIT_TIME");
        public final static Property RecordLength = new Property(8, String.class, "recordLength", false, "RECORD_LENGTH");
        public final static Property IsInRecycleStation = new Property(9, boolean.class, "isInRecycleStation", false, "IS_IN_RECYCLE_STATION");
        public final static Property RecordNatvieStoredPath = new Property(10, String.class, "recordNatvieStoredPath", false, "RECORD_NATVIE_STORED_PATH");
        public final static Property HasShowEnterDetailTips = new Property(11, boolean.class, "hasShowEnterDetailTips", false, "HAS_SHOW_ENTER_DETAIL_TIPS");
        public final static Property NeedUploadToTrans = new Property(12, boolean.class, "needUploadToTrans", false, "NEED_UPLOAD_TO_TRANS");
        public final static Property NeedGetTransFromServer = new Property(13, boolean.class, "needGetTransFromServer", false, "NEED_GET_TRANS_FROM_SERVER");
        public final static Property UploadFileOssUri = new Property(14, String.class, "uploadFileOssUri", false, "UPLOAD_FILE_OSS_URI");
        /**
         * Double.class is boxed, so latitude and longitude may be null and map to nullable REAL
         * columns.
         */
        public final static Property RecLatitude = new Property(15, Double.class, "recLatitude", false, "REC_LATITUDE");
        public final static Property RecLongitude = new Property(16, Double.class, "recLongitude", false, "REC_LONGITUDE");
        public final static Property RecAddress = new Property(17, String.class, "recAddress", false, "REC_ADDRESS");
        public final static Property RecAoiName = new Property(18, String.class, "recAoiName", false, "REC_AOI_NAME");
    }


    public RecoedDataEntityDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The DaoSession is handed on to AbstractDao, which the constructor above does without.
     */
    public RecoedDataEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id stops SQLite from reusing ids of deleted rows; the five boolean
        // columns are NOT NULL, and the other columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"RECOED_DATA_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SESSION_ID\" INTEGER," + // 1: sessionId
                "\"NAME\" TEXT," + // 2: name
                "\"TRANS_CONTENT\" TEXT," + // 3: transContent
                "\"NEED_ENTER_PWD\" INTEGER NOT NULL ," + // 4: needEnterPwd
                "\"DATA_SIZE\" TEXT," + // 5: dataSize
                "\"CREATE_TIME\" TEXT," + // 6: createTime
                "\"EDIT_TIME\" TEXT," + // 7: editTime
                "\"RECORD_LENGTH\" TEXT," + // 8: recordLength
                "\"IS_IN_RECYCLE_STATION\" INTEGER NOT NULL ," + // 9: isInRecycleStation
                "\"RECORD_NATVIE_STORED_PATH\" TEXT," + // 10: recordNatvieStoredPath
                "\"HAS_SHOW_ENTER_DETAIL_TIPS\" INTEGER NOT NULL ," + // 11: hasShowEnterDetailTips
                "\"NEED_UPLOAD_TO_TRANS\" INTEGER NOT NULL ," + // 12: needUploadToTrans
                "\"NEED_GET_TRANS_FROM_SERVER\" INTEGER NOT NULL ," + // 13: needGetTransFromServer
                "\"UPLOAD_FILE_OSS_URI\" TEXT," + // 14: uploadFileOssUri
                "\"REC_LATITUDE\" REAL," + // 15: recLatitude
                "\"REC_LONGITUDE\" REAL," + // 16: recLongitude
                "\"REC_ADDRESS\" TEXT," + // 17: recAddress
                "\"REC_AOI_NAME\" TEXT);"); // 18: recAoiName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails with an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECOED_DATA_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, RecoedDataEntity entity) {
        // The statement may be reused across entities, and null fields below are skipped rather
        // than bound, so clearing first makes every skipped parameter NULL instead of leaving the
        // previous entity's value in place.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, which on insert lets SQLite assign a new _id for
        // the INTEGER PRIMARY KEY column.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindLong(2, sessionId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String transContent = entity.getTransContent();
        if (transContent != null) {
            stmt.bindString(4, transContent);
        }
        // Booleans are always bound, as 1L for true and 0L for false, matching their NOT NULL
        // columns.
        stmt.bindLong(5, entity.getNeedEnterPwd() ? 1L: 0L);
 
        String dataSize = entity.getDataSize();
        if (dataSize != null) {
            stmt.bindString(6, dataSize);
        }
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(7, createTime);
        }
 
        String editTime = entity.getEditTime();
        if (editTime != null) {
            stmt.bindString(8, editTime);
        }
 
        String recordLength = entity.getRecordLength();
        if (recordLength != null) {
            stmt.bindString(9, recordLength);
        }
        stmt.bindLong(10, entity.getIsInRecycleStation() ? 1L: 0L);
 
        String recordNatvieStoredPath = entity.getRecordNatvieStoredPath();
        if (recordNatvieStoredPath != null) {
            stmt.bindString(11, recordNatvieStoredPath);
        }
        stmt.bindLong(12, entity.getHasShowEnterDetailTips() ? 1L: 0L);
        stmt.bindLong(13, entity.getNeedUploadToTrans() ? 1L: 0L);
        stmt.bindLong(14, entity.getNeedGetTransFromServer() ? 1L: 0L);
 
        String uploadFileOssUri = entity.getUploadFileOssUri();
        if (uploadFileOssUri != null) {
            stmt.bindString(15, uploadFileOssUri);
        }
 
        // The Double is unboxed for bindDouble only after the null check, so a null latitude stays
        // NULL rather than throwing on unboxing.
        Double recLatitude = entity.getRecLatitude();
        if (recLatitude != null) {
            stmt.bindDouble(16, recLatitude);
        }
 
        Double recLongitude = entity.getRecLongitude();
        if (recLongitude != null) {
            stmt.bindDouble(17, recLongitude);
        }
 
        String recAddress = entity.getRecAddress();
        if (recAddress != null) {
            stmt.bindString(18, recAddress);
        }
 
        String recAoiName = entity.getRecAoiName();
        if (recAoiName != null) {
            stmt.bindString(19, recAoiName);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RecoedDataEntity entity) {
        // Mirrors the DatabaseStatement version for Android's SQLiteStatement; both must bind the
        // same indexes in the same way, or the two paths would write different rows for the same
        // entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindLong(2, sessionId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String transContent = entity.getTransContent();
        if (transContent != null) {
            stmt.bindString(4, transContent);
        }
        stmt.bindLong(5, entity.getNeedEnterPwd() ? 1L: 0L);
 
        String dataSize = entity.getDataSize();
        if (dataSize != null) {
            stmt.bindString(6, dataSize);
        }
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(7, createTime);
        }
 
        String editTime = entity.getEditTime();
        if (editTime != null) {
            stmt.bindString(8, editTime);
        }
 
        String recordLength = entity.getRecordLength();
        if (recordLength != null) {
            stmt.bindString(9, recordLength);
        }
        stmt.bindLong(10, entity.getIsInRecycleStation() ? 1L: 0L);
 
        String recordNatvieStoredPath = entity.getRecordNatvieStoredPath();
        if (recordNatvieStoredPath != null) {
            stmt.bindString(11, recordNatvieStoredPath);
        }
        stmt.bindLong(12, entity.getHasShowEnterDetailTips() ? 1L: 0L);
        stmt.bindLong(13, entity.getNeedUploadToTrans() ? 1L: 0L);
        stmt.bindLong(14, entity.getNeedGetTransFromServer() ? 1L: 0L);
 
        String uploadFileOssUri = entity.getUploadFileOssUri();
        if (uploadFileOssUri != null) {
            stmt.bindString(15, uploadFileOssUri);
        }
 
        Double recLatitude = entity.getRecLatitude();
        if (recLatitude != null) {
            stmt.bindDouble(16, recLatitude);
        }
 
        Double recLongitude = entity.getRecLongitude();
        if (recLongitude != null) {
            stmt.bindDouble(17, recLongitude);
        }
 
        String recAddress = entity.getRecAddress();
        if (recAddress != null) {
            stmt.bindString(18, recAddress);
        }
 
        String recAoiName = entity.getRecAoiName();
        if (recAoiName != null) {
            stmt.bindString(19, recAoiName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; the key is that column,
        // returned as null when it holds NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RecoedDataEntity readEntity(Cursor cursor, int offset) {
        // Reads 19 columns, offset through offset+18, in Properties order: with offset 0 latitude
        // comes from column 15, and with offset 5 (five columns of another table first) it comes
        // from column 20. Nullable columns are tested with isNull first, so NULL gives null rather
        // than whatever getLong or getDouble returns for NULL; boolean columns are NOT NULL and
        // are read as getShort != 0.
        RecoedDataEntity entity = new RecoedDataEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // sessionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // transContent
            cursor.getShort(offset + 4) != 0, // needEnterPwd
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dataSize
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // createTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // editTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // recordLength
            cursor.getShort(offset + 9) != 0, // isInRecycleStation
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // recordNatvieStoredPath
            cursor.getShort(offset + 11) != 0, // hasShowEnterDetailTips
            cursor.getShort(offset + 12) != 0, // needUploadToTrans
            cursor.getShort(offset + 13) != 0, // needGetTransFromServer
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // uploadFileOssUri
            cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15), // recLatitude
            cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16), // recLongitude
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // recAddress
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // recAoiName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RecoedDataEntity entity, int offset) {
        // Fills an existing entity from the same column layout as the constructor version above,
        // overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSessionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTransContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNeedEnterPwd(cursor.getShort(offset + 4) != 0);
        entity.setDataSize(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEditTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRecordLength(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIsInRecycleStation(cursor.getShort(offset + 9) != 0);
        entity.setRecordNatvieStoredPath(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHasShowEnterDetailTips(cursor.getShort(offset + 11) != 0);
        entity.setNeedUploadToTrans(cursor.getShort(offset + 12) != 0);
        entity.setNeedGetTransFromServer(cursor.getShort(offset + 13) != 0);
        entity.setUploadFileOssUri(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRecLatitude(cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15));
        entity.setRecLongitude(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setRecAddress(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRecAoiName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(RecoedDataEntity entity, long rowId) {
        // The rowId SQLite returns for the insert is written back into the entity, so getKey and
        // hasKey see the new id afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RecoedDataEntity entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(RecoedDataEntity entity) {
        // Unlike getKey, this reads the id without a null check, so the entity must be non-null.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type may be updated in place.
        return true;
    }
    
}
