/*
 * Combines Serializer and Deserializer; a single getDescriptor satisfies both inherited
 * declarations.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface KSerializer extends Serializer, Deserializer {

    @Override
    SerialDescriptor getDescriptor();

}
