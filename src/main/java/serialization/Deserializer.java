package serialization;

import descriptors.SerialDescriptor;
import encoding.Decoder;

public interface Deserializer {
    /**
     * Reads one value from the decoder; getDescriptor describes the structure being read.
     */
    Object deserialize( Decoder decoder );
    SerialDescriptor getDescriptor();
}
