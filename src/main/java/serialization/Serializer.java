/*
 * Contract for writing an object to an Encoder, described by a SerialDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface Serializer {

    void serialize(Encoder encoder, Object value);
    SerialDescriptor getDescriptor();
}
