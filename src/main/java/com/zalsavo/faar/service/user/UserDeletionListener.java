/*
 * PoiSyncManager implements this to clear its stored points and the context-engine data.
 */
package com.zalsavo.faar.service.user;

/**
 * Told when the current user has been deleted.
 */
public interface UserDeletionListener {

    void userDeleted();
}
