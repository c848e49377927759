package serialization;

import descriptors.SerialDescriptor;
import encoding.Encoder;

public interface Serializer {

    /**
     * Writes value through the encoder; this is the counterpart of Deserializer.deserialize.
     */
    void serialize(Encoder encoder, Object value);
    SerialDescriptor getDescriptor();
}
