package tv.vhx

import android.app.Activity
import android.content.ComponentName
import android.provider.Settings
import okhttp3.MediaType
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.video.playback.VHXPlayerService
import vhxapi.VhxApiServer
import java.util.concurrent.TimeUnit

/**
 * The VHX API replacement (stubs/vhx-api) started on this machine, with the app pointed at it.
 */
class ApiReplacement {

    /**
     * Port 0 lets the system choose a free port, so the URL is known only from baseUrl() after
     * start.
     */
    val server: VhxApiServer = VhxApiServer.start(0)

    init {
        // each test starts the app anew: nothing an earlier test's server answered stays in memory
        VimeoOTTApiClient.clearLeaseCache()
        // The ids are read by reflection and cleared in place, since the manager outlives each
        // test.
        ReflectionHelpers.getField<MutableSet<Long>>(productApiClient.myListManager, "itemIds").clear()
        // Page sizes go back to those of a new Settings, undoing any change an earlier test made.
        VimeoOTTApiClient.Settings().let {
            VimeoOTTApiClient.settings.browsePageSize = it.browsePageSize
            VimeoOTTApiClient.settings.collectionsPageSize = it.collectionsPageSize
        }
        UpdateAppVersionManager.requiredVersion = null
        UpdateAppVersionManager.isRequested = false
        // The base URL is set before the player client is initialised so that it points at this
        // server.
        VHXApplication.preferences.baseUrl = server.baseUrl()
        VHXApplication.initPlayerClient()
    }

    /**
     * Signs the customer in as the app does: credentials for a code, the code for a token.
     */
    fun signIn(email: String) {
        val credentials = RequestBody.create(MediaType.parse("application/json"), """{"email": "$email", "password": "secret"}""")
        val customer = RestClient.publicApiService().authenticate("${server.baseUrl()}/login", credentials).blockingGet()
        // The !! fails the test at once if the login answer carries no code.
        val token = RestClient.publicApiService().fetchOAuthToken(customer.code!!, "client", "secret").blockingGet()
        VHXApplication.preferences.accessToken = token.accessToken
        VHXApplication.preferences.refreshToken = token.refreshToken
        VHXApplication.preferences.userId = customer.id.toString()
        // Re-initialised so the player client takes the new token.
        VHXApplication.initPlayerClient()
    }

    fun stop() = server.stop()
}

/**
 * Launches [activityClass] as the device would: the player service bound for it (Robolectric binds
 * no service on its own), then created, started, resumed and shown.
 */
fun <T : Activity> launch(activityClass: Class<T>): T {
    val app = RuntimeEnvironment.getApplication()
    // The service is created by Robolectric and its binder returned for the app's bind call.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VHXPlayerService::class.java),
        Robolectric.setupService(VHXPlayerService::class.java).onBind(null))
    return Robolectric.buildActivity(activityClass).setup().visible().get()
}

/**
 * Lets time pass on the main looper, as on a device, while the app's background work answers, until
 * [condition] holds (20 s at most).
 */
fun waitUntil(condition: () -> Boolean) {
    // Wall-clock time, because background threads answer in real time while looper time only moves
    // when idled.
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        // 10 ms of looper time, then 10 ms of real time for background threads, on each round.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting")
}

/**
 * Waits until the home screen is in use, as when a link or notification opens something in the running
 * app: a tab shown and the splash screen gone.
 */
fun HomeActivity.waitUntilInUse() = waitUntil { visibleTabFragment != null && supportFragmentManager.backStackEntryCount == 0 }

/**
 * A device has its ANDROID_ID before any app starts; Robolectric's secure settings have none, so each
 * test's device gets one before the app is created (registered in META-INF/services).
 */
class DeviceId : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // A fixed value, so every test runs on the same device id.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f2d8a1c93b7e604")
    }
}
