package crash

import app.ads2.CrashReporter

/** Records a non-fatal error in the crash reports. */
fun reportException(throwable: Throwable) = CrashReporter.logException(throwable)
