/*
 * Shared API clients that DLManager's download and status chains call.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.getBrandedProductApiClient

val productApiClient: VimeoOTTApiClient.ProductApiClient = VimeoOTTApiClient.getBrandedProductApiClient()

val offlineContentApi = VimeoOTTApiClient.offlineContentApi
