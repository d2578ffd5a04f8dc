/*
 * Builds a greenDAO session owning one RecoedDataEntityDao, configured from its own copy of the
 * shared DAO config so its identity scope belongs to this session only.
 */
package com.bralalio.ai.tellador.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig recoedDataEntityDaoConfig;

    private final RecoedDataEntityDao recoedDataEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps initIdentityScope and clear off the config in the map, which other
        // sessions share.
        recoedDataEntityDaoConfig = daoConfigMap.get(RecoedDataEntityDao.class).clone();
        recoedDataEntityDaoConfig.initIdentityScope(type);

        recoedDataEntityDao = new RecoedDataEntityDao(recoedDataEntityDaoConfig, this);

        // Lets the session's generic entity calls find this DAO from the entity class.
        registerDao(RecoedDataEntity.class, recoedDataEntityDao);
    }
    
    public void clear() {
        recoedDataEntityDaoConfig.clearIdentityScope();
    }

    public RecoedDataEntityDao getRecoedDataEntityDao() {
        return recoedDataEntityDao;
    }

}
