/*
 * Sends analytics events, crash reports and error logs to a list of analytics integrations, and
 * also to Sentry and Crashlytics. initLibraries must run first. It fills analyticsIntegrations,
 * starts reading the device id and sets up Sentry, then schedules each integration's initialize
 * and identifies the user. Most event methods build their payload and hand it to every integration
 * on the io scheduler, so callers never wait for delivery. Shared state lives on this object and
 * is read when events are built or enriched, such as deviceId, lastScreenEvent and
 * lastVideoDetailsIdSet.
 */
package tv.vhx.api.analytics

import android.os.Build
import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valrebex.player.core.VimeoAnalyticsListener
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.util.Random
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration

object AnalyticsClient {

    /**
     * When true, the next identify call that reaches its end sends ACCOUNT_CREATED (plus
     * REGISTRATION_COMPLETED on free sites) and clears the flag.
     */
    var hasCreatedAccount = false

    /**
     * A getter, so every use asks Schedulers.io() instead of keeping a scheduler in a field.
     */
    private val scheduler get() = Schedulers.io()

    /**
     * Filled in order by initLibraries, and every fan-out walks it in that order, so the OTT
     * integration always gets each call first.
     */
    internal val analyticsIntegrations: MutableList<AnalyticsIntegration<*>> by lazy {
        mutableListOf()
    }

    val platformId = Branded.platformId

    /**
     * One permit. initDeviceId holds it until ANDROID_ID has been read, and the deviceId getter
     * waits on it.
     */
    private val semaphore = Semaphore(1)

    /**
     * A read before initDeviceId has run returns the initial empty value at once, because the
     * permit is free. A read after that call blocks the caller until the background lookup
     * releases the permit.
     */
    var deviceId: String = ""
        get() {
            // wait until initDeviceId has set it
            semaphore.acquire()
            semaphore.release()
            return field
        }

    /**
     * Lazy, so the first read fixes the value for the process; that first read goes through the
     * deviceId getter and may block.
     */
    private val anonymousUserId: String by lazy {
        "anonymous_${deviceId}"
    }

    /**
     * Moved forward only when sessionId rolls over to a new id.
     */
    private var lastEventTime: Long = System.currentTimeMillis()

    /**
     * Compared with each new screen in sendScreenEvent to drop repeats of the same screen.
     */
    var lastScreenEvent = ScreenEvent(Screen.NONE, null, null)

    /**
     * Ids from the last video detail screen, used to fill in collection and product ids on
     * matching player video events.
     */
    var lastVideoDetailsIdSet = VideoDetailIdSet(null, null, null)

    /**
     * A new id is a random 64-bit value in hex; for example, -1 becomes ffffffffffffffff. The
     * first read more than 30 minutes (1,800,000 ms) after lastEventTime replaces it and restarts
     * that clock.
     */
    var sessionId: String = java.lang.Long.toHexString(Random().nextLong())
        get() {
            // set new sessionId if timeout exceeded
            if (System.currentTimeMillis() - lastEventTime > TimeUnit.MINUTES.toMillis(30)) {
                // create new sessionId
                field = java.lang.Long.toHexString(Random().nextLong())
                lastEventTime = System.currentTimeMillis()
            }
            return field
        }

    /**
     * Maps the device class to the platform label; any type not listed counts as mobile.
     */
    internal val platformType: String by lazy {
        when (Device.type) {
            Device.Type.PHONE -> "mobile"
            Device.Type.TABLET -> "tablet"
            Device.Type.TV -> "tv"
            else -> "mobile" // default to mobile
        }
    }

    /**
     * Amazon and Microsoft devices are labelled by maker. All others take their label from
     * platformType, e.g. a TV becomes android_tv and a tablet becomes android.
     */
    internal val deviceType: String by lazy {
        when (Build.MANUFACTURER) {
            "Amazon" -> "amazon"
            "Microsoft" -> "microsoft"
            else -> when (platformType) {
                "mobile" -> "android"
                "tablet" -> "android"
                "tv" -> "android_tv"
                else -> "android"
            }
        }
    }
    
    /**
     * Null when getInstance throws IllegalStateException. Every use goes through ?., so
     * Crashlytics calls then do nothing.
     */
    private val crashlytics: FirebaseCrashlytics? by lazy {
        try {
            FirebaseCrashlytics.getInstance()
        } catch (illegalStateException: IllegalStateException) {
            null
        }
    }

    private fun initDeviceId(): Disposable {
        // deviceId is resolved off the main thread; the semaphore is held until it is set
        semaphore.acquire()
        // The permit is taken on the calling thread before scheduling, so any deviceId read after
        // this point waits. The finally block releases it even if the lookup throws.
        return scheduler.scheduleDirect {
            try {
                deviceId = Settings.Secure.getString(
                    VHXApplication.context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } finally {
                semaphore.release()
            }
        }
    }

    /**
     * Order matters here. Integrations are added first, Segment before Branch so Branch can reuse
     * Segment's anonymous id, and initialize and identify are scheduled only after every add.
     */
    fun initLibraries() {
        val context = VHXApplication.context
        
        // Add core OTT integration first
        analyticsIntegrations.add(OTTAnalyticsIntegration())
        
        // Add Firebase Analytics if available
        try {
            // A failure while building the Firebase integration is printed and skipped, so the
            // rest of setup still runs.
            analyticsIntegrations.add(FirebaseAnalyticsIntegration(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // set up a device ID
        initDeviceId()

        // Initialize Sentry
        var segmentAnonymousId: String? = null
        // Runs after initDeviceId. When no user id is stored, the anonymous Sentry user therefore
        // waits for the device id lookup to finish.
        initSentry()

        crashlytics?.setCrashlyticsCollectionEnabled(true)

        // Add Facebook Analytics
        if (Branded.facebookAppId != null && Device.type != Device.Type.TV) {
            // Facebook is added only when an app id is configured and the device is not a TV.
            val integration = FacebookAnalyticsIntegration(context, appPackage = Branded.appId)
            analyticsIntegrations.add(integration)
        }

        // Add Segment Analytics
        Branded.segmentWriteKey?.let { segmentWriteKey ->
            val integration = SegmentAnalyticsIntegration(
                context,
                writeKey = segmentWriteKey,
                userId = VHXApplication.preferences.userId,
                frequency = Branded.segmentHeartbeatFrequency,
                sendUserId = Branded.segmentSendUserId
            )
            analyticsIntegrations.add(integration)
            // Kept for the Branch integration created next; it stays null when no Segment write
            // key is configured.
            segmentAnonymousId = integration.anonymousId
        }

        // Branch is added only when a key is configured and the device is not a TV; otherwise its
        // tracking is turned off.
        if (Branded.branchKey != null && Device.type != Device.Type.TV) {
            BranchAnalyticsIntegration(context, segmentAnonymousId).apply {
                analyticsIntegrations.add(this)
            }
        } else {
            BranchAnalyticsIntegration.disableTracking(context, disable = true)
        }

        // All integrations are initialized in one io task, in list order.
        forEachIntegrationAsync { it.initialize() }

        // set up the user id
        identify()
    }

    /**
     * Sets the Sentry environment to the API base URL and tags every report with site and app
     * details. The user is set only when analytics tools are enabled.
     */
    fun initSentry(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context) { options ->
            options.environment = baseUrl
        }

        if (Branded.enableAnalyticsTools) {
            User().apply {
                // Falls back to the anonymous device-based id when no user id is stored.
                id = VHXApplication.preferences.userId ?: anonymousUserId
            }.also {
                Sentry.setUser(it)
            }
        }
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    fun updateIntegrationsSettings(siteConfiguration: SiteConfiguration): Disposable {
        // Pushes new site settings to every integration on the io scheduler.
        return forEachIntegrationAsync { it.updateSettings(siteConfiguration) }
    }

    internal fun forEachIntegrationAsync(block: (AnalyticsIntegration<*>) -> Unit): Disposable {
        // Runs the block over all integrations in one io task. The returned Disposable can cancel
        // the task only before it starts.
        return scheduler.scheduleDirect { analyticsIntegrations.forEach(block) }
    }

    fun identify() {
        if (Branded.enableAnalyticsTools) {
            // A missing or one-character user id returns from identify entirely, which also skips
            // the deferred account-created events below.
            val uid = VHXApplication.preferences.userId?.takeUnless { it.length <= 1 } ?: return

            //Crashlytics user id
            crashlytics?.setUserId(uid)
            //Sentry user.id
            User().apply { id = uid }.also { Sentry.setUser(it) }

            val email = VHXApplication.preferences.userEmail
            val name = VHXApplication.preferences.userName
            // Email and name are read on the calling thread, then passed to each integration off
            // it.
            forEachIntegrationAsync { it.identify(uid, email, name) }
        }

        // ...then call delayed account created events
        if (hasCreatedAccount) {
            // Cleared before sending, so a later identify call does not send the events a second
            // time.
            hasCreatedAccount = false
            sendEvent(PlatformEventType.ACCOUNT_CREATED)
            if (Branded.isFree()) {
                sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
            }
        }
    }

    fun reset() {
        if (!Branded.enableAnalyticsTools) {
            return
        }

        //Reset the Sentry OTT user to the anonymous user id
        User().apply { id = anonymousUserId }.also { Sentry.setUser(it) }
        crashlytics?.setUserId("")
        Sentry.setUser(null)//clear user data
        forEachIntegrationAsync { it.reset() }
    }

    fun sendScreenEvent(
        screen: Screen,
        collectionId: Long? = null,
        videoId: Long? = null,
        productId: Long? = null) {

        // apply is inline, so this return leaves sendScreenEvent. A screen equal to the last one
        // sends no event and adds no breadcrumb.
        ScreenEvent(screen, collectionId, videoId).apply {
            if (this == lastScreenEvent) {
                return
            }
            lastScreenEvent = this
        }

        // Send screen event
        sendEvent(
            platformEventType = PlatformEventType.SCREEN,
            screen = screen,
            collectionId = collectionId,
            videoId = videoId,
            productId = productId)

        // Send screen specific event as well
        if (screen == Screen.ACCOUNT_CREATION) {
            // The account creation screen also reports that the communications confirmation was
            // shown.
            sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }

        //Add breadcrumb on screen view
        when (screen) {
            Screen.VIDEO_DETAIL -> {
                // Stored so that video events from the player can be enriched in
                // vimeoAnalyticsListener.
                lastVideoDetailsIdSet = VideoDetailIdSet(
                    videoId, collectionId, productId)
                Sentry.addBreadcrumb("onVideo $videoId")
            }
            Screen.COLLECTION_DETAIL -> {
                Sentry.addBreadcrumb("onCollection $collectionId")
            }
            else -> {
                Sentry.addBreadcrumb("onView ${screen.value}")
            }
        }
    }

    /**
     * Generates Java overloads for the default arguments, so Java callers can pass only the event
     * type.
     */
    @JvmOverloads
    fun sendEvent(
        platformEventType: PlatformEventType,
        screen: Screen? = null,
        collectionId: Long? = null,
        videoId: Long? = null,
        productId: Long? = null
    ): Disposable {
        return scheduler.scheduleDirect {
            // The event is built on the io thread and handed to each integration in list order.
            val platformEvent = PlatformEvent(platformEventType, screen, productId, videoId, collectionId)
            analyticsIntegrations.forEach { it.sendEvent(platformEvent) }
        }
    }

    fun logException(throwable: Throwable?) {
        // A null argument is replaced with an UnknownError, so both reporters still record
        // something.
        val thr = throwable ?: UnknownError("No Throwable was provided")
        crashlytics?.recordException(thr)
        Sentry.captureException(thr)
        debugLog("Reported exception: $thr")
    }

    fun logApiFailure(encodedPath: String, statusCode: Int) {
        // Math.random returns a value in [0, 1), so about one failure in 20 is reported. For
        // example, a 404 on /api is sent as "[API Failure] /api 404 HTTP_NOT_FOUND".
        if(Math.random() < .05) {//send 5% of api errors
            "[API Failure]".debugLog("$encodedPath $statusCode ${getHttpStatusName(statusCode)}")
            val message = "[API Failure] $encodedPath $statusCode ${getHttpStatusName(statusCode)}"
            Sentry.captureMessage(message, SentryLevel.DEBUG)
        }
    }

    fun logPlaybackFailure(videoId: Long?, errorCode: Int) {
        // The same one-in-20 sampling as API failures; a null videoId appears as "null" in the
        // message.
        if(Math.random() < .05) {//send 5% of playback errors
            val message =
                "[Video Playback Failure] Video ID: $videoId, Error Code: $errorCode"
            Sentry.captureMessage(message, SentryLevel.DEBUG)
        }
    }

    fun registerPushToken(token: String) {
        // Unlike the other fan-outs, this runs on the caller's thread.
        analyticsIntegrations.forEach {
            it.registerPushToken(token)
        }
    }

    var vimeoAnalyticsListener: VimeoAnalyticsListener =
        object : VimeoAnalyticsListener {
            override fun onEventDeliveryFailed(
                map: Map<String, Any?>,
                throwable: Throwable?,
                occurrences: Int?
            ) {
                // Delivery failures and untracked events fall through to the interface's own
                // handling.
                super.onEventDeliveryFailed(map, throwable, occurrences)
            }

            override fun onUntrackedEvent(map: Map<String, Any?>) {
                super.onUntrackedEvent(map)
            }

            override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
                // When fromMap returns null for the map, the event is dropped.
                AnalyticsEvent.fromMap(analyticsMap)?.apply {

                    this.siteId = Branded.siteId.toLong()

                    this.userEmail = VHXApplication.preferences.userEmail.let {
                        // The stored email is kept only if it passes isEmail; otherwise the field
                        // is null.
                        if (it.isEmail()) it else null
                    }

                    // Goes through the deviceId getter, so it waits if the ANDROID_ID lookup is
                    // still running.
                    this.deviceId = AnalyticsClient.deviceId
                    this.platformVersion = "v${VHXApplication.versionName}"

                    if (this is AnalyticsVideoEvent) {
                        // For example, after VIDEO_DETAIL for video 7 in collection 3 with no
                        // product id, a video event for 7 gets collectionId 3 and the site's
                        // productId. Events for other videos keep their own ids.
                        if (videoId == lastVideoDetailsIdSet.videoId) {
                            collectionId = lastVideoDetailsIdSet.collectionId
                            productId = lastVideoDetailsIdSet.productId ?: Branded.productId.toLong()
                        }
                    }

                    forEachIntegrationAsync { it.trackAnalyticsEvent(this) }
                }
            }
        }

    fun lastTappedSubscription(subscription: BillingProduct?, screen: Screen) {
        scheduler.scheduleDirect {
            analyticsIntegrations.forEach { it.lastTappedSubscription(subscription, screen) }
        }
    }

    fun lastTappedInApp(purchaseId: Long, inAppProduct: BillingProduct?, isPurchase: Boolean) {
        scheduler.scheduleDirect {
            // The integration method takes its arguments in a different order from this one:
            // product, purchase flag, then id.
            analyticsIntegrations.forEach { it.lastTappedInApp(inAppProduct, isPurchase, purchaseId) }
        }
    }

    /**
     * Turns a status code into a readable name for failure logs, e.g. 503 gives HTTP_UNAVAILABLE.
     * Codes not listed, such as 499, come back as the bare number.
     */
    private fun getHttpStatusName(code: Int) : String {
        return when (code) {
            200 -> { "HTTP_OK" }
            201 -> { "HTTP_CREATED" }
            202 -> { "HTTP_ACCEPTED" }
            203 -> { "HTTP_NOT_AUTHORITATIVE" }
            204 -> { "HTTP_NO_CONTENT" }
            205 -> { "HTTP_RESET" }
            206 -> { "HTTP_PARTIAL" }
            300 -> { "HTTP_MULTIPLE_CHOICE" }
            301 -> { "HTTP_MOVED_PERM" }
            302 -> { "HTTP_MOVED_TEMP" }
            303 -> { "HTTP_SEE_OTHER" }
            304 -> { "HTTP_NOT_MODIFIED" }
            305 -> { "HTTP_USE_PROXY" }
            400 -> { "HTTP_BAD_REQUEST" }
            401 -> { "HTTP_UNAUTHORIZED" }
            402 -> { "HTTP_PAYMENT_REQUIRED" }
            403 -> { "HTTP_FORBIDDEN" }
            404 -> { "HTTP_NOT_FOUND" }
            405 -> { "HTTP_BAD_METHOD" }
            406 -> { "HTTP_NOT_ACCEPTABLE" }
            407 -> { "HTTP_PROXY_AUTH" }
            408 -> { "HTTP_CLIENT_TIMEOUT" }
            409 -> { "HTTP_CONFLICT" }
            410 -> { "HTTP_GONE" }
            411 -> { "HTTP_LENGTH_REQUIRED" }
            412 -> { "HTTP_PRECONDITION_FAILED" }
            413 -> { "HTTP_ENTITY_TOO_LARGE" }
            414 -> { "HTTP_REQ_TOO_LONG" }
            415 -> { "HTTP_UNSUPPORTED_TYPE" }
            416 -> { "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE" }
            417 -> { "HTTP_EXPECTATION_FAILED" }
            418 -> { "HTTP_I_AM_A_TEAPOT" }
            421 -> { "HTTP_MISDIRECTED_REQUEST" }
            422 -> { "HTTP_UNPROCESSABLE_ENTITY" }
            423 -> { "HTTP_LOCKED" }
            424 -> { "HTTP_FAILED_DEPENDENCY" }
            425 -> { "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL" }
            426 -> { "HTTP_UPGRADE_REQUIRED" }
            428 -> { "HTTP_PRECONDITION_REQUIRED" }
            429 -> { "HTTP_TOO_MANY_REQUESTS" }
            431 -> { "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE" }
            451 -> { "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS" }

            500 -> { "HTTP_INTERNAL_ERROR" }
            501 -> { "HTTP_NOT_IMPLEMENTED" }
            502 -> { "HTTP_BAD_GATEWAY" }
            503 -> { "HTTP_UNAVAILABLE" }
            504 -> { "HTTP_GATEWAY_TIMEOUT" }
            505 -> { "HTTP_VERSION" }
            // 506 and 510 share one branch and are told apart by the if.
            506, 510 -> {
                if (code == 506)
                    "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
                else
                    "HTTP_NOT_EXTENDED"
            }
            507 -> { "HTTP_INSUFFICIENT_STORAGE" }
            508 -> { "HTTP_LOOP_DETECTED" }
            511 -> { "HTTP_NETWORK_AUTHENTICATION_REQUIRED" }
            else -> code.toString()
        }
    }
}
