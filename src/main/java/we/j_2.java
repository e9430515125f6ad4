package we;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Content message; its blocks are attached as extension field 150. It is extendable; the extensions are declared in app.proto.BlockExtensions.
 */
public final class j_2 extends GeneratedMessageLite.ExtendableMessage<j_2, j_2.Builder> {
    private static final j_2 DEFAULT_INSTANCE;
    private static volatile Parser<j_2> PARSER;

    static {
        j_2 defaultInstance = new j_2();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(j_2.class, defaultInstance);
    }

    private j_2() {
    }

    /**
     * The default (empty) instance.
     */
    public static j_2 e0() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.ExtendableBuilder<j_2, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new j_2();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // proto2, no fields of its own
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<j_2> parser = PARSER;
                if (parser == null) {
                    synchronized (j_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<j_2>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
        }
        throw new UnsupportedOperationException();
    }
}
