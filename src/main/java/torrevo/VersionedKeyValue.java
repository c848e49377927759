/*
 * A protocol-buffer lite message that pairs an int version (tag 1) with a byte-string key value
 * (tag 3), on Tink's shaded GeneratedMessageLite runtime. Builders start from the shared
 * DEFAULT_INSTANCE and copy it before their first write, while parseFrom decodes bytes against
 * that same prototype. dynamicMethod is the runtime's single entry point for creating instances,
 * builders, the reflective field table and the shared parser. Field values can change only through
 * the private setters that the Builder calls.
 */
package torrevo;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class VersionedKeyValue extends
        GeneratedMessageLite<
        VersionedKeyValue, VersionedKeyValue.Builder> implements
        MessageLiteOrBuilder {
    private VersionedKeyValue() {
        // Starts from empty bytes rather than null, so getKeyValue never returns null, even on the
        // default instance.
        keyValue_ = ByteString.EMPTY;
    }
    public static final int VERSION_FIELD_NUMBER = 1;
    /**
     * Wire tag numbers; changing either one breaks compatibility with data that has already been
     * serialized.
     */
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    private ByteString keyValue_;

    private int version_;

    /**
     * <code>bytes key_value = 3;</code>
     */
    public ByteString getKeyValue() {
        return keyValue_;
    }

    /**
     * <code>bytes key_value = 3;</code>
     */
    private void setKeyValue(ByteString value) {
        // getClass throws NullPointerException when value is null, which rejects it before the
        // assignment and keeps keyValue_ non-null.
        value.getClass();

        keyValue_ = value;
    }

    public int getVersion() {
        return version_;
    }

    private void setVersion(int value) {

        version_ = value;
    }

    public static VersionedKeyValue parseFrom(
            ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Uses DEFAULT_INSTANCE as the prototype; malformed bytes raise
        // InvalidProtocolBufferException.
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }


    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<VersionedKeyValue, Builder> implements
            MessageLiteOrBuilder {
        private Builder() {
            super(VersionedKeyValue.DEFAULT_INSTANCE);
        }

        public Builder setVersion(int value) {
            // Copies the shared instance before writing, so that neither the default instance nor
            // a message already built is changed.
            copyOnWrite();
            instance.setVersion(value);
            return this;
        }

        /**
         * <code>bytes key_value = 3;</code>
         */
        public Builder setKeyValue(ByteString value) {
            copyOnWrite();
            instance.setKeyValue(value);
            return this;
        }




    }

    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {

        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new VersionedKeyValue();
            }
            case NEW_BUILDER: {
                return new VersionedKeyValue.Builder();
            }
            // These names have to match the private fields exactly, because the runtime resolves
            // them by reflection.
            case BUILD_MESSAGE_INFO: {
                // field names are looked up reflectively
                Object[] objects = new Object[]{
                        "version_",
                        "keyValue_"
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
                // Double-checked locking, with a second read under the class lock, so that
                // concurrent first calls build only one parser.
                Parser<VersionedKeyValue> parser = PARSER;
                if (parser == null) {
                    synchronized (VersionedKeyValue.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser =
                                            new GeneratedMessageLite.DefaultInstanceBasedParser<VersionedKeyValue>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // Always reported as initialized, so no required-field check runs.
                return Byte.valueOf((byte) 1);
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        // Any method request not handled above is rejected.
        throw new UnsupportedOperationException();
    }


    private static final VersionedKeyValue DEFAULT_INSTANCE;

    static {
        // Registers the default instance when the class loads, before builders or parsing can use
        // it.
        DEFAULT_INSTANCE = new VersionedKeyValue();
        GeneratedMessageLite.registerDefaultInstance(
                VersionedKeyValue.class, DEFAULT_INSTANCE);
    }

    /**
     * Volatile, so that the unlocked first read in GET_PARSER never sees a partly constructed
     * parser.
     */
    private static volatile Parser<VersionedKeyValue> PARSER;

}
