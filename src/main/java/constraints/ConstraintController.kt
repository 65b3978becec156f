package constraints

import constraint.ConstraintListener
import constraint.ConstraintState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import model.StatePreferences
import trackers.ConstraintTracker

abstract class ConstraintController<T>(
    private val tracker: ConstraintTracker<T>
) {
    abstract fun getTrackedValue(): Int

    abstract fun hasConstraint(workSpec: StatePreferences): Boolean
    abstract fun isConstrainedValue(value: T): Boolean

    /**
     * Reads the tracker's current state only if the spec has the constraint.
     */
    fun matchesConstraint(workSpec: StatePreferences): Boolean {
        return hasConstraint(workSpec) && isConstrainedValue(tracker.readSystemState())
    }

    /**
     * Each collector registers its own listener, removed when collection ends; trySend does not
     * block the tracker callback and drops a value the channel cannot take.
     */
    fun track(): Flow<ConstraintState> = callbackFlow {
        val callback = object : ConstraintListener<T> {
            override fun onConstraintChanged(value: T) {
                channel.trySend(
                    if (isConstrainedValue(value)) ConstraintState.Constrained(getTrackedValue())
                    else ConstraintState.Unconstrained
                )
            }
        }

        tracker.addListener(callback)

        awaitClose {
            tracker.removeListener(callback)
        }
    }
}
