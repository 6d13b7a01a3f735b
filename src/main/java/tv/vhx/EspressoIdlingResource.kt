package tv.vhx

import androidx.test.espresso.idling.CountingIdlingResource

/**
 * Counts the loads in progress, so that UI tests wait until the app is idle.
 */
object EspressoIdlingResource {

    val countingIdlingResource = CountingIdlingResource("vhx")

    fun increment() = countingIdlingResource.increment()

    fun decrement() {
        if (!countingIdlingResource.isIdleNow) {
            countingIdlingResource.decrement()
        }
    }
}
