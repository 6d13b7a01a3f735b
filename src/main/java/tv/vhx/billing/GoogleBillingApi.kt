package tv.vhx.billing

private const val RETRY_INTERVAL: Long = 2000
