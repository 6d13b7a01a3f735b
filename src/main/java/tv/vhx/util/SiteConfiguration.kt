package tv.vhx.util

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.PlatformIdentifier

/**
 * A site's settings: single sign-on, the app versions it requires, and the marketing opt-in default.
 */
data class SiteConfiguration(
    @SerializedName("sso") val sso: Sso? = null,
    @SerializedName("version_gates") val versionGates: Map<PlatformIdentifier, VersionGate>? = null,
    @SerializedName("marketing_opt_in") val marketingOptIn: MarketingOptIn? = null
) {
    data class Sso(@SerializedName("enabled") val enabled: Boolean = false)

    data class VersionGate(@SerializedName("min_sso_version") val minSsoVersion: String? = null)

    data class MarketingOptIn(@SerializedName("default") val default: Boolean = false)
}
