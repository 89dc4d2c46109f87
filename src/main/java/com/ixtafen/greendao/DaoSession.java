package com.ixtafen.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * Holds one DAO per entity, each with its own identity scope of the type given at construction.
 */
public class DaoSession extends de.greenrobot.dao.c {

    private final PaperSpaceDao paperSpaceDao;
    private final PicaureEntityDao picaureEntityDao;

    private final de.greenrobot.dao.a.a_2 paperSpaceIdentityScope;
    private final de.greenrobot.dao.a.a_2 picaureEntityIdentityScope;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends de.greenrobot.dao.a_2<?, ?>>, de.greenrobot.dao.a.a_2> daoConfigMap) {
        super(db);

        // Throws a NullPointerException if the DAO class was not registered in DaoMaster, since
        // the map lookup returns null.
        paperSpaceIdentityScope = daoConfigMap.get(PaperSpaceDao.class).a();
        // The scope type is applied to this session's copy of the config, so each session can use
        // a different type.
        paperSpaceIdentityScope.a(type);

        picaureEntityIdentityScope = daoConfigMap.get(PicaureEntityDao.class).a();
        picaureEntityIdentityScope.a(type);

        paperSpaceDao = new PaperSpaceDao(paperSpaceIdentityScope, this);
        picaureEntityDao = new PicaureEntityDao(picaureEntityIdentityScope, this);

        // Registers each entity class with its DAO so the base session can route operations by
        // entity type.
        a(PaperSpace.class, paperSpaceDao);
        a(PicaureEntity.class, picaureEntityDao);
    }
    
    public PaperSpaceDao getPaperSpaceDao() {
        return paperSpaceDao;
    }

    public PicaureEntityDao getPicaureEntityDao() {
        return picaureEntityDao;
    }

}
