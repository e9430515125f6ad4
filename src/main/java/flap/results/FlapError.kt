/*
 * Failure kinds specific to FLAP responses, usable wherever a LoadError is expected.
 */
package flap.results

import flap.results.LoadError

sealed class FlapError : LoadError() {
    class SessionExpired : FlapError()

    class AccountBlocked : FlapError()

    class UpdateRequired: FlapError()
}
