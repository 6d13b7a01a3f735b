package tv.vhx.home

import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem

/**
 * The badges of the tab bar: the Lists tab shows one while a download is running.
 */
object NotificationBadgeManager {

    private const val CHECK_INTERVAL_SECONDS = 5L

    fun getBadgeObservable(homeTabBarItem: HomeTabBarItem): Observable<Boolean>? = when (homeTabBarItem) {
        HomeTabBarItem.LISTS -> Observable.interval(0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS)
            .map { VimeoOTTApiClient.offlineContentApi.countRunningDownloads() > 0 }
            .distinctUntilChanged()
        else -> null
    }
}
