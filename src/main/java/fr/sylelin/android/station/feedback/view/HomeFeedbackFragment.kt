/*
 * Shows a menu of six feedback types and reports the tapped type to the hosting activity. The
 * activity must implement Callback, because each click casts the activity to it.
 */
package fr.sylelin.android.station.feedback.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.feedback.StationFeedback
import fr.sylelin.android.R

class HomeFeedbackFragment : Fragment(R.layout.fragment_feedback_home) {

	interface Callback {
		fun onTypeSelected(type: StationFeedback.FeedbackType)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val typeViewIds = listOf(
				R.id.feedback_type_wrong_name,
				R.id.feedback_type_wrong_prices,
				R.id.feedback_type_shortage,
				R.id.feedback_type_wrong_position,
				R.id.feedback_type_closed_station,
				R.id.feedback_type_other
		)

		// Each view id is mapped to its feedback type once, and that type is captured by the
		// view's click listener.
		for (typeViewId in typeViewIds) {
			// Any id without its own branch, here only feedback_type_other, maps to OTHER.
			val type = when (typeViewId) {
				R.id.feedback_type_shortage -> StationFeedback.FeedbackType.SHORTAGE
				R.id.feedback_type_closed_station -> StationFeedback.FeedbackType.CLOSED_STATION
				R.id.feedback_type_wrong_name -> StationFeedback.FeedbackType.WRONG_NAME
				R.id.feedback_type_wrong_position -> StationFeedback.FeedbackType.WRONG_POSITION
				R.id.feedback_type_wrong_prices -> StationFeedback.FeedbackType.WRONG_PRICES
				else -> StationFeedback.FeedbackType.OTHER
			}
			view.findViewById<View>(typeViewId).setOnClickListener { notifyTypeSelected(type) }
		}
	}

	/**
	 * Requires an attached activity that implements Callback; the cast throws otherwise.
	 */
	private fun notifyTypeSelected(type: StationFeedback.FeedbackType) {
		(activity as Callback).onTypeSelected(type)
	}

}
