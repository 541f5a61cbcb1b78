/*
 * Hands out the three message-database DAOs from one lazily created, process-wide factory. Each
 * getter either builds a new DAO on every call or, while caching is on, builds one on the first
 * request and keeps returning it. A context set through setGlobalContext replaces whatever context
 * the caller passes. Settings should be made before the first getter call, since a cached DAO
 * keeps the context it was built with.
 */
package com.selnotro.cube.example.db;

import android.content.Context;

public class DAOFactory {

    private static DAOFactory instance = null;

    private Context globalContext = null;

    private boolean cacheDAOInstances = false;

    private MesHistoryDao mesHistoryDao = null;
    private FileDao fileDao = null;
    private AudioDao audioDao = null;

    private DAOFactory() {
    }

    public static DAOFactory getInstance() {
        if (instance == null) {
            instance = new DAOFactory();
        }
        return instance;
    }

    public void setGlobalContext(Context context) {
        globalContext = context;
    }

    public void setCacheDAOInstances(boolean cacheDAOInstances) {
        this.cacheDAOInstances = cacheDAOInstances;
    }

    /**
     * The caller's context is used only while no global context has been set.
     */
    private Context getProperDAOContext(Context context) {
        return globalContext != null ? globalContext : context;
    }

    public synchronized MesHistoryDao getMesHistoryDao(Context context) {
        // Turning caching off later does not drop a DAO already cached; it is returned again once
        // caching is switched back on.
        if (cacheDAOInstances) {
            if (mesHistoryDao == null) {
                mesHistoryDao = new MesHistoryDao(getProperDAOContext(context));
            }
            return mesHistoryDao;
        } else {
            return new MesHistoryDao(getProperDAOContext(context));
        }
    }

    public synchronized FileDao getFileDao(Context context) {
        if (cacheDAOInstances) {
            if (fileDao == null) {
                fileDao = new FileDao(getProperDAOContext(context));
            }
            return fileDao;
        } else {
            return new FileDao(getProperDAOContext(context));
        }
    }

    public synchronized AudioDao getAudioDao(Context context) {
        if (cacheDAOInstances) {
            if (audioDao == null) {
                audioDao = new AudioDao(getProperDAOContext(context));
            }
            return audioDao;
        } else {
            return new AudioDao(getProperDAOContext(context));
        }
    }
}
