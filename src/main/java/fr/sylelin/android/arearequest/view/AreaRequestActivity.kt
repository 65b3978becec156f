/*
 * Screen that sends an area request for the centre of the map bounds passed in its intent.
 * onCreate reads the bounds, binds the views, marks the result as cancelled and starts a
 * reverse-geocoding lookup on the main scope. That lookup hides the form until it ends, then shows
 * either the country's flag and name or the raw coordinates. Send enqueues AreaRequestPostWorker
 * with the centre, any resolved country and a non-blank email, then finishes with RESULT_OK.
 * Cancel and the up button finish with the result left as cancelled, and onDestroy cancels the
 * scope.
 */
package fr.sylelin.android.arearequest.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.area.AreaRequest
import app.util.execute
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fr.sylelin.android.R
import fr.sylelin.android.arearequest.AreaRequestPostWorker
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import logging.Logger
import java.util.Locale
import ui.BaseActivity

class AreaRequestActivity : BaseActivity() {
    companion object {
        /**
         * The bounds travel as a parcelable extra, and onCreate closes the screen at once if it is
         * missing.
         */
        fun createIntent(context: Context, mapBounds: LatLngBounds): Intent {
            val intent = Intent(context, AreaRequestActivity::class.java)
            intent.putExtra(MAP_BOUNDS, mapBounds)
            return intent
        }

        private const val MAP_BOUNDS = "AreaRequestActivity.MAP_BOUNDS"
    }

    /**
     * Runs the geocoding lookup and is cancelled in onDestroy, so a pending lookup ends with the
     * activity.
     */
    private val coroutineScope = MainScope()

    private lateinit var mapBounds: LatLngBounds
    private lateinit var formView: View
    private lateinit var progressView: View
    private lateinit var flagTextView: TextView
    private lateinit var countryTextView: TextView
    private lateinit var emailEditText: EditText
    private lateinit var sendButton: Button

    /**
     * These stay null unless geocoding returns both a code and a name; submitRequest sends them as
     * they are, so a request can carry no country.
     */
    private var countryCode: String? = null
    private var countryName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Finishing before setContentView leaves the lateinit views uninitialized, which is why
        // the method returns here.
        val mapBounds = intent.getParcelableExtra<LatLngBounds>(MAP_BOUNDS)
        if (mapBounds == null) {
            finish()
            return
        }
        // The centre is computed once and captured by the send listener, so only this point, not
        // the whole bounds, is posted.
        val center = mapBounds.center
        this.mapBounds = mapBounds

        setContentView(R.layout.activity_feedback_area)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close)
            setDisplayShowHomeEnabled(true)
        }

        formView = findViewById(android.R.id.inputArea)
        progressView = findViewById(android.R.id.progress)

        flagTextView = findViewById(R.id.feedback_flag)
        countryTextView = findViewById(R.id.feedback_country)
        emailEditText = findViewById(R.id.feedback_email)
        sendButton = findViewById(android.R.id.button1)

        sendButton.setOnClickListener { onSendClicked(center, it) }
        findViewById<View>(android.R.id.button2).setOnClickListener { onCancelClicked(it) }

        // Only submitRequest changes this to RESULT_OK, so every other way out reports a cancel.
        setResult(Activity.RESULT_CANCELED)

        loadCountryFromPosition(center)
    }

    private fun applyCountry(code: String, name: String) {
        Logger.debug("bindCountry $code $name")
        countryCode = code
        countryName = name
        flagTextView.text = countryCodeToFlag(code)
        countryTextView.text = name
    }

    /**
     * Leaves countryCode and countryName unchanged and shows the position to five decimals, e.g.
     * "48.85661 ; 2.35222".
     */
    private fun showUnknownCountry(position: LatLng) {
        Logger.debug("bindUnknownCountry $position")
        flagTextView.text = "\uD83C\uDFF3\uFE0F"
        countryTextView.text = "%.5f ; %.5f".format(position.latitude, position.longitude)
    }

    /**
     * Only two-letter codes become flags; any other length gets the fallback symbol. "uk" is
     * treated as "gb". For "fr", 'F'-'A' = 5 and 'R'-'A' = 17 give code points 0x1F1EB and
     * 0x1F1F7. A code point that is not valid throws, and the catch turns it into the fallback
     * symbol.
     */
    private fun countryCodeToFlag(code: String): String =
        try {
            if (code.length != 2)
                "\uD83C\uDFF3\uFE0F"
            else {
                val isoCode = if (code.equals("uk", ignoreCase = true)) "gb" else code
                val uppercaseCode = isoCode.uppercase(Locale.getDefault())
                val builder = StringBuilder()
                // Maps each letter to its regional indicator symbol
                for (c in uppercaseCode) builder.appendCodePoint(0x1F1E6 + (c.code - 'A'.code))
                builder.toString()
            }
        } catch (_: Throwable) {
            "\uD83C\uDFF3\uFE0F"
        }

    /**
     * The form is hidden and sending is disabled while the lookup runs; onFinally restores both
     * for any outcome, so the user can still send with an unknown country.
     */
    private fun loadCountryFromPosition(position: LatLng) {
        Logger.debug("loadCountryFromPosition $position")
        formView.visibility = View.GONE
        progressView.visibility = View.VISIBLE
        sendButton.isEnabled = false

        // The block asks for at most one address, and first() throws on an empty list. onSuccess
        // uses the country only when both the code and the name are non-null.
        coroutineScope.execute(
            block = {
                val addressList = Geocoder(this, Locale.getDefault())
                    .getFromLocation(position.latitude, position.longitude, 1)!!
                addressList.first()
            },
            onSuccess = { address ->
                if (address.countryCode != null && address.countryName != null)
                    applyCountry(address.countryCode, address.countryName)
                else
                    showUnknownCountry(position)
            },
            onError = { e ->
                Logger.error(e, "loadCountryFromPosition ${e.message}")
                FirebaseCrashlytics.getInstance().recordException(e)
                showUnknownCountry(position)
            },
            onFinally = {
                formView.visibility = View.VISIBLE
                progressView.visibility = View.GONE
                sendButton.isEnabled = true
            }
        )
    }

    private fun onSendClicked(position: LatLng, @Suppress("UNUSED_PARAMETER") view: View) {
        val email = emailEditText.text.toString()
        // An empty or whitespace-only email becomes null, so no address is sent.
        submitRequest(position, countryCode, countryName, email.takeUnless { it.isBlank() })
    }

    private fun onCancelClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun submitRequest(
        position: LatLng,
        countryCode: String?,
        countryName: String?,
        emailAddress: String?
    ) {
        // The work is enqueued with the application context and the screen finishes straight away;
        // the actual post happens later, once a network is available.
        AreaRequestPostWorker.enqueue(
            applicationContext,
            AreaRequest(AreaRequest.AreaType.AREA_REQUEST, position, countryCode, countryName, emailAddress)
        )
        Toast.makeText(
            applicationContext,
            R.string.feedback_area_thanks,
            Toast.LENGTH_LONG
        )
            .show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * The up button finishes like cancel, leaving RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else
            super.onOptionsItemSelected(item)
}
