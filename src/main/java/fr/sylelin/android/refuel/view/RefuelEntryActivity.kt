/*
 * Shows a form for recording a new refuel or editing an existing one, then saves the result
 * through the injected refuel repository. In onCreate, state comes either from a Refuel extra
 * (edit) or from station, fuel id and unit-price extras (new entry), and the view fields are then
 * filled from it. The shared `time` value is rewritten by the date and time pickers and shown
 * again through updateDateTimeTexts. The total price and total volume fields derive each other
 * from the unit price, through watchers attached only while a field has focus. inject must run
 * before the repository is read, and the views must be bound before any text is updated.
 */
package fr.sylelin.android.refuel.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import di.DependencyHolder
import di.inject
import di.required
import app.res.AppModule
import app.core.IntentExtras.requireDoubleExtra
import app.core.TimeExtKt.toEpochMillis
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import fr.sylelin.android.core.view.NumberEditText
import app.refuel.RefuelDataSource
import logging.Logger
import app.refuel.Refuel
import app.station.FuelType
import app.station.Station
import ui.BaseActivity
import app.util.AnalyticsEvents
import app.util.execute
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/**
 * Implements DependencyHolder<AppModule> so the `required` delegates resolve from the container
 * injected in onCreate.
 */
class RefuelEntryActivity : BaseActivity(),
        DependencyHolder<AppModule> {

    /**
     * Resolved from the injected module, so it must not be read before inject runs in onCreate.
     */
    private val refuelsRepository: RefuelDataSource by required { refuelsRepository }

    /**
     * Date and time being edited; the pickers replace only some of its fields, so its offset is
     * kept from the start value.
     */
    private var time = OffsetDateTime.now()
    private lateinit var refuelId: UUID
    private lateinit var station: Station
    private var fuelId = 0
    /**
     * Unit price, the factor both text watchers use to derive one total from the other.
     */
    private var price = 0.0
    /**
     * A value of 0.0 means no value: the totals are prefilled into the form only when nonzero.
     */
    private var totalPrice = 0.0
    private var totalVolume = 0.0
    private var note: String? = null

    private lateinit var totalPriceEditText: NumberEditText
    private lateinit var totalVolumeEditText: NumberEditText
    private lateinit var dateEditText: TextInputEditText
    private lateinit var timeEditText: TextInputEditText
    private lateinit var noteEditText: TextInputEditText
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // Colours the status bar like the elevated surface, only on API 27 and above, and before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.setStatusBarColor(SurfaceColors.SURFACE_3.getColor(this))
        }
        super.onCreate(savedInstanceState)

        inject(SylelinApplication.getContainer())

        // A Refuel extra puts the screen in edit mode; every field is copied from it, including
        // its existing refuelId.
        val refuel = intent.getParcelableExtra<Refuel>(REFUEL)
        if (refuel != null) {
            time = refuel.date
            refuelId = refuel.refuelId
            station = refuel.station
            price = refuel.price
            fuelId = refuel.fuelId
            totalPrice = refuel.totalPrice
            totalVolume = refuel.volume
            note = refuel.note
        } else {
            // A new entry gets a fresh random id.
            refuelId = UUID.randomUUID()
            // Without a station the activity finishes and returns before setContentView, so none
            // of the view fields are bound.
            station = intent.getParcelableExtra(STATION) ?: run {
                finish()
                return
            }
            price = requireDoubleExtra(intent, PRICE)
            // Falls back to the id of FuelType.UNKNOWN when no fuel id extra was given.
            fuelId = intent.getIntExtra(FUEL_ID, FuelType.UNKNOWN.fuelId)
        }
        val fuelType = FuelType.fromId(fuelId)

        setContentView(R.layout.activity_refuel_entry)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(if (refuel == null) R.string.refuels_add_title else R.string.refuels_edit_title)
            // Gives e.g. "station name • fuel name"; listOfNotNull drops a null station name,
            // leaving only the fuel name.
            subtitle = listOfNotNull(station.name, getString(fuelType.nameRes))
                    .joinToString(" \u2022 ")
            setHomeAsUpIndicator(R.drawable.ic_close)
        }

        totalPriceEditText = findViewById(R.id.total_price_edittext)
        totalVolumeEditText = findViewById(R.id.total_volume_edittext)
        dateEditText = findViewById(R.id.date_edittext)
        timeEditText = findViewById(R.id.time_edittext)
        noteEditText = findViewById(R.id.note_edittext)
        // The layout uses the platform button1/button2 ids for save and cancel.
        saveButton = findViewById(android.R.id.button1)
        cancelButton = findViewById(android.R.id.button2)

        saveButton.setOnClickListener(::onSaveClicked)
        cancelButton.setOnClickListener(::onCancelClicked)

        // Fills the date and time fields from the loaded or current time.
        updateDateTimeTexts(time)

        if (totalPrice != 0.0) {
            totalPriceEditText.number = totalPrice
        }

        if (totalVolume != 0.0) {
            totalVolumeEditText.number = totalVolume
        }

        if (note != null) {
            noteEditText.setText(note)
        }

        dateEditText.apply {
            // TYPE_NULL keeps the keyboard from opening; the value is changed only through the
            // picker opened on click or focus.
            inputType = InputType.TYPE_NULL
            setOnClickListener(::onDateClicked)
            setOnFocusChangeListener(::onDateFocusChanged)
        }

        timeEditText.apply {
            inputType = InputType.TYPE_NULL
            setOnClickListener(::onTimeClicked)
            setOnFocusChangeListener(::onTimeFocusChanged)
        }

        // Derives the total volume from the typed total price and the unit price
        val totalPriceTextWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s ?: return
                // Fills the volume only while the volume field is empty, so a typed volume is
                // never overwritten; e.g. 60.0 total at a unit price of 1.5 gives 40.0.
                if (!s.isBlank() && !totalVolumeEditText.hasInput()) {
                    val totalPrice = totalPriceEditText.number ?: return
                    totalVolumeEditText.number = totalPrice.toDouble() / price
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }

        // Derives the total price from the typed total volume and the unit price
        val totalVolumeTextWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s ?: return
                // Fills the price only while the price field is empty; e.g. 40.0 litres at 1.5
                // gives 60.0.
                if (!s.isBlank() && !totalPriceEditText.hasInput()) {
                    val totalVolume = totalVolumeEditText.number ?: return
                    totalPriceEditText.number = totalVolume.toDouble() * price
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }

        // Each watcher is attached only while its own field has focus, so a value written into the
        // other field by a watcher does not trigger a derivation back.
        totalPriceEditText.setOnFocusChangeListener { v, hasFocus ->
            onTotalPriceFocusChanged(v, totalPriceTextWatcher, hasFocus)
        }

        totalVolumeEditText.setOnFocusChangeListener { v, hasFocus ->
            onTotalVolumeFocusChanged(v, totalVolumeTextWatcher, hasFocus)
        }

        // Focusing total price first attaches its watcher, so typing there fills the volume.
        totalPriceEditText.requestFocus()
    }

    /**
     * The home button, shown as a close icon, leaves without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (item.itemId == android.R.id.home) {
                finish()
                true
            } else {
                super.onOptionsItemSelected(item)
            }

    private fun onSaveClicked(v: View) {
        save()
    }

    private fun onCancelClicked(v: View) {
        finish()
    }

    private fun onDateClicked(v: View) {
        showDatePicker()
    }

    /**
     * Opening the picker on focus gain matters because keyboard input is disabled; losing focus
     * does nothing.
     */
    private fun onDateFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            return
        }
        showDatePicker()
    }

    private fun onTimeClicked(v: View) {
        showTimePicker()
    }

    private fun onTimeFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            return
        }
        showTimePicker()
    }

    private fun onTotalPriceFocusChanged(v: View, watcher: TextWatcher, hasFocus: Boolean) {
        if (hasFocus) {
            totalPriceEditText.addTextChangedListener(watcher)
        } else {
            totalPriceEditText.removeTextChangedListener(watcher)
        }
    }

    private fun onTotalVolumeFocusChanged(v: View, watcher: TextWatcher, hasFocus: Boolean) {
        if (hasFocus) {
            totalVolumeEditText.addTextChangedListener(watcher)
        } else {
            totalVolumeEditText.removeTextChangedListener(watcher)
        }
    }

    private fun updateDateTimeTexts(time: OffsetDateTime) {
        // The date is shown numeric with the year, the time separately, both from the same epoch
        // millis.
        dateEditText.setText(DateUtils.formatDateTime(dateEditText.context, toEpochMillis(time), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
        timeEditText.setText(DateUtils.formatDateTime(timeEditText.context, toEpochMillis(time), DateUtils.FORMAT_SHOW_TIME))
    }

    private fun save() {
        lifecycleScope.execute({
            // The station is stored without its services; a trimmed blank note is stored as null.
            val refuel = Refuel(refuelId, time, station.copyWithoutServices(), fuelId, price,
                    totalPriceEditText.number!!.toDouble(), totalVolumeEditText.number!!.toDouble(),
                    noteEditText.text.toString().trim().takeUnless(String::isBlank))
            // The repository receives the activity as context; the built refuel is returned to the
            // success callback.
            refuelsRepository.addRefuel(this, refuel)
            refuel
        }, { refuel ->
            AnalyticsEvents.logRefuelAdd(this, refuel)
            finish()
        }, { e -> Logger.error(e) })
    }

    private fun showDatePicker() {
        // Preselects the day currently held in time.
        val builder = MaterialDatePicker.Builder.datePicker()
                .setSelection(toEpochMillis(time))
        val datePicker = builder.build()
        datePicker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long> { selection ->
            // The selection is given in UTC, so the day is read in UTC as well
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = selection
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val month = calendar.get(Calendar.MONTH) + 1
            val year = calendar.get(Calendar.YEAR)

            // Only the date parts change, so hour, minute and offset stay; e.g. a UTC-midnight
            // selection for the 5th gives day 5 whatever the device zone.
            time = time.withYear(year).withMonth(month).withDayOfMonth(day)
            updateDateTimeTexts(time)
        })
        datePicker.show(supportFragmentManager, "MaterialDatePicker")
    }

    private fun showTimePicker() {
        // Follows the device 12/24-hour setting and starts at the hour and minute held in time.
        val builder = MaterialTimePicker.Builder()
                .setTimeFormat(if (DateFormat.is24HourFormat(this)) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
                .setHour(time.hour)
                .setMinute(time.minute)
        val timePicker = builder.build()
        timePicker.addOnPositiveButtonClickListener(View.OnClickListener { v: View -> onTimeSet(timePicker, v) })
        timePicker.show(supportFragmentManager, "MaterialTimePicker")
    }

    private fun onTimeSet(timePicker: MaterialTimePicker, view: View) {
        // Only hour and minute are replaced, so seconds and the date stay as they were.
        time = time.withHour(timePicker.hour).withMinute(timePicker.minute)
        updateDateTimeTexts(time)
    }

    companion object {

        /**
         * Extra keys carry the class name as a prefix so they stay distinct within the intent.
         */
        private const val REFUEL = "RefuelEntryActivity.REFUEL"
        private const val STATION = "RefuelEntryActivity.STATION"
        private const val FUEL_ID = "RefuelEntryActivity.FUEL_ID"
        private const val PRICE = "RefuelEntryActivity.PRICE"

        /**
         * Intent for editing an existing refuel.
         */
        fun createIntent(context: Context, refuel: Refuel) =
                Intent(context, RefuelEntryActivity::class.java).apply {
                    putExtra(REFUEL, refuel)
                }

        /**
         * Intent for a new refuel at a station; price is the unit price later used to derive the
         * totals.
         */
        fun createIntentForStation(context: Context, station: Station, fuelId: Int, price: Double) =
                Intent(context, RefuelEntryActivity::class.java).apply {
                    putExtra(STATION, station)
                    putExtra(FUEL_ID, fuelId)
                    putExtra(PRICE, price)
                }
    }
}
