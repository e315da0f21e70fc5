/*
 * Builds the greenDAO session for the SportsCamera entity: it copies the DAO configuration, gives
 * the copy an identity scope of the requested type, and creates and registers the DAO. clear
 * empties only that identity scope, without touching the database.
 */
package com.ralvelix.lib.devicedao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig sportsCameraDaoConfig;

    private final SportsCameraDao sportsCameraDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that this session's identity scope is not shared with other sessions built
        // from the same configuration map.
        sportsCameraDaoConfig = daoConfigMap.get(SportsCameraDao.class).clone();
        sportsCameraDaoConfig.initIdentityScope(type);

        sportsCameraDao = new SportsCameraDao(sportsCameraDaoConfig, this);

        registerDao(SportsCamera.class, sportsCameraDao);
    }
    
    public void clear() {
        sportsCameraDaoConfig.getIdentityScope().clear();
    }

    public SportsCameraDao getSportsCameraDao() {
        return sportsCameraDao;
    }

}
