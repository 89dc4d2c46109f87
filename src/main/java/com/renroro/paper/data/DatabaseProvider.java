/*
 * Lazily created singleton that reaches the application's DAO session and SQLiteDatabase through a
 * stored Context cast to BaseApplication. Only getDatabase fills in a missing Context, so the DAO
 * getters rely on setContext or an earlier getDatabase call.
 */
package com.renroro.paper.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtafen.greendao.PaperSpaceDao;
import com.ixtafen.greendao.PicaureEntityDao;
import com.k3d.engine.Engine;
import com.renroro.paper.BaseApplication;

import ixtafen.drawboard.BoardGlobals;

public class DatabaseProvider
{
    
    private static DatabaseProvider sInstance;
    
    public static DatabaseProvider getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new DatabaseProvider();
        }
        return sInstance;
    }
    
    Context ctx;
    
    public void setContext(Context ctx)
    {
        this.ctx = ctx;
    }
    
    /**
     * A null ctx throws here; there is no fallback as in getDatabase.
     */
    public PaperSpaceDao getPaperSpaceDao()
    {
        return ((BaseApplication)ctx.getApplicationContext()).getDaoSession()
            .getPaperSpaceDao();
    }
    
    public PicaureEntityDao getPictureDao()
    {
        return ((BaseApplication)ctx.getApplicationContext()).getDaoSession()
            .getPicaureEntityDao();
    }
    
    public SQLiteDatabase getDatabase()
    {
        // Tries BoardGlobals.context, then Engine.getContext(), and keeps whichever it finds for
        // later calls.
        if (ctx == null)
        {
            ctx = BoardGlobals.context;
        }
        if (ctx == null)
        {
            ctx = Engine.getContext();
        }
        
        return ((BaseApplication)ctx.getApplicationContext()).getDatabase();
    }
}
