package we;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Page message; its page, sidebar and footer blocks (150, 152, 153) and its layout (151) are attached as extension fields. It is extendable; the extensions are declared in app.proto.BlockExtensions.
 */
public final class o_2 extends GeneratedMessageLite.ExtendableMessage<o_2, o_2.Builder> {
    private static final o_2 DEFAULT_INSTANCE;
    private static volatile Parser<o_2> PARSER;

    static {
        o_2 defaultInstance = new o_2();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(o_2.class, defaultInstance);
    }

    private o_2() {
    }

    /**
     * The default (empty) instance.
     */
    public static o_2 c0() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.ExtendableBuilder<o_2, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new o_2();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // proto2, no fields of its own
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<o_2> parser = PARSER;
                if (parser == null) {
                    synchronized (o_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<o_2>(DEFAULT_INSTANCE);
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
