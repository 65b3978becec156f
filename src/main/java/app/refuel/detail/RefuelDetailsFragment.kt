package app.refuel.detail

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.refuel.Refuel
import fr.sylelin.android.R
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A refuel's details, kept hidden in MainActivity's container and shown over MainFragment when a
 * refuel is picked in the refuels tab: its station, date, volume and prices. Its close button asks
 * the activity to go back to MainFragment.
 */
class RefuelDetailsFragment : Fragment(R.layout.fragment_refuel_details) {

    /** Implemented by the hosting activity. */
    interface Callback {
        /** Closes the refuel's details. */
        fun close2()
    }

    private var refuel: Refuel? = null

    /** Shows this refuel; before the view exists, it is shown once the view is created. */
    fun setRefuel(refuel: Refuel) {
        this.refuel = refuel
        view?.let { bind(it, refuel) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requireViewById<View>(view, R.id.refuel_details_close).setOnClickListener {
            (requireActivity() as Callback).close2()
        }
        refuel?.let { bind(view, it) }
    }

    private fun bind(view: View, refuel: Refuel) {
        ViewCompat.requireViewById<TextView>(view, R.id.refuel_details_station).text = refuel.station.displayName
        ViewCompat.requireViewById<TextView>(view, R.id.refuel_details_date).text =
            refuel.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        ViewCompat.requireViewById<TextView>(view, R.id.refuel_details_volume).text =
            getString(R.string.refuel_details_volume, refuel.volume)
        ViewCompat.requireViewById<TextView>(view, R.id.refuel_details_price).text =
            getString(R.string.refuel_details_total_price, refuel.totalPrice) + " · " +
                getString(R.string.refuel_details_unit_price, refuel.price)
    }
}
