/*
 * Binds the player service in onCreate and unbinds it in onDestroy. Calls to
 * requestVHXPlayerService that arrive before the binding connects are queued and run in order once
 * the service arrives. The cast manager is built on first request and then reused. When the shared
 * CastContext is available, a session listener forwards session start, resume, ending and end to
 * the open hooks, and onDestroy removes it.
 */
package tv.vhx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.valrebex.player.chromecast.CastManager
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXVideoPlayer

/**
 * An activity that plays videos: it binds the player service (which keeps the player across screens) and hands
 * it, and the cast manager, to its screens; subclasses hear when a cast session starts and ends.
 */
open class VimeoOttPlayerActivity : AppCompatActivity() {

    private var playerService: VHXPlayerService? = null
    private val pendingServiceRequests = mutableListOf<(VHXPlayerService) -> Unit>()
    private var castManager: CastManager? = null
    private var castContext: CastContext? = null

    val currentPlayer: VHXVideoPlayer?
        get() = playerService?.currentPlayer

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type is ignored, so playerService stays null and the queue keeps
            // waiting.
            val service = (binder as? VHXPlayerService.LocalBinder)?.service ?: return
            playerService = service
            // The queue is copied and cleared before the blocks run. A block that requests the
            // service again therefore runs at once instead of altering the list being walked.
            val requests = pendingServiceRequests.toList()
            pendingServiceRequests.clear()
            requests.forEach { it(service) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // After a disconnect, new requests are queued again until the next connection.
            playerService = null
        }
    }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStarted(session: CastSession, sessionId: String) = onSessionStarted()
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionEnding(session: CastSession) = onSessionEnding()
        override fun onSessionEnded(session: CastSession, error: Int) = onSessionEnded()
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        // A resumed session is reported through the same hook as a new one.
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = onSessionStarted()
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService(Intent(this, VHXPlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        castContext = try {
            CastContext.getSharedInstance(this)
        } catch (e: RuntimeException) {
            // No Google Play services or no cast options: no cast sessions.
            null
        }
        castContext?.sessionManager?.addSessionManagerListener(sessionListener, CastSession::class.java)
    }

    override fun onDestroy() {
        castContext?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        // Blocks still queued are dropped without running if the activity ends before the service
        // connects.
        pendingServiceRequests.clear()
        unbindService(serviceConnection)
        playerService = null
        super.onDestroy()
    }

    /** Runs [block] with the player service, now if bound, else once it is. */
    fun requestVHXPlayerService(block: (VHXPlayerService) -> Unit) {
        val service = playerService
        if (service != null) {
            block(service)
        } else {
            pendingServiceRequests.add(block)
        }
    }

    fun requestCastManager(block: (CastManager) -> Unit) {
        // Built lazily with this activity and cached, so every later caller gets the same manager.
        val manager = castManager ?: CastManager(this).also { castManager = it }
        block(manager)
    }

    /** A cast session started (or resumed). */
    open fun onSessionStarted() {
    }

    /** The cast session is ending. */
    open fun onSessionEnding() {
    }

    /** The cast session ended. */
    open fun onSessionEnded() {
    }
}
