package tv.vhx.billing

private const val EXCEPTION_FETCH_SUBSCRIPTION = "Fetch subscription failed with response code: %d"

private const val EXCEPTION_FETCH_INAPP = "Fetch inapp failed with response code: %d"

private const val EXCEPTION_FETCH_PURCHASES_FAILED = "Fetch purchases failed with response code: %d"
