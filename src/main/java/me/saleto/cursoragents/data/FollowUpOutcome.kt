package me.saleto.cursoragents.data

/** Possible results of submitting a follow-up. */
sealed class FollowUpOutcome {
    /** The follow-up started a new run. */
    data class NewRun(val run: Run) : FollowUpOutcome()

    /** The follow-up was queued. */
    data object Queued : FollowUpOutcome()

    /** The follow-up was steered into the run with [runId]. */
    data class Steered(val runId: String?) : FollowUpOutcome()
}
