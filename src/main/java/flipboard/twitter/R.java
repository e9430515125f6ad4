package flipboard.twitter;

public final class R {
    private R() {
    } // no instances

    public static final class layout {
        public static int tw__activity_oauth = 2131558881;

        private layout() {
        } // no instances
    }

    public static final class id {
        public static int tw__spinner = 2131363637;
        public static int tw__web_view = 2131363638;

        private id() {
        } // no instances
    }
}
