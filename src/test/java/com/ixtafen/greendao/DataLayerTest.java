package com.ixtafen.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.renroro.paper.BaseApplication;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    private static String row(PicaureEntity p) {
        return Arrays.asList(p.getId(), p.getSpaceid(), p.getName(), p.getPath(), p.getIshavebg(), p.getText(),
                p.getBgUrl(), p.getBgX(), p.getBgY(), p.getBgScale(), p.getBgAlpha(), p.getBgColor()).toString();
    }

    private static String row(PaperSpace s) {
        return Arrays.asList(s.getId(), s.getSpaceid(), s.getName(), s.getIsWork(), s.getCoverPath(), s.getCover())
                .toString();
    }

    @Test
    public void insertedRowsReadBackAndQueryBySpace() {
        DaoSession session = app.getDaoSession();
        PaperSpace space = new PaperSpace(null, "s1", "Space", 1, "cover.png", "{\"c\":1}");
        session.getPaperSpaceDao().insert(space);
        PicaureEntity a = new PicaureEntity(null, "s1", "a", "{\"small\":\"a\"}", 1, "[]", "bg.png",
                1.5f, 2.5f, 0.75f, 40f, "#ffffff");
        PicaureEntity other = new PicaureEntity(null, "s2", "o", null, 0, null, null, null, null, null, null, null);
        PicaureEntity b = new PicaureEntity(null, "s1", "b", null, 0, null, null, null, null, null, null, null);
        for (PicaureEntity p : Arrays.asList(a, other, b)) {
            session.getPicaureEntityDao().insert(p);
        }

        DaoSession fresh = new DaoMaster(app.getDatabase()).newSession(IdentityScopeType.None);
        assertEquals(row(space), row(fresh.getPaperSpaceDao().load(space.getId())));
        PicaureEntityDao pictures = fresh.getPicaureEntityDao();
        assertEquals(row(a), row(pictures.load(a.getId())));
        List<PicaureEntity> inSpace = pictures.queryBuilder().where(PicaureEntityDao.Properties.Spaceid.eq("s1"))
                .orderAsc(PicaureEntityDao.Properties.Id).build().list();
        assertEquals(Arrays.asList(row(a), row(b)), Arrays.asList(row(inSpace.get(0)), row(inSpace.get(1))));
        assertEquals(2, inSpace.size());
    }

    /** Version 1: PAPER_SPACE without IS_WORK (NOT NULL in 2), PICAURE_ENTITY without BG_COLOR, or absent. */
    private void createVersion1(boolean withPictures) {
        File file = app.getDatabasePath(BaseApplication.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE 'PAPER_SPACE' ('_id' INTEGER PRIMARY KEY ,'SPACEID' TEXT NOT NULL ,"
                + "'NAME' TEXT NOT NULL ,'COVER_PATH' TEXT,'COVER' TEXT)");
        db.execSQL("INSERT INTO PAPER_SPACE VALUES (7, 's1', 'Old', 'c.png', NULL)");
        if (withPictures) {
            db.execSQL("CREATE TABLE 'PICAURE_ENTITY' ('_id' INTEGER PRIMARY KEY ,'SPACEID' TEXT NOT NULL ,"
                    + "'NAME' TEXT NOT NULL ,'PATH' TEXT,'ISHAVEBG' INTEGER NOT NULL ,'TEXT' TEXT,'BG_URL' TEXT,"
                    + "'BG_X' REAL,'BG_Y' REAL,'BG_SCALE' REAL,'BG_ALPHA' REAL)");
            db.execSQL("INSERT INTO PICAURE_ENTITY VALUES (3, 's1', 'p', 'd', 1, 't', 'u', 1, 2, 0.5, 60)");
        }
        db.setVersion(1);
        db.close();
    }

    @Test
    public void upgradeFromVersion1KeepsRowsAndAddsColumns() {
        createVersion1(true);
        DaoSession session = app.getDaoSession();
        assertEquals(2, app.getDatabase().getVersion());
        assertEquals("[7, s1, Old, 0, c.png, null]", row(session.getPaperSpaceDao().load(7L)));
        PicaureEntity old = session.getPicaureEntityDao().load(3L);
        assertEquals("[3, s1, p, d, 1, t, u, 1.0, 2.0, 0.5, 60.0, null]", row(old));
        old.setBgColor("#000000");
        session.getPicaureEntityDao().update(old);
        assertEquals("#000000", new DaoMaster(app.getDatabase()).newSession(IdentityScopeType.None)
                .getPicaureEntityDao().load(3L).getBgColor());
    }

    @Test
    public void upgradeCreatesTablesVersion1Lacked() {
        createVersion1(false);
        DaoSession session = app.getDaoSession();
        assertEquals("[7, s1, Old, 0, c.png, null]", row(session.getPaperSpaceDao().load(7L)));
        assertEquals(0, session.getPicaureEntityDao().count());
        assertNull(session.getPicaureEntityDao().load(3L));
    }
}
