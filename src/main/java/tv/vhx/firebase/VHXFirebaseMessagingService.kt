package tv.vhx.firebase

/**
 * Push messages (Firebase Cloud Messaging). The FCM client library is not served here, so the app has
 * no registration token and there is none to send: plain stand-in for the one member the app calls.
 */
class VHXFirebaseMessagingService {

    companion object {
        /** Sends the device's push registration token to VHX; without FCM there is no token. */
        fun sendRegistrationTokenToBackend() {}
    }
}
