package we;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Owner message; its blocks are attached as extension field 150. It is extendable; the extensions are declared in app.proto.BlockExtensions.
 */
public final class e_2 extends GeneratedMessageLite.ExtendableMessage<e_2, e_2.Builder> {
    private static final e_2 DEFAULT_INSTANCE;
    private static volatile Parser<e_2> PARSER;

    static {
        e_2 defaultInstance = new e_2();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(e_2.class, defaultInstance);
    }

    private e_2() {
    }

    /**
     * The default (empty) instance.
     */
    public static e_2 L() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.ExtendableBuilder<e_2, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new e_2();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // proto2, no fields of its own
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<e_2> parser = PARSER;
                if (parser == null) {
                    synchronized (e_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<e_2>(DEFAULT_INSTANCE);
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
