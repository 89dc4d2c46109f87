/*
 * Keeps an in-memory list of paper spaces, read once from the database when the singleton is
 * built, and wraps DAO calls for pictures and spaces. createSpace inserts a row and puts the new
 * space at the front of the list, matching the descending id order of the initial load. Lookups by
 * spaceid scan that list, while picture queries go to the database each time.
 */
package com.renroro.paper.data;

import android.database.Cursor;

import com.ixtafen.greendao.PaperSpace;
import com.ixtafen.greendao.PaperSpaceDao;
import com.ixtafen.greendao.PicaureEntity;
import com.ixtafen.greendao.PicaureEntityDao;

import ixtafen.drawboard.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SpaceManager
{
    
    private static SpaceManager sInstance;
    
    public static SpaceManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SpaceManager();
        }
        return sInstance;
    }
    
    /**
     * Runs a database query during construction, so the first getInstance() call does I/O and needs a
     * usable context.
     */
    public ArrayList<PaperSpace> spaces = loadSpaces();
    
    private ArrayList<PaperSpace> loadSpaces()
    {
        String idColumn = PaperSpaceDao.Properties.Id.columnName;
        // Rows come back with the highest id first.
        String orderBy = idColumn + " COLLATE LOCALIZED DESC";
        // The receiver getDatabase() is evaluated before the query arguments, so it fills in the
        // provider's Context before getPaperSpaceDao() needs it.
        Cursor cursor = DatabaseProvider.getInstance()
            .getDatabase()
            .query(DatabaseProvider.getInstance()
                    .getPaperSpaceDao()
                    .getTablename(),
                DatabaseProvider.getInstance().getPaperSpaceDao().getAllColumns(),
                null,
                null,
                null,
                null,
                orderBy);
        ArrayList<PaperSpace> spaces = new ArrayList<PaperSpace>();
        while (cursor.moveToNext())
        {
            // Columns are read by fixed names, so they must match the table's column names; _id is
            // read as an int and widened to Long.
            Long id = (long)cursor.getInt(cursor.getColumnIndex("_id"));
            String spaceid = cursor.getString(cursor.getColumnIndex("SPACEID"));
            String name = cursor.getString(cursor.getColumnIndex("NAME"));
            Integer is_work = cursor.getInt(cursor.getColumnIndex("IS_WORK"));
            String cover_path = cursor.getString(cursor.getColumnIndex("COVER_PATH"));
            String cover = cursor.getString(cursor.getColumnIndex("COVER"));
            PaperSpace space = new PaperSpace(id,
                spaceid,
                name,
                is_work,
                cover_path,
                cover);
            spaces.add(space);
        }
        cursor.close();
        return spaces;
    }
    
    public List<PicaureEntity> queryPictures(String spaceid)
    {
        String orderBy =
            PicaureEntityDao.Properties.Id.columnName + " COLLATE LOCALIZED ASC";
        // Returns the space's pictures in ascending id order.
        return DatabaseProvider.getInstance()
            .getPictureDao()
            .queryBuilder()
            .where(PicaureEntityDao.Properties.Spaceid.eq(spaceid))
            .orderAsc(PicaureEntityDao.Properties.Id)
            .build()
            .list();
    }
    
    public PaperSpace findSpaceBySpaceId(String spaceid)
    {
        // Returns the first match in list order, or null when none matches; a null spaceid never
        // matches.
        PaperSpace sp = null;
        for (int i = 0; i < spaces.size(); i++)
        {
            if (spaces.get(i).getSpaceid().equals(spaceid))
            {
                sp = spaces.get(i);
                break;
            }
        }
        return sp;
    }
    
    public PicaureEntity getPictureById(long id)
    {
        return DatabaseProvider.getInstance().getPictureDao().load(id);
    }
    
    public PaperSpace createSpace(String name)
    {
        // A null id lets the insert assign the key, which the log then reads back.
        // (int)(Math.random() * 15 + 1) picks a cover from 1 to 15: a draw of 0.99 gives 15.85,
        // truncated to 15, so the name is cover15.
        PaperSpace paperspace = new PaperSpace(null,
            UUID.randomUUID().toString(),
            name,
            0,
            null,
            "cover" + (int)(Math.random() * 15 + 1));
        DatabaseProvider.getInstance().getPaperSpaceDao().insert(paperspace);
        Logger.error("Inserted new note, ID: " + paperspace.getId());
        spaces.add(0, paperspace);
        return paperspace;
    }
    
    public void deleteSpace(PaperSpace space)
    {
        // Removes only the database row; spaces keeps the object until the list is rebuilt through
        // clearInstance.
        DatabaseProvider.getInstance().getPaperSpaceDao().delete(space);
    }
    
    /**
     * The next getInstance() call builds a fresh manager, which reloads spaces from the database.
     */
    public void clearInstance()
    {
        SpaceManager.sInstance = null;
    }
    
}
