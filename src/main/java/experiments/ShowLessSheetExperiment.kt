/*
 * Reads one remote-config experiment flag, off unless configured, and exposes it through a single
 * static check that Java callers can reach.
 */
package experiments

import flipboard.abtest.Experiments

/**
 * "Show less like this" opens the one-screen show-less bottom sheet instead of the classic action
 * sheet (for sections that support it). Switched by a remote-config flag; off by default.
 */
object ShowLessSheetExperiment {
    private val experiment = Experiments.Experiment("experiment_show_less_sheet", false)

    @JvmStatic
    fun isEnabled(): Boolean = experiment.isEnabled()
}
