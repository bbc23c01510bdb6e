package su.zenlebex.client258_XanDriver.model.data;

/**
 * A record kept by the stores: getId() is its storage key.
 */
public interface ModelData {
    Object getId();
}
