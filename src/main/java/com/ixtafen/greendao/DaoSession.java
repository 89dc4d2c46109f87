/*
 * Gives each DAO its own session, built from the master's config map: it clones the two table
 * configs, sets the requested identity scope on each clone, creates the DAOs and registers them by
 * entity class.
 */
package com.ixtafen.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class DaoSession extends de.greenrobot.dao.AbstractDaoSession {

    private final PaperSpaceDao paperSpaceDao;
    private final PicaureEntityDao picaureEntityDao;

    private final de.greenrobot.dao.internal.DaoConfig paperSpaceDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig picaureEntityDaoConfig;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends de.greenrobot.dao.AbstractDao<?, ?>>, de.greenrobot.dao.internal.DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope off the master's shared config, so other
        // sessions never see its cached entities.
        paperSpaceDaoConfig = daoConfigMap.get(PaperSpaceDao.class).clone();
        paperSpaceDaoConfig.initIdentityScope(type);

        picaureEntityDaoConfig = daoConfigMap.get(PicaureEntityDao.class).clone();
        picaureEntityDaoConfig.initIdentityScope(type);

        paperSpaceDao = new PaperSpaceDao(paperSpaceDaoConfig, this);
        picaureEntityDao = new PicaureEntityDao(picaureEntityDaoConfig, this);

        // Maps the entity class to its DAO, so the base session's generic entity calls can find
        // the right table.
        registerDao(PaperSpace.class, paperSpaceDao);
        registerDao(PicaureEntity.class, picaureEntityDao);
    }
    
    public PaperSpaceDao getPaperSpaceDao() {
        return paperSpaceDao;
    }

    public PicaureEntityDao getPicaureEntityDao() {
        return picaureEntityDao;
    }

}
