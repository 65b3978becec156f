package fr.sylelin.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.api.ServiceFactory
import app.core.AppPreferences
import app.core.SingletonHolder
import com.google.gson.JsonParser
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StationServer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** The app's HTTP client, which it keeps for the process. */
object StandIn {
    /** Points the app at a server (the run's stand-in by default) with a new client: the one kept is let go. */
    fun newClient(url: String = StationServer.shared().baseUrl()) {
        System.setProperty("sylelin.api.url", url)
        val holder = SingletonHolder::class.java
        val creator = Class.forName("app.api.ServiceFactoryCreator").getDeclaredField("INSTANCE").apply { isAccessible = true }
        holder.getDeclaredField("creator").apply { isAccessible = true }.set(ServiceFactory.Companion, creator.get(null))
        holder.getDeclaredField("value").apply { isAccessible = true }.set(ServiceFactory.Companion, null)
    }
}

/** MainActivity launched as the launcher does, onboarding done, on the tab given. */
fun launchMain(tab: Int = R.id.navigation_stations): MainActivity {
    AppPreferences(ApplicationProvider.getApplicationContext(), null).apply {
        onboardingDisplayed = true
        onboardingPricesColors = true
    }
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    val main = activity.supportFragmentManager.findFragmentByTag("MainFragment")!!
    main.requireView().requireViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds (the app's loads run on background threads). */
fun waitUntil(what: String = "the condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // the looper's clock moves on too, for the app's delays (the search field's debounce)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // a list being rebound may not be readable yet: that is not yet the state waited for
        val failure = runCatching { if (condition()) return }.exceptionOrNull()
        if (System.currentTimeMillis() > end) throw IllegalStateException("timed out waiting for $what", failure)
        Thread.sleep(20)
    }
}

/** A fragment of the main screen's tabs, by tag, at any depth. */
fun MainActivity.tabFragment(tag: String): Fragment {
    fun find(fragments: List<Fragment>): Fragment? = fragments.firstNotNullOfOrNull {
        if (it.tag == tag) it else find(it.childFragmentManager.fragments)
    }
    return find(supportFragmentManager.fragments)!!
}

/** The price for the fuel of each station of the data file (of those given), by name. */
fun dataFilePrices(fuelId: Int, ids: Collection<Long>? = null): Map<String, Double> =
    JsonParser.parseString(Files.readString(Path.of("stubs/server/stations.json"))).asJsonArray
        .map { it.asJsonObject }
        .filter { ids == null || it["id"].asLong in ids }
        .mapNotNull { station -> station["prices"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["fuelId"].asInt == fuelId }?.let { station["name"].asString to it["value"].asDouble } }
        .toMap()

/** A station row as the list shows it. */
data class Row(val name: String, val price: String, val distance: String)

/** The row at a position of a list, bound as the list binds it. */
fun RecyclerView.row(position: Int): View {
    val adapter = adapter!!
    val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/** The positions of the station rows of a list (the cards and ads left out). */
fun RecyclerView.stationPositions(): List<Int> = (0 until adapter!!.itemCount).filter { adapter!!.getItemViewType(it) == 1 }

/** The station rows of a list as it shows them. */
fun RecyclerView.stationRows(): List<Row> = stationPositions().map { position ->
    val view = row(position)
    fun text(id: Int) = view.requireViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    Row(text(R.id.station_name), text(R.id.price_value), text(R.id.station_distance))
}

/** A row's distance in metres, from its "1.2 km" or "850 m". */
val Row.metres: Double
    get() = distance.substringBefore(' ').replace(',', '.').toDouble() * (if (distance.endsWith("km")) 1000 else 1)

/** Types the query in a tab's search field and picks the place titled so among the search's answers. */
fun Fragment.pickPlace(field: EditText, query: String, title: String) {
    field.requestFocus()
    val results = childFragmentManager.findFragmentByTag("SearchFragment")!!.requireView().requireViewById<RecyclerView>(android.R.id.list)
    val titles = { (0 until results.adapter!!.itemCount).map { results.row(it).requireViewById<TextView>(android.R.id.text1).text.toString() } }
    // The focused field first lists the default cities (asked again as the paths bar gains focus), as the user sees
    // before typing.
    waitUntil("the default cities") { "Paris" in titles() }
    val settled = System.currentTimeMillis() + 1000
    waitUntil("a second") { System.currentTimeMillis() > settled }
    field.setText(query)
    // The answer to the query, not the default cities shown before it (Paris among them).
    waitUntil("$title found") { titles().let { title in it && "Paris" !in it } }
    results.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    results.layout(0, 0, 1000, 3000)
    results.findViewHolderForAdapterPosition(titles().indexOf(title))!!.itemView.performClick()
    idle()
}
