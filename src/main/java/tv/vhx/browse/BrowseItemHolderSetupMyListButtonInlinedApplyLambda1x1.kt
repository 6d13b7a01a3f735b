package tv.vhx.browse

import java.util.concurrent.Callable

internal class BrowseItemHolderSetupMyListButtonInlinedApplyLambda1x1(private val onMyList: Boolean) : Callable<Boolean> {

    override fun call(): Boolean {
        return !onMyList
    }
}
