package tv.vhx.util.download.manager

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.getBrandedProductApiClient

val productApiClient: VimeoOTTApiClient.ProductApiClient = getBrandedProductApiClient(VimeoOTTApiClient)

val offlineContentApi: VimeoOTTApiClient.OfflineContentApi = VimeoOTTApiClient.offlineContentApi
