package tv.vhx.util.imaging

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module, from which Glide's processor generates [GlideApp].
 */
@GlideModule
class VHXGlideModule : AppGlideModule()
