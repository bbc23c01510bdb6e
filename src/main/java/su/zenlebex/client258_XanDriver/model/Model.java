package su.zenlebex.client258_XanDriver.model;

import su.zenlebex.client258_XanDriver.model.data.ModelData;

public abstract class Model<T extends ModelData> extends ParcelableJsonObject {
    public T data;

    /**
     * Returns null when no data is attached. Callers cast the result to the type they expect.
     */
    public Object getId() {
        return data != null ? data.getId() : null;
    }

    /**
     * The storage key of the data: the same value as Model.getId, also where a subclass gives
     * getId another meaning.
     */
    public Object getKey() {
        return data != null ? data.getId() : null;
    }
}
