package we;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * One block of a block list (the repeated extension fields of app.proto.BlockExtensions).
 */
public final class b_2 extends GeneratedMessageLite<b_2, b_2.Builder> {
    private static final b_2 DEFAULT_INSTANCE;
    private static volatile Parser<b_2> PARSER;

    static {
        b_2 defaultInstance = new b_2();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(b_2.class, defaultInstance);
    }

    private b_2() {
    }

    /**
     * The default (empty) instance.
     */
    public static b_2 z() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<b_2, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new b_2();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // proto2, no fields of its own
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<b_2> parser = PARSER;
                if (parser == null) {
                    synchronized (b_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<b_2>(DEFAULT_INSTANCE);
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

    /**
     * The messages nested in a block.
     */
    public static final class b_3 {
        private b_3() {
        }

        /**
         * The layout of a page (extension field 151 of o_2).
         */
        public static final class c_2 extends GeneratedMessageLite<c_2, c_2.Builder> {
            private static final c_2 DEFAULT_INSTANCE;
            private static volatile Parser<c_2> PARSER;

            static {
                c_2 defaultInstance = new c_2();
                DEFAULT_INSTANCE = defaultInstance;
                GeneratedMessageLite.registerDefaultInstance(c_2.class, defaultInstance);
            }

            private c_2() {
            }

            /**
             * The default (empty) instance.
             */
            public static c_2 L() {
                return DEFAULT_INSTANCE;
            }

            public static final class Builder extends GeneratedMessageLite.Builder<c_2, Builder> {
                private Builder() {
                    super(DEFAULT_INSTANCE);
                }
            }

            @Override
            protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE:
                        return new c_2();
                    case NEW_BUILDER:
                        return new Builder();
                    case BUILD_MESSAGE_INFO:
                        // proto2, no fields of its own
                        return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER: {
                        Parser<c_2> parser = PARSER;
                        if (parser == null) {
                            synchronized (c_2.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new DefaultInstanceBasedParser<c_2>(DEFAULT_INSTANCE);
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
    }
}
