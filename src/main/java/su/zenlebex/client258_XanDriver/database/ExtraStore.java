/*
 * Stores ExtraRecord entries in the "extras" hash, with all storage and caching behaviour
 * inherited from CachedEntityStorage.
 */
package su.zenlebex.client258_XanDriver.database;

import net.rehacktive.waspdb.WaspDb;

import su.zenlebex.client258_XanDriver.model.data.ExtraRecord;

public class ExtraStore extends CachedEntityStorage<ExtraRecord> {
    ExtraStore(final WaspDb db) {
        super(db);
    }

    @Override
    protected String getHashName() {
        return "extras";
    }
}
