/*
 * Contract for reading an object from a Decoder, described by a SerialDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

public interface Deserializer {
    Object deserialize( Decoder decoder );
    SerialDescriptor getDescriptor();
}
