/*
 * Passes every change of connection type on to the download manager's connection-or-settings
 * handler; the new type itself is not read.
 */
package tv.vhx.util.download.manager

import androidx.lifecycle.Observer
import tv.vhx.util.download.ConnectionType

internal object DLManagerConnectionObserver: Observer<ConnectionType> {
    override fun onChanged(connectionType: ConnectionType) {
        DLManager.notifyConnectionOrSettingsChanged()
    }
}
