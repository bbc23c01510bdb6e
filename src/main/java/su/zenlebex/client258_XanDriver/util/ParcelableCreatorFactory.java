/*
 * Produces Parcelable.Creator objects for ParcelableJsonObject subclasses, so each subclass can
 * restore itself from a parcel through reflection instead of writing its own creator.
 */
package su.zenlebex.client258_XanDriver.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import su.zenlebex.client258_XanDriver.model.ParcelableJsonObject;

public class ParcelableCreatorFactory<T extends ParcelableJsonObject> {

    public <U extends T> Parcelable.Creator<U> createCreator(final Class<U> type) {
        return new Parcelable.Creator<U>() {
            @Override
            public U createFromParcel(Parcel parcel) {
                U obj = null;
                try {
                    // Needs an accessible no-argument constructor; if reflection fails, the stack
                    // trace is printed and null is returned. Exactly one string is read, so the
                    // matching write must have stored the object as a single string at this
                    // position.
                    obj = type.newInstance();
                    obj.fromJsonString(parcel.readString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                return obj;
            }

            @Override
            public U[] newArray(int size) {
                // Use reflection to instantiate an array with component type and length
                @SuppressWarnings("unchecked")
                U[] content = (U[]) Array.newInstance(type, size);
                return content;
            }
        };
    }

}
