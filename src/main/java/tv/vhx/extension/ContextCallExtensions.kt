package tv.vhx.extension

import android.app.Activity
import android.content.Context

fun getAsActivity(context: Context?): Activity? = context?.asActivity
