/*
 * Drives a RecyclerView list of fuel stations, first as a loading skeleton and then as real rows.
 * Until setStations is first called it reports ten placeholder rows that get loading shadows.
 * After that it shows one row per station. Every row uses the same StationViewHolder layout.
 * Binding a real station clears the shadows and then writes the name, the location and the price
 * of the selected fuel, with a gradient, a change against the price history and a shortage notice.
 * setFuelId and setStations both rebind the whole list, and clicks on a row go to the optional
 * listener.
 */
package appwidget.station

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.core.NumberFormats
import app.shadow.ShadowLoadingDrawable
import app.station.Price
import app.station.Station
import app.station.StationLike
import fr.sylelin.android.R
import java.text.DecimalFormat
import java.text.NumberFormat

class StationsAdapter(
    context: Context,
    private val listener: OnStationClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The LayoutInflater is obtained on first use, which happens in onCreateViewHolder, not when
     * the adapter is constructed.
     */
    private val inflaterLazy = lazy { LayoutInflater.from(context) }

    /**
     * setStations replaces this with a copy, so later changes to the caller's list do not reach
     * the adapter.
     */
    private var stations: ArrayList<StationLike> = arrayListOf()

    private val priceFormat: NumberFormat = NumberFormats.threeDecimals()
    private val deltaFormat: DecimalFormat = NumberFormats.signedThreeDecimals()
    /**
     * Starts true and only setStations sets it to false; nothing sets it back, so once loaded the
     * adapter never returns to placeholders.
     */
    private var loading: Boolean = true
    /**
     * Selects which entries of prices and pricesHistory are shown; it stays 1 until setFuelId
     * changes it.
     */
    private var fuelId: Int = 1

    interface OnStationClickListener {
        fun onStationClicked(station: Station)
    }

    init {
        setHasStableIds(true)
    }

    private val inflater: LayoutInflater
        get() = inflaterLazy.value

    override fun getItemCount(): Int {
        // While loading, the placeholder count is fixed at ten; once loaded, an empty list gives
        // zero rows.
        return if (loading) 10 else stations.size
    }

    /**
     * Ids are plain positions, so they identify rows by place, not by station: after setStations,
     * whatever station lands at position 3 gets id 3.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int {
        // There is a single view type, so placeholder and station rows share recycled holders.
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (loading) {
            bindPlaceholder(holder, position)
        } else {
            bindStation(holder, position)
        }
    }

    private fun bindStation(holder: RecyclerView.ViewHolder, position: Int) {
        // A recycled holder may still carry placeholder shadows, so they are removed before real
        // data is bound.
        ShadowLoadingDrawable.removeShadows(holder)

        // The cast requires that every entry given to setStations is a Station and not just a
        // StationLike.
        val station = stations[position] as Station
        bindStationData(station, holder as StationViewHolder)
    }

    private fun bindPlaceholder(holder: RecyclerView.ViewHolder, position: Int) {
        // Passes the current item count, which is ten while loading, along with the position.
        ShadowLoadingDrawable.applyShadows(holder, itemCount, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return StationViewHolder(inflater.inflate(R.layout.list_item_station, parent, false))
    }

    fun setFuelId(fuelId: Int) {
        this.fuelId = fuelId
        notifyDataSetChanged()
    }

    fun setStations(stations: List<StationLike>) {
        this.stations = ArrayList(stations)
        this.loading = false
        notifyDataSetChanged()
    }

    /**
     * Shows the price change with an arrow icon. Example: 1.859 against a previous 1.799 gives
     * 0.06 and the up icon, and no previous price gives 0.0 and the flat icon. On a shortage or a
     * missing current value the view is made INVISIBLE, which keeps its space.
     */
    private fun bindPrice(holder: StationViewHolder, price: Price, previousPrice: Price?) {
        val delta: Double? = when {
            price.hasShortage() -> null
            else -> priceDelta(price.effectiveValue, previousPrice?.effectiveValue)
        }

        if (delta != null) {
            holder.priceDelta.text = deltaFormat.format(delta)

            val deltaDrawable = when {
                delta == 0.0 -> R.drawable.ic_price_flat
                delta > 0.0 -> R.drawable.ic_price_up
                else -> R.drawable.ic_price_down
            }
            holder.priceDelta.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, deltaDrawable, 0)
            holder.priceDelta.visibility = View.VISIBLE
        } else {
            holder.priceDelta.visibility = View.INVISIBLE
        }

    }

    /**
     * A missing new price yields null, which hides the delta. A missing old price yields 0.0,
     * which shows as unchanged.
     */
    private fun priceDelta(newPrice: Double?, oldPrice: Double?): Double? {
        if (newPrice == null) {
            return null
        }
        if (oldPrice == null) {
            return 0.0
        }
        return newPrice - oldPrice
    }

    private fun bindGradient(
        holder: StationViewHolder,
        price: Price,
        station: Station
    ) {
        val context = holder.priceValue.context
        // The gradient spans the text view's measured size. With stops at 0.4 and 1, it blends
        // from the marker's primary colour to its secondary colour over the latter part of the
        // span. The marker!! calls require every station with a price to have a marker.
        val shader = LinearGradient(
            0f,
            0f,
            holder.priceValue.measuredWidth.toFloat(),
            holder.priceValue.measuredHeight.toFloat(),
            intArrayOf(
                ContextCompat.getColor(context, station.marker!!.primaryColor),
                ContextCompat.getColor(context, station.marker!!.secondaryColor)
            ),
            floatArrayOf(0.4f, 1f),
            Shader.TileMode.CLAMP
        )

        holder.priceValue.text = priceFormat.format(price.effectiveValue)
        holder.priceValue.paint.shader = shader
        holder.priceValue.visibility = View.VISIBLE
    }

    private fun bindShortageNotice(holder: StationViewHolder, price: Price) {
        // Without a shortage the notice is GONE, so it takes no space.
        holder.shortageNotice.visibility = if (price.hasShortage()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun bindStationData(
        station: Station,
        holder: StationViewHolder
    ) {
        // The listener is set again on every bind because holders are recycled, and the lambda
        // captures the station now bound.
        holder.itemView.setOnClickListener { onStationClick(station, it) }

        holder.stationName.text = station.displayName
        holder.stationCity.text = station.locationLabel

        // Only the prices of the chosen fuel are shown.
        val stationPrices = station.prices?.filter { it.fuelId == fuelId }
        val historyPrices = station.pricesHistory?.filter { it.fuelId == fuelId }

        // Only the first matching current price is used.
        val price = stationPrices?.firstOrNull()
        // The previous price is the first history entry of this fuel that is not equal to the
        // current price, so a history entry that equals the current price is skipped.
        val previousPrice = historyPrices?.firstOrNull { it != price }

        if (price != null) {
            bindGradient(holder, price, station)
            bindPrice(holder, price, previousPrice)
            bindShortageNotice(holder, price)
        } else {
            // With no price for the selected fuel, all three price views collapse.
            holder.priceValue.visibility = View.GONE
            holder.priceDelta.visibility = View.GONE
            holder.shortageNotice.visibility = View.GONE
        }

        // Backgrounds are cleared on every station bind, so none set earlier on a recycled holder
        // remain.
        holder.stationName.background = null
        holder.stationCity.background = null
        holder.priceValue.background = null
        holder.priceDelta.background = null
    }

    private fun onStationClick(station: Station, view: View) {
        listener?.onStationClicked(station)
    }

    /**
     * Each findViewById!! throws at creation if the layout lacks that id. The distance and
     * freshness views are hidden once here, and this adapter never shows them.
     */
    private class StationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val stationName: TextView = view.findViewById<TextView>(R.id.station_name)!!
        val stationCity: TextView = view.findViewById<TextView>(R.id.station_city)!!
        private val distanceView: TextView = view.findViewById<TextView>(R.id.station_distance)!!
        private val freshnessView: TextView = view.findViewById<TextView>(R.id.station_freshness)!!

        val priceValue: TextView = view.findViewById<TextView>(R.id.price_value)!!
        val priceDelta: TextView = view.findViewById<TextView>(R.id.price_delta)!!
        val shortageNotice: TextView = view.findViewById<TextView>(R.id.shortage_patch_notice)!!

        init {
            distanceView.visibility = View.GONE
            freshnessView.visibility = View.GONE
        }
    }
}
