/*
 * Shows a shared feedback form with a subtype's own content layout inflated into it, then queues
 * the report for upload. Subclasses supply the comment, contact and attachments by overriding
 * properties, and the base class reads them only when send is tapped. Station and fuel come from
 * the hosting activity through Callback, so they can be read only while the fragment is attached.
 * On send, the feedback upload request runs first and any attachment requests follow it in one
 * WorkManager chain, after which the activity finishes with RESULT_OK.
 */
package fr.sylelin.android.station.feedback.view

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import di.DependencyHolder
import di.inject
import di.required
import app.res.AppModule
import app.feedback.StationFeedback
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import app.core.LocationProvider
import fr.sylelin.android.station.feedback.StationFeedbackPostWorker
import app.station.Station
import app.station.FuelType
import androidx.core.os.bundleOf
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Base screen for one feedback type. The hosting activity must implement Callback, because
 * station and fuel cast the activity to it.
 */
abstract class FeedbackFragment(
		feedbackType: StationFeedback.FeedbackType,
		@LayoutRes private val contentLayoutRes: Int
) : Fragment(R.layout.fragment_feedback_base), DependencyHolder<AppModule> {

	// Kept in the arguments, which the system hands back when it re-creates the fragment.
	init {
		arguments = bundleOf(KEY_FEEDBACK_TYPE to feedbackType)
	}

	/**
	 * Read back from the arguments on each access rather than kept from the constructor parameter,
	 * so it survives re-creation; the cast fails if the key is absent.
	 */
	private val feedbackType: StationFeedback.FeedbackType
		get() = requireArguments().getSerializable(KEY_FEEDBACK_TYPE) as StationFeedback.FeedbackType

	/**
	 * Only read in submitFeedback, which can run only after onCreate has injected the container.
	 */
	private val locationController: LocationProvider by required { locationController }

	private lateinit var sendButton: Button
	private lateinit var cancelButton: Button

	private fun submitFeedback() {
		val comment = comment
		val contact = contact

		val currentLocation = locationController.location
		// Null when there is no location fix; otherwise rounded to the nearest whole unit, for
		// example 152.6 becomes 153.
		val distance = if (currentLocation != null) {
			station.distanceTo(currentLocation.latitude, currentLocation.longitude).roundToInt()
		} else {
			null
		}

		val workRequests = mutableListOf<OneTimeWorkRequest>()
		// A null attachments value leaves the list empty.
		attachments?.let { workRequests += it }

		val feedback = StationFeedback(station.id, feedbackType, comment, contact, distance)
		val feedbackRequest = StationFeedbackPostWorker.buildFeedbackWorkRequest(feedback)

		// WorkManager starts the follow-up requests only after the feedback request has succeeded.
		WorkManager.getInstance(requireContext())
			.beginWith(feedbackRequest)
			.then(workRequests)
			.enqueue()

		Toast.makeText(requireContext(), R.string.feedback_thanks, Toast.LENGTH_LONG).show()

		// The result is set before finish so that the calling screen receives RESULT_OK.
		requireActivity().setResult(Activity.RESULT_OK)
		requireActivity().finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		inject(SylelinApplication.getContainer())
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Add content view
		layoutInflater.inflate(contentLayoutRes, view.findViewById(R.id.content), true)

		// Any type not listed here, including OTHER, falls back to the generic title.
		val titleResId = when (feedbackType) {
			StationFeedback.FeedbackType.WRONG_PRICES -> R.string.feedback_wrong_prices
			StationFeedback.FeedbackType.SHORTAGE -> R.string.feedback_shortage
			StationFeedback.FeedbackType.WRONG_POSITION -> R.string.feedback_wrong_position
			StationFeedback.FeedbackType.WRONG_NAME -> R.string.feedback_wrong_name
			StationFeedback.FeedbackType.CLOSED_STATION -> R.string.feedback_closed_station
			else -> R.string.feedback_other
		}

		// Setup listener
		sendButton = view.findViewById(android.R.id.button1)
		// Send reads the subclass properties at click time, so their current field values are the
		// ones submitted.
		sendButton.setOnClickListener { submitFeedback() }

		cancelButton = view.findViewById(android.R.id.button2)
		// Cancel goes through the activity's back handling instead of finishing the activity
		// directly.
		cancelButton.setOnClickListener { requireActivity().onBackPressed() }

		// The German warning stays only for stations in Germany
		if (station.countryCode != Locale.GERMANY.country) {
			view.findViewById<View>(R.id.feedback_de_warning).visibility = View.GONE
		}

		// Set title
		view.findViewById<TextView>(R.id.feedback_title).setText(titleResId)
	}

	/**
	 * Requires an attached activity that implements Callback; the cast throws otherwise.
	 */
	protected val fuel: FuelType
		get() = (activity as Callback).fuel

	protected open val comment: String?
		get() = null

	protected open val attachments: List<OneTimeWorkRequest>?
		get() = null

	protected open val contact: String?
		get() = null

	protected val station: Station
		get() = (activity as Callback).station

	/**
	 * Only valid after onViewCreated, because sendButton is assigned there.
	 */
	protected fun setSendEnabled(enabled: Boolean) {
		sendButton.isEnabled = enabled
	}

	interface Callback {
		val fuel: FuelType
		val station: Station
	}

	private companion object {
		const val KEY_FEEDBACK_TYPE = "FeedbackFragment.FEEDBACK_TYPE"
	}

}
