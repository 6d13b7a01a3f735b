package tv.vhx.extension

import androidx.fragment.app.Fragment

fun Fragment.getStackTag(): String = stackTag

fun Fragment.isInPictureInPictureMode(): Boolean = isInPictureInPictureMode
