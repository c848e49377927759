/*
 * A protocol-buffer lite message that carries an int key size (tag 2) and an int version (tag 3),
 * built on Tink's shaded GeneratedMessageLite runtime. Callers get instances either from
 * newBuilder, whose setters copy the shared default before writing, or from parseFrom, which
 * decodes bytes against DEFAULT_INSTANCE as prototype. The runtime calls dynamicMethod to create
 * blank instances and builders, the reflective field table, and a parser that is created once and
 * then shared. The static block must run before any of these, since every path starts from
 * DEFAULT_INSTANCE.
 */
package torrevo;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class KeySizeVersion extends com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite<
        KeySizeVersion, KeySizeVersion.Builder> implements MessageLiteOrBuilder {
    private KeySizeVersion() {
    }

    /**
     * Tag number written on the wire for keySize_, so changing it makes bytes that are already
     * encoded decode into the wrong field.
     */
    public static final int KEY_SIZE_FIELD_NUMBER = 2;
    private int keySize_;

    public int getKeySize() {
        return keySize_;
    }

    /**
     * Private, so that only the Builder can write to the field and a message handed out to callers
     * does not change afterwards.
     */
    private void setKeySize(int value) {

        keySize_ = value;
    }

    public static final int VERSION_FIELD_NUMBER = 3;
    // only accessed reflectively through the message info
    private int version_;

    public static KeySizeVersion parseFrom(
            ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Throws InvalidProtocolBufferException on malformed input instead of returning a partly
        // filled message.
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }


    public static KeySizeVersion.Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }


    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {

        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new KeySizeVersion();
            }
            case NEW_BUILDER: {
                return new KeySizeVersion.Builder();
            }
            // The strings must match the private field names exactly, because the runtime looks
            // the fields up by reflection; renaming keySize_ or version_ breaks both parsing and
            // serialization.
            case BUILD_MESSAGE_INFO: {
                // field names are looked up reflectively
                Object[] objects = new Object[]{
                        "keySize_",
                        "version_"
                };
                String info =
                        "";
                return newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the volatile field is read without a lock, then read
                // again under the class lock, so concurrent first calls still create only one
                // parser.
                Parser<KeySizeVersion> parser = PARSER;
                if (parser == null) {
                    synchronized (KeySizeVersion.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser =
                                            new GeneratedMessageLite.DefaultInstanceBasedParser<KeySizeVersion>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // Reports the message as always initialized, so no required-field check runs
                // before build or after parse.
                return Byte.valueOf((byte) 1);
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                // Nothing needs to be stored, because the answer above is a constant.
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    private static final KeySizeVersion DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new KeySizeVersion();
        GeneratedMessageLite.registerDefaultInstance(
                KeySizeVersion.class, DEFAULT_INSTANCE);
    }

    /**
     * Volatile, so that the unlocked read in GET_PARSER sees a fully constructed parser.
     */
    private static volatile Parser<KeySizeVersion> PARSER;


    public static final class Builder extends
            GeneratedMessageLite.Builder<KeySizeVersion, Builder> implements
            MessageLiteOrBuilder {
        private Builder() {
            super(KeySizeVersion.DEFAULT_INSTANCE);
        }


        public Builder setKeySize(int value) {
            // copyOnWrite replaces instance with a private copy while it is still shared with
            // DEFAULT_INSTANCE, so that setting a value never alters the default.
            copyOnWrite();
            instance.setKeySize(value);
            return this;
        }



    }
}
