/*
 * Callbacks reporting the start, completion and failure of an application sync.
 */
package com.selnotro.cube.modules;

public interface ApplicationSyncListener {

    public void syncStart();

    public void syncFinish();

    public void syncFail();
}
