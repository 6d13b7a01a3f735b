package tv.vhx.util.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal val ConnectivityManager.currentConnectionType: ConnectionType
    get() = if (this.activeNetworkInfo?.isConnected != true) {
        ConnectionType.NO_CONNECTION
    } else if (this.isUsingWifi() || !this.isActiveNetworkMetered) {
        ConnectionType.WIFI_OR_NOT_METERED
    } else {
        ConnectionType.CELLULAR_OR_METERED
    }

private fun ConnectivityManager.isUsingWifi(): Boolean {
    if (this.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI) {
        return true
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } else {
        false
    }
}
