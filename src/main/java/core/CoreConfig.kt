package core

/**
 * The app's identity as the shared core code reads it: the version name (for example "4.3.37")
 * and the build number (the package's version code, as text).
 */
data class CoreConfig(val versionName: String, val buildNumber: String)
