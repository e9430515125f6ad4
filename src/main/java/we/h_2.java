package we;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Header message; its blocks are attached as extension field 150. It is extendable; the extensions are declared in app.proto.BlockExtensions.
 */
public final class h_2 extends GeneratedMessageLite.ExtendableMessage<h_2, h_2.Builder> {
    private static final h_2 DEFAULT_INSTANCE;
    private static volatile Parser<h_2> PARSER;

    static {
        h_2 defaultInstance = new h_2();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(h_2.class, defaultInstance);
    }

    private h_2() {
    }

    /**
     * The default (empty) instance.
     */
    public static h_2 D() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.ExtendableBuilder<h_2, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new h_2();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // proto2, no fields of its own
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<h_2> parser = PARSER;
                if (parser == null) {
                    synchronized (h_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<h_2>(DEFAULT_INSTANCE);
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
