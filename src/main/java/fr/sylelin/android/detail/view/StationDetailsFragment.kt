package fr.sylelin.android.detail.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.res.AppModule
import app.station.FuelType
import app.station.Station
import app.util.ErrorMessages
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import sylelin.station.repository.StationsRepository

/**
 * A station's details, kept hidden in MainActivity's container and shown over MainFragment when a
 * station is picked (a tab, a link, a notification or a widget). For now it shows the station's name
 * and address: given, or loaded by id from the container's StationsRepository. Its close button
 * asks the activity to go back to MainFragment.
 */
class StationDetailsFragment : Fragment(R.layout.fragment_station_details), DependencyHolder<AppModule> {

    /** Implemented by the hosting activity. */
    interface Callback {
        /** Closes the station's details. */
        fun close()
    }

    private val stationsRepository: StationsRepository by required { stationsRepository }

    private var stationId: Long? = null
    private var stationName: String? = null
    private var stationAddress: String? = null
    private var station: Station? = null
    private var error: Throwable? = null
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requireViewById<View>(view, R.id.station_details_close).setOnClickListener {
            (requireActivity() as Callback).close()
        }
        // A load asked for before the fragment was created starts now.
        stationId?.let { id -> if (station == null && error == null && loadJob == null) load(id) }
        bind()
    }

    /**
     * Shows the station with this id: the name and address given show at once, then the station
     * loaded from the server replaces them. Coordinates and fuel are kept by the later details.
     */
    fun loadStationById(
        stationId: Long,
        stationName: String?,
        stationAddress: String?,
        stationLat: Double?,
        stationLng: Double?,
        fuelType: FuelType
    ) {
        Logger.debug("loadStationById $stationId $fuelType ($stationLat, $stationLng)")
        show(stationId, stationName, stationAddress, null)
        if (isAdded) load(stationId)
    }

    /** Shows this station as it is. */
    fun loadStation(station: Station, fuelType: FuelType) {
        Logger.debug("loadStation ${station.id} $fuelType")
        show(station.id, station.displayName, station.locationLabel, station)
    }

    private fun show(id: Long, name: String?, address: String?, station: Station?) {
        loadJob?.cancel()
        loadJob = null
        this.stationId = id
        this.stationName = name
        this.stationAddress = address
        this.station = station
        this.error = null
        bind()
    }

    private fun load(id: Long) {
        val context = requireContext().applicationContext
        loadJob = lifecycleScope.launch {
            try {
                val loaded = stationsRepository.getStation(context, id, false)
                show(loaded.id, loaded.displayName, loaded.locationLabel, loaded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn(e, "loadStationById $id")
                error = e
                bind()
            }
        }
    }

    private fun bind() {
        val view = view ?: return
        ViewCompat.requireViewById<TextView>(view, R.id.station_name).text = stationName
        ViewCompat.requireViewById<TextView>(view, R.id.station_address).text = stationAddress
        ViewCompat.requireViewById<TextView>(view, R.id.station_details_message).text = when {
            error != null -> getString(ErrorMessages.message(error!!))
            station == null && stationId != null -> getString(R.string.station_details_loading)
            else -> null
        }
    }
}
