/*
 * Groups integer string-resource ids in one nested string holder, with private constructors on
 * both classes so neither is instantiated. The ids are public static non-final ints, so callers
 * read them by name and could also overwrite them at runtime.
 */
package flipboard.app;

public final class AppResources {

    private AppResources() {
    }

    /**
     * Each field is an opaque string-resource id to resolve through Resources, not text itself.
     */
    public final static class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951800;
        public static int content_provider_authorities = 2131951883;
        public static int firebase_database_url = 2131952084;
        public static int gcm_defaultSenderId = 2131952201;
        public static int google_api_key = 2131952213;
        public static int google_app_id = 2131952214;
        public static int google_crash_reporting_api_key = 2131952215;
        public static int google_storage_bucket = 2131952217;
        public static int keep_me = 2131952275;
        public static int project_id = 2131952591;
        public static int share_file_provider_authorities = 2131952760;

        private string() {
        }
    }
}
