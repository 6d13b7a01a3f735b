package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

/**
 * A titled group of the settings.
 */
class CustomPreferenceCategory @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PreferenceCategory(context, attrs)
