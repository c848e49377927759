/*
 * Static entry points that pass a ValueType straight to the methods of the same name on
 * SerializerLookup, one expected to return a serializer and the other possibly null.
 */
package serialization;

import reflect.ValueType;

public abstract class SerializersKt {

    public static final KSerializer serializer( ValueType type ) {
        return SerializerLookup.serializer(type);
    }

    public static final KSerializer serializerOrNull( ValueType type ) {
        return SerializerLookup.serializerOrNull(type);
    }
}
