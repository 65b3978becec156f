package constraint

/**
 * Whether a tracked constraint holds work back: constrained, with the reason the controller
 * gives, or not.
 */
sealed class ConstraintState {
    data class Constrained(val reason: Int) : ConstraintState()

    object Unconstrained : ConstraintState()
}
