/*
 * Hosts the map screen and swaps a main fragment with station-details and refuel-details fragments
 * in the same container. Navigation arrives from fragment callbacks, from intents (a numeric URI
 * path segment, or a route extra set by the companion builders) and from the back button. Each of
 * these ends in switchFragment, which keeps currentFragment and the back callback in step with
 * what is shown. onCreate picks the first visible fragment from saved state or the launch intent,
 * then onPostCreate handles that intent and starts the consent flow that gates ad initialisation.
 */
package fr.sylelin.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import about.AboutDialogFragment
import app.bookmarks.BookmarksFragment
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import di.DependencyHolder
import di.inject
import di.required
import app.core.AppPreferences
import app.core.LocationProvider
import app.core.MapViewController
import app.core.SubscriptionsRepository
import fr.sylelin.android.core.view.MapView
import fr.sylelin.android.detail.view.StationDetailsFragment
import fr.sylelin.android.onboarding.OnboardingActivity
import fr.sylelin.android.subscriptions.SubscriptionsDialogFragment
import ui.Animatable
import ui.ReloadableFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.res.AppModule
import app.res.BaseMapActivity
import app.res.MainFragment
import paths.PathsFragment
import app.refuel.Refuel
import app.refuel.detail.RefuelDetailsFragment
import app.refuels.RefuelsFragment
import app.station.FuelType
import app.station.Station
import app.stations.StationsFragment
import com.google.android.material.elevation.SurfaceColors
import app.util.AnalyticsEvents
import app.util.DeviceUtils
import app.util.PermissionUtils
import app.util.getOrAddFragmentToActivity
import app.util.execute
import version.AppVersionInfo
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : BaseMapActivity(R.layout.activity_main),
	DependencyHolder<AppModule>,
	StationsFragment.Callback,
	PathsFragment.Callback,
	BookmarksFragment.Callback,
	StationDetailsFragment.Callback,
	RefuelsFragment.Callback,
	RefuelDetailsFragment.Callback {
	private val locationController: LocationProvider by required { locationController }
	private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }
	/**
	 * Set only once a first location has been applied to the map, so later initLocation calls do
	 * nothing.
	 */
	private var locationShown = false

	private lateinit var mapView: MapView
	private lateinit var mainFragment: MainFragment
	private lateinit var stationDetailsFragment: StationDetailsFragment
	private lateinit var refuelDetailsFragment: RefuelDetailsFragment
	private lateinit var fragmentContentView: View
	private lateinit var currentFragment: Fragment

	/**
	 * Guards MobileAds.initialize, which can be reached both directly and from the consent form
	 * callback.
	 */
	private val adsStarted = AtomicBoolean(false)

	/**
	 * Starts disabled. switchFragment enables it whenever a fragment other than main is shown, and
	 * onCreate when the saved state shows the station details.
	 */
	private val backPressedCallback = object : OnBackPressedCallback(false) {
		// Every fragment shown by switchFragment other than main enables this callback, so a back
		// press here always lands on the main fragment.
		override fun handleOnBackPressed() {
			Logger.info("switchToMainFragmentOnBackPressed")
			switchToMainFragment()
		}
	}

	/**
	 * isHidden only decides whether currentFragment points here; the same flag goes to the
	 * fragment lookup.
	 */
	private fun initMainFragment(isHidden: Boolean) {
		mainFragment = getOrAddFragmentToActivity("MainFragment", R.id.content, MainFragment::class, isHidden)
		if (!isHidden) {
			currentFragment = mainFragment
		}
	}

	private fun initMapView() {
		mapView = findViewById<MapView>(R.id.map_view)!!
	}

	private fun initMobileAds() {
		Logger.debug("initMobileAds")
		// getAndSet makes the check and the flag update one atomic step, so a second caller
		// returns before initialising again.
		if (adsStarted.getAndSet(true)) return
		MobileAds.initialize(this)
	}

	private fun registerBackPressedCallback() {
		onBackPressedDispatcher.addCallback(this, backPressedCallback)
	}

	private fun initRefuelDetailsFragment(isHidden: Boolean) {
		refuelDetailsFragment = getOrAddFragmentToActivity("RefuelDetailsFragment", R.id.content, RefuelDetailsFragment::class, isHidden)
		if (!isHidden) {
			currentFragment = refuelDetailsFragment
		}
	}

	private fun initStationDetailsFragment(isHidden: Boolean) {
		stationDetailsFragment = getOrAddFragmentToActivity("StationDetailsFragment", R.id.content, StationDetailsFragment::class, isHidden)
		if (!isHidden) {
			currentFragment = stationDetailsFragment
		}
	}

	override fun createMapController(): MapViewController {
		val mapController = super.createMapController()
		if (DeviceUtils.isTablet(this)) {
			// On tablets the map view start is offset by the fragment container, so
			// fragmentContentView must be set before this runs.
			mapController.setOffsetViewStart(fragmentContentView)
		}
		return mapController
	}

	private fun showAboutDialog() {
		AboutDialogFragment().show(supportFragmentManager, "AboutDialogFragment")
		AnalyticsEvents.logAbout(this)
	}

	private fun handleIntent(intent: Intent) {
		Logger.debug("redirectFromIntent $intent")
		// Check if intent has data attached
		intent.data?.lastPathSegment?.toLongOrNull()?.let { stationId ->
			switchToStationDetailsFromUri(intent.data!!)
		}
		// The route check runs even when the URI branch above matched; a null route falls to the
		// else branch and is only logged.
		intent.getStringExtra(ROUTE).let { route ->
			when (route) {
				STATION_DETAILS_ROUTE -> switchToStationDetailsFromIntent(intent)
				SUBSCRIPTIONS_ROUTE -> switchToSubscriptions()
				else -> Logger.warn("Unsupported route $route")
			}
		}
	}

	private fun requestPrivacyConsent() {
		Logger.debug("requestPrivacyConsent")
		lifecycleScope.execute(
			block = {
				subscriptionsRepository.isAdFree()
			},
			onSuccess = { adFree ->
				when {
					// Ad-free and Pro subscribers never see a consent form, and ads are never
					// initialised for them.
					adFree -> Logger.info("\tadFree : no privacy request")
					else -> {
						val consentInformation = UserMessagingPlatform.getConsentInformation(this)

						// When consent already allows ads, no consent update or form is requested
						// and ads start at once.
						if (consentInformation.canRequestAds()) {
							Logger.info("\tdebug : no privacy request")
							initMobileAds()
							return@execute
						}

						val params = ConsentRequestParameters.Builder().build()

						// The update's success callback then loads and shows the form only if one
						// is needed, and ads start only if canRequestAds is true once the form is
						// dismissed without error.
						consentInformation.requestConsentInfoUpdate(this, params, {
							UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								this
							) { loadAndShowError ->
								if (loadAndShowError != null) {
									Logger.warn("onConsentFormDismissed ${loadAndShowError.errorCode} ${loadAndShowError.message}")
								} else {
									Logger.info("onConsentFormDismissed")
									if (consentInformation.canRequestAds()) {
										initMobileAds()
									} else {
										Logger.info("Can't request ads")
									}
								}
							}
						}, {
							// On update failure nothing else happens, so ads stay uninitialised
							// for this launch.
							Logger.warn("onConsentInfoUpdateFailure ${it.errorCode} ${it.message}")
						})

						// Ends this branch with Unit so both when branches yield the same value.
						Unit
					}
				}
			},
			onError = {
				Logger.error(it, "requestPrivacyConsent")
			}
		)
	}

	/**
	 * Reads currentFragment rather than to, so the caller must assign currentFragment first.
	 * Example: leaving main for station details with main unable to go back gives
	 * setMapAnimated(false).
	 */
	private fun syncFragmentAnimation(from: Fragment?, to: Fragment) {
		// The target's camera is animated only if both it and the previous fragment can go
		// back. A previous fragment that is not reloadable forces false.
		val backAllowed = (from as? ReloadableFragment)?.canGoBack() ?: false
		(currentFragment as? ReloadableFragment)?.let { it.setMapAnimated(backAllowed && it.canGoBack()) }
	}

	private fun switchFragment(showFragment: Fragment, vararg hideFragments: Fragment) {
		// Set when a details fragment is involved on either side of the switch.
		var animateTransition = false
		(currentFragment as? Animatable)
			?.also { fragment ->
				if (fragment.isRunning) {
					// A switch requested while the current fragment is still animating is dropped,
					// and currentFragment and the back callback stay unchanged.
					return
				}
			}
		if (stationDetailsFragment.isVisible || showFragment == stationDetailsFragment
			|| refuelDetailsFragment.isVisible || showFragment == refuelDetailsFragment
		) {
			animateTransition = true
		}
		Logger.debug("switchTo animate=$animateTransition show ${showFragment.javaClass.simpleName} hide ${hideFragments.map { it.javaClass.simpleName }}")

		val previousFragment = currentFragment
		currentFragment = showFragment
		syncFragmentAnimation(previousFragment, currentFragment)
		// The back callback is live exactly while a non-main fragment is current.
		backPressedCallback.isEnabled = showFragment != mainFragment

		if (animateTransition) {
			// Animatable fragments are hidden in their own transaction once their exit animation
			// completes; the others are hidden in the transaction below.
			hideFragments.forEach { hideFragment ->
				(hideFragment as? Animatable)?.animate(false) {
					supportFragmentManager.beginTransaction()
						.hide(hideFragment)
						.commit()
				}
			}

			supportFragmentManager.beginTransaction()
				.setReorderingAllowed(true)
				.show(showFragment)
				.apply {
					hideFragments.filter { it !is Animatable }.forEach { f ->
						hide(f)
					}
					(showFragment as? Animatable)?.let { t ->
						this.runOnCommit {
							// After commit the target plays its enter animation and is reloaded;
							// if the target is not Animatable, nothing here triggers a reload.
							onSwitchAnimationEnd(t)
						}
					}
				}
				.commit()
		} else {
			supportFragmentManager.beginTransaction()
				.setReorderingAllowed(true)
				.show(showFragment)
				.apply {
					hideFragments.forEach { f -> hide(f) }
				}
				.runOnCommit {
					// Without animation the new current fragment is reloaded as soon as the
					// transaction commits.
					onSwitchComplete()
				}
				.commit()
		}
	}

	private fun onSwitchAnimationEnd(target: Animatable) {
		target.animate(true, null)
		(currentFragment as? ReloadableFragment)?.reload(true)
	}

	private fun onSwitchComplete() {
		(currentFragment as? ReloadableFragment)?.reload(true)
	}

	/**
	 * Only one details fragment is visible at a time, so whichever is not station details is taken
	 * to be the refuel details one.
	 */
	private fun switchToMainFragment() {
		Logger.debug("switchToMainFragment")
		val detailsFragment = when {
			stationDetailsFragment.isVisible -> stationDetailsFragment
			else -> refuelDetailsFragment
		}
		switchFragment(mainFragment, detailsFragment)
	}

	private fun switchToRefuelDetails(refuel: Refuel) {
		Logger.debug("switchToRefuelDetails ${refuel.refuelId}")
		// The refuel is handed over before the switch so the fragment already has its data when
		// its reload runs on commit.
		refuelDetailsFragment.setRefuel(refuel)
		switchFragment(refuelDetailsFragment, mainFragment)
	}

	private fun switchToStationDetailsById(
		stationId: Long,
		stationName: String?,
		stationAddress: String?,
		stationLat: Double?,
		stationLng: Double?,
		fuelType: FuelType
	) {
		Logger.debug("switchToStationDetails $stationId $fuelType")
		// Name, address and coordinates may be null; the id and fuel type are always passed.
		stationDetailsFragment.loadStationById(stationId, stationName, stationAddress, stationLat, stationLng, fuelType)
		switchFragment(stationDetailsFragment, mainFragment)
	}

	private fun switchToStationDetailsByStation(station: Station, fuelType: FuelType) {
		Logger.debug("switchToStationDetails ${station.id} $fuelType")
		stationDetailsFragment.loadStation(station, fuelType)
		switchFragment(stationDetailsFragment, mainFragment)
	}

	private fun switchToStationDetailsFromIntent(intent: Intent) {
		Logger.debug("switchToStationDetailsFromIntent $intent")
		// Each extra is read with a sentinel: an id of -1 and a coordinate of -1.0 read as null,
		// so a stored coordinate of exactly -1.0 also becomes null.
		val station = intent.getParcelableExtra<Station>(STATION)
		val stationId = intent.getLongExtra(STATION_ID, -1).takeIf { it > -1 }
		val stationName = intent.getStringExtra(STATION_NAME)
		val stationAddress = intent.getStringExtra(STATION_ADDRESS)
		val stationLat = intent.getDoubleExtra(STATION_LAT, -1.0).takeIf { it != -1.0 }
		val stationLng = intent.getDoubleExtra(STATION_LNG, -1.0).takeIf { it != -1.0 }
		// A missing fuel extra reaches fromId as -1.
		val fuelType = FuelType.Companion.fromId(intent.getIntExtra(FUEL_ID, -1))

		// An id takes precedence over a parcelled Station; when neither is present nothing is
		// shown.
		if (stationId != null) {
			switchToStationDetailsById(stationId, stationName, stationAddress, stationLat, stationLng, fuelType)
		} else if (station != null) {
			switchToStationDetailsByStation(station, fuelType)
		}
	}

	private fun switchToStationDetailsFromUri(uri: Uri) {
		Logger.debug("switchToStationDetailsFromUri $uri")
		uri.lastPathSegment?.let {
			it.toLongOrNull()?.let {
				// URI links carry only an id, so the other details are null and the fuel type is
				// always B7.
				switchToStationDetailsById(it, null, null, null, null, FuelType.B7)
			}
		}
	}

	private fun switchToSubscriptions() {
		Logger.debug("switchToSubscriptions")
		onSubscriptionsRequested()
	}

	private fun displayOnboarding() {
		Logger.debug("displayOnboarding")
		val appPrefs = AppPreferences(this, null)
		if (!appPrefs.onboardingDisplayed) {
			startActivityForResult(Intent(this, OnboardingActivity::class.java), 1)
			appPrefs.onboardingDisplayed = true
		} else if (!appPrefs.onboardingPricesColors) {
			startActivity(OnboardingActivity.companion.createIntent(this))
		} else {
			// When both flags are already set, nothing is launched and no preference is written.
			return
		}
		appPrefs.onboardingPricesColors = true
	}

	private fun initFragmentContentView() {
		fragmentContentView = findViewById<View>(R.id.content)!!
	}

	private fun initLocation() {
		if (locationShown) return
		// The flag is checked before launching but set only on the main thread when a location
		// arrives, so a second call before that starts another collector.
		lifecycleScope.launch {
			locationController.getFirstLocation().collect { location ->
				withContext(Dispatchers.Main) {
					// Each location emitted by getFirstLocation moves the map to it at zoom 12.
					mapView.moveToLocation(location, 12f)
					locationShown = true
				}
			}
		}
	}

	private fun startLocationController() {
		locationController.initialize(this)
	}


	override fun onStationSelected(station: Station, fuelType: FuelType) {
		switchToStationDetailsByStation(station, fuelType)
	}

	override fun onSubscriptionsRequested() {
		SubscriptionsDialogFragment().show(supportFragmentManager, "SubscriptionsDialogFragment")
		AnalyticsEvents.logSubscriptions(this)
	}

	override fun onRefuelSelected(refuel: Refuel) {
		switchToRefuelDetails(refuel)
	}

	override fun onContactRequested() {
		// Only the version name before its first hyphen goes into the subject, e.g. "3.2.0-beta"
		// becomes "3.2.0".
		val uri = Uri.parse("mailto:contact@mail.example?subject=Fuelapp 15.85 (${AppVersionInfo().getVersionName(this).substringBefore("-")})")
		val intent = Intent(Intent.ACTION_VIEW, uri)
		try {
			startActivity(intent)
		} catch (e: Exception) {
			Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
		}
	}

	override fun onShareAppRequested() {
		val title = getString(R.string.share_title)
		// The share text embeds a store link built from this app's package name.
		val message = getString(R.string.share_app_message, "https://play.google.com/store/apps/details?id=$packageName")
		val intent = Intent(Intent.ACTION_SEND).apply {
			type = "text/plain"
			putExtra(Intent.EXTRA_SUBJECT, title)
			putExtra(Intent.EXTRA_TEXT, message)
		}
		startActivity(Intent.createChooser(intent, getString(R.string.menu_share_app)))
		AnalyticsEvents.logShareApp(this)
	}

	// Toolbar

	override fun setSupportActionBar(toolbar: Toolbar?) {
		super.setSupportActionBar(toolbar)
		// Every toolbar set on this activity gets its home button disabled.
		supportActionBar?.setHomeButtonEnabled(false)
	}

	override fun closeStationDetails() {
		switchToMainFragment()
	}

	override fun closeRefuelDetails() {
		switchToMainFragment()
	}

	// Activity overrides

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request code 1 is the first-run onboarding; location is started after it returns,
		// whatever the result code.
		if (requestCode == 1) {
			initLocation()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// requestWindowFeature must run before any content is set, which is why this block comes
		// before super.onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			requestWindowFeature(Window.FEATURE_NO_TITLE)
			val decorView = window.decorView
			// Dark mode drops the light status and navigation bar flags; landscape tablets keep
			// only the light status bar and also get a translucent navigation bar.
			decorView.systemUiVisibility = when {
				DeviceUtils.isInDarkMode(this) -> (
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
				DeviceUtils.isLandscape(this) && DeviceUtils.isTablet(this) -> (
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
				else -> (
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
					or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
			}
			if (DeviceUtils.isLandscape(this) && DeviceUtils.isTablet(this)) {
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
			}
			window.navigationBarColor = SurfaceColors.SURFACE_2.getColor(this)
		}
		super.onCreate(savedInstanceState)

		Logger.verbose("onCreate $savedInstanceState")
		inject(SylelinApplication.getContainer())

		// Elvis binds tighter than ||, so this reads (saved flag or false) or (launched with a
		// station id). Example: restored with false but launched with STATION_ID 42 gives details
		// mode.
		val isDetailsMode = savedInstanceState?.getBoolean(DETAIL_MODE_KEY) ?: false || intent.getLongExtra(STATION_ID, -1L) != -1L

		// Content
		initFragmentContentView()
		initMapView()
		startLocationController()
		// Fragments
		initMainFragment(isHidden = isDetailsMode)
		// Details mode shows station details and hides main; refuel details always start hidden,
		// because only station visibility is saved.
		initStationDetailsFragment(isHidden = !isDetailsMode)
		initRefuelDetailsFragment(isHidden = true)
		// Set to match the initial fragment, since switchFragment has not run yet.
		backPressedCallback.isEnabled = isDetailsMode

		displayOnboarding()

		// Location
		initLocation()

		// Registered with this activity as lifecycle owner, after its enabled state has been set.
		registerBackPressedCallback()
	}

	/**
	 * Group dividers are enabled before inflation so the inflated menu groups are separated.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		MenuCompat.setGroupDividerEnabled(menu, true)
		menuInflater.inflate(R.menu.activity_main, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		Logger.verbose("onNewIntent $intent")
		// Intents delivered to the running activity go through the same routing as the launch
		// intent handled in onPostCreate.
		handleIntent(intent)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when(item.itemId) {
			R.id.menu_about -> {
				showAboutDialog()
				true
			}
			R.id.menu_contact -> {
				onContactRequested()
				true
			}
			R.id.menu_share -> {
				onShareAppRequested()
				true
			}
			R.id.menu_subscriptions -> {
				onSubscriptionsRequested()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onPause() {
		locationController.onPause()
		super.onPause()
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		Logger.verbose("onPostCreate $intent")
		// The launch intent is handled here, after onCreate has set up every fragment the routes
		// switch to.
		handleIntent(intent)
		requestPrivacyConsent()
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		Logger.info("onRequestPermissionsResult $requestCode")
		// Analytics records the current permission state, whichever request code came back.
		if (PermissionUtils.hasLocationPermission(this)) {
			AnalyticsEvents.logMainPermissionGranted(this)
		} else {
			AnalyticsEvents.logMainPermissionDenied(this)
		}
	}

	override fun onResume() {
		super.onResume()
		locationController.onResume()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Only station-details visibility is saved, which is what onCreate reads back as details
		// mode.
		outState.putBoolean(DETAIL_MODE_KEY, stationDetailsFragment.isVisible)
	}

	companion object IntentBuilder {
		const val DETAIL_MODE_KEY = "MainActivity.DETAIL_MODE"

		const val STATION_ID = "MainActivity.STATION_ID"
		const val STATION = "MainActivity.STATION"
		const val STATION_NAME = "MainActivity.STATION_NAME"
		const val STATION_ADDRESS = "MainActivity.STATION_ADDRESS"
		const val STATION_LAT = "MainActivity.STATION_LAT"
		const val STATION_LNG = "MainActivity.STATION_LNG"

		const val FUEL_ID = "MainActivity.FUEL_ID"

		const val ROUTE = "MainActivity.ROUTE"
		const val STATION_DETAILS_ROUTE = "station/details"
		const val SUBSCRIPTIONS_ROUTE = "subscriptions"

		/**
		 * Sets the station-details route so handleIntent forwards to
		 * switchToStationDetailsFromIntent; the station id extra also makes onCreate start in
		 * details mode.
		 */
		fun stationDetailsIntent(context: Context, stationId: Long, stationName: String?, stationAddress: String?, stationLat: Double? = null, stationLng: Double? = null, fuelType: Int): Intent {
			return Intent(context, MainActivity::class.java)
				.putExtra(ROUTE, STATION_DETAILS_ROUTE)
				.putExtra(STATION_ID, stationId)
				.putExtra(STATION_NAME, stationName)
				.putExtra(STATION_ADDRESS, stationAddress)
				.putExtra(STATION_LAT, stationLat)
				.putExtra(STATION_LNG, stationLng)
				.putExtra(FUEL_ID, fuelType)
		}

		/**
		 * Only the route extra is set; handleIntent opens the subscriptions dialog for it.
		 */
		fun subscriptionsIntent(context: Context): Intent {
			return Intent(context, MainActivity::class.java)
				.putExtra(ROUTE, SUBSCRIPTIONS_ROUTE)
		}
	}
}
