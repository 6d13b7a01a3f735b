package tv.vhx

import android.app.Application
import android.content.Context
import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.annotation.StringRes

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {

        lateinit var context: Context

        val preferences: VHXPreferences by lazy { VHXPreferences(context) }

        val res: Resources
            get() = context.resources

        fun getString(@StringRes id: Int): String = context.getString(id)

        @Suppress("DEPRECATION")
        fun getColor(@ColorRes id: Int): Int = res.getColor(id)
    }
}
