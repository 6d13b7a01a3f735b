/*
 * Classifies the active network as none, Wi-Fi or unmetered, or metered, reading
 * ConnectivityManager afresh on every query. The two Boolean properties compute that state on
 * demand. init() publishes the state into a LiveData and, on Android N and newer, republishes it
 * whenever the default network appears, disappears or changes capabilities. On older versions the
 * LiveData only ever holds the value posted by init(), so observers see no later changes.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tv.vhx.VHXApplication

/**
 * The device's connection: whether there is one, and whether it is Wi-Fi or not metered.
 */
object ConnectivityHelper {

    /**
     * Looked up from the application context on each access rather than cached.
     */
    private val connectivityManager: ConnectivityManager
        get() = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val connectionType = MutableLiveData<ConnectionType>()

    internal val connectionTypeLiveData: LiveData<ConnectionType>
        get() = connectionType

    val hasNetworkAccess: Boolean
        get() = connectivityManager.currentConnectionType != ConnectionType.NO_CONNECTION

    val isWifiOrNetworkNotMetered: Boolean
        get() = connectivityManager.currentConnectionType == ConnectionType.WIFI_OR_NOT_METERED

    /**
     * Starts following the connection in [connectionTypeLiveData].
     */
    fun init() {
        // Seeds the LiveData before any network callback fires; postValue lets this run from any
        // thread.
        connectionType.postValue(connectivityManager.currentConnectionType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = connectionType.postValue(connectivityManager.currentConnectionType)

                override fun onLost(network: Network) = connectionType.postValue(connectivityManager.currentConnectionType)

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                    connectionType.postValue(connectivityManager.currentConnectionType)
            })
        }
    }
}

/**
 * Example: connected over cellular on a metered plan gives CELLULAR_OR_METERED, cellular on an
 * unmetered plan gives WIFI_OR_NOT_METERED, and a null activeNetworkInfo gives NO_CONNECTION.
 */
internal val ConnectivityManager.currentConnectionType: ConnectionType
    get() = if (activeNetworkInfo?.isConnected != true) {
        ConnectionType.NO_CONNECTION
    } else if (isUsingWifi() || !isActiveNetworkMetered) {
        ConnectionType.WIFI_OR_NOT_METERED
    } else {
        ConnectionType.CELLULAR_OR_METERED
    }

/**
 * Checks the legacy network type first, then, on Android M and newer, the transport of the active
 * network's capabilities; below M only the legacy check counts.
 */
private fun ConnectivityManager.isUsingWifi(): Boolean {
    if (activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI) {
        return true
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } else {
        false
    }
}
