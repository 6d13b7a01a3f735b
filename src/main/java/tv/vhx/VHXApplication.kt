package tv.vhx

import android.app.Application
import android.content.Context
import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.local.VimeoOttDatabase

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        preferences = VHXPreferences(this)
        VimeoOTTLocalStorage.database = VimeoOttDatabase.create(this)
    }

    companion object {

        lateinit var context: Context

        lateinit var preferences: VHXPreferences

        val res: Resources
            get() = context.resources

        val versionName: String?
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        fun getString(@StringRes id: Int): String = context.getString(id)

        @Suppress("DEPRECATION")
        fun getColor(@ColorRes id: Int): Int = res.getColor(id)
    }
}
