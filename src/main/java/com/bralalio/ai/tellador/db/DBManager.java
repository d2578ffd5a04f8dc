/*
 * Keeps recording rows (RecoedDataEntity) in one greenDAO-backed SQLite database and hands out a
 * shared instance through getInstance. Each public method opens the database through the shared
 * DevOpenHelper, wraps it in a new DaoMaster and DaoSession, and runs a single insert, delete,
 * update, query or count through that session's RecoedDataEntityDao. The isInRecycleStation flag
 * splits rows into a live list and a recycle bin, and each query picks which side it reads.
 */
package com.bralalio.ai.tellador.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DBManager {
    private static final String dbName = "tellador_db";// 数据库的 dbName 是在创建 openHelper 时设置的参数
    private DaoMaster.DevOpenHelper openHelper;// 数据库帮助类
    private Context context;
    /**
     * volatile lets a thread that sees a non-null mInstance in the unlocked check also see a fully
     * built DBManager.
     */
    private static volatile DBManager mInstance;

    public DBManager(Context context){
        this.context = context;
        openHelper = new DaoMaster.DevOpenHelper(context,dbName,null);
    }

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from each building one. Only the first call's context is used,
     * and later calls ignore their argument.
     */
    public static DBManager getInstance(Context context){
        if(mInstance == null){
            synchronized (DBManager.class){
                if(mInstance == null){
                    mInstance = new DBManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取可读数据库
     */
    private SQLiteDatabase getReadableDatabase(){
        // Rebuilds the helper with the same context and name if it is null, so the getter always
        // has a helper to open from.
        if(openHelper == null){
            openHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
        }
        return openHelper.getReadableDatabase();
    }

    /**
     * 获取可写数据库
     */
    private SQLiteDatabase getWritableDatabase(){
        if(openHelper == null){
            openHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
        }
        return openHelper.getWritableDatabase();
    }

    public void insertRecordData(RecoedDataEntity recoedData){
        // Each method builds its own DaoMaster and session, so no session, and no entity it
        // caches, carries over between calls.
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        recoedDataEntityDao.insert(recoedData);
    }

    public void deleteRecordData(RecoedDataEntity recoedData){
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        // greenDAO deletes and updates by the entity's id, so the entity passed in must hold the
        // id of its stored row.
        recoedDataEntityDao.delete(recoedData);
    }

    public void deleteRecordDataList(List<RecoedDataEntity> recoedDataList){
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        // All rows in the list are removed within one transaction, and updateRecordDataList writes
        // its list the same way.
        recoedDataEntityDao.deleteInTx(recoedDataList);
    }

    public void updateRecordData(RecoedDataEntity recoedData){
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        recoedDataEntityDao.update(recoedData);
    }

    public void updateRecordDataList(List<RecoedDataEntity> recoedDataList){
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        recoedDataEntityDao.updateInTx(recoedDataList);
    }

    public List<RecoedDataEntity> searchRecordDataByKey(String key){
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        QueryBuilder<RecoedDataEntity> qb = recoedDataEntityDao.queryBuilder();
        // A row matches when name, transContent, recAoiName or recAddress contains key, and the
        // row must also be live. For key "ab" the pattern is "%ab%", which matches "xaby". A % or
        // _ inside key keeps its LIKE meaning, and a null key becomes "%null%". createTime is a
        // String, so the newest-first order compares text: "9" sorts above "10".
        qb.whereOr(RecoedDataEntityDao.Properties.Name.like("%"+key+"%"), RecoedDataEntityDao.Properties.TransContent.like("%"+key+"%"), RecoedDataEntityDao.Properties.RecAoiName.like("%"+key+"%"), RecoedDataEntityDao.Properties.RecAddress.like("%"+key+"%"))
                .where(RecoedDataEntityDao.Properties.IsInRecycleStation.eq(false))
                .orderDesc(RecoedDataEntityDao.Properties.CreateTime);
        return qb.list();
    }

    public List<RecoedDataEntity> searchRecordDataBySessioinId(long sessionId){
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        QueryBuilder<RecoedDataEntity> qb = recoedDataEntityDao.queryBuilder();
        // Returns matching rows whether recycled or not, in no set order.
        qb.where(RecoedDataEntityDao.Properties.SessionId.eq(sessionId));
        return qb.list();
    }

    public List<RecoedDataEntity> queryRecordDataList(boolean isInRecycleStation){
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        QueryBuilder<RecoedDataEntity> qb = recoedDataEntityDao.queryBuilder();
        // true lists the recycle bin and false the live rows, newest createTime first by text
        // order.
        qb.where(RecoedDataEntityDao.Properties.IsInRecycleStation.eq(isInRecycleStation))
                .orderDesc(RecoedDataEntityDao.Properties.CreateTime);
        return qb.list();
    }

    public long getRecycleDataCount(){
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        RecoedDataEntityDao recoedDataEntityDao = daoSession.getRecoedDataEntityDao();
        QueryBuilder<RecoedDataEntity> qb = recoedDataEntityDao.queryBuilder();
        qb.where(RecoedDataEntityDao.Properties.IsInRecycleStation.eq(true));
        // count() has the database count the rows instead of loading entities.
        return qb.count();
    }
}
