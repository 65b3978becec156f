package app.refuel.detail

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.refuel.Refuel
import app.refuel.RefuelDataSource
import app.res.AppModule
import app.util.AnalyticsEvents
import app.util.execute
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.refuel.detail.view.RefuelMenuView
import fr.sylelin.android.refuel.view.RefuelEntryActivity
import logging.Logger
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A refuel's details, kept hidden in MainActivity's container and shown over MainFragment when a
 * refuel is picked in the refuels tab: its station, date, volume and prices, and its menu (edit
 * opens RefuelEntryActivity on it, delete removes it and closes the details). Its close button asks
 * the activity to go back to MainFragment.
 */
class RefuelDetailsFragment : Fragment(R.layout.fragment_refuel_details), DependencyHolder<AppModule> {

    /** Implemented by the hosting activity. */
    interface Callback {
        /** Closes the refuel's details. */
        fun closeRefuelDetails()
    }

    private val refuelsRepository: RefuelDataSource by required { refuelsRepository }

    private var refuel: Refuel? = null

    /** An edited refuel is read again, so the details show what was saved. */
    private val refuelsChangedListener = object : RefuelDataSource.RefuelListener {
        override fun onRefuelsChanged() {
            val id = refuel?.refuelId ?: return
            view?.post {
                lifecycleScope.execute({ refuelsRepository.getRefuel(requireContext(), id) }, { reloaded ->
                    if (reloaded != null && refuel?.refuelId == id) setRefuel(reloaded)
                }, { Logger.warn(it, "reload refuel $id") })
            }
        }
    }

    /** Shows this refuel; before the view exists, it is shown once the view is created. */
    fun setRefuel(refuel: Refuel) {
        this.refuel = refuel
        view?.let { bind(it, refuel) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
        refuelsRepository.registerListener(refuelsChangedListener)
    }

    override fun onDestroy() {
        refuelsRepository.unregisterListener(refuelsChangedListener)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requireViewById<View>(view, R.id.refuel_details_close).setOnClickListener {
            (requireActivity() as Callback).closeRefuelDetails()
        }
        ViewCompat.requireViewById<RefuelMenuView>(view, R.id.refuel_details_menu).onMenuClickListener =
            object : RefuelMenuView.OnMenuClickListener {
                override fun onEditClicked() {
                    refuel?.let { startActivity(RefuelEntryActivity.createIntent(requireContext(), it)) }
                }

                override fun onDeleteClicked() {
                    val deleted = refuel ?: return
                    val context = requireContext().applicationContext
                    lifecycleScope.execute({ refuelsRepository.removeRefuel(context, deleted) }, {
                        AnalyticsEvents.logRefuelDelete(context)
                        (requireActivity() as Callback).closeRefuelDetails()
                    }, { Logger.error(it, "removeRefuel ${deleted.refuelId}") })
                }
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
