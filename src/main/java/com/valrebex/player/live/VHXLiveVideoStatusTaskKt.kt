package com.valrebex.player.live

private const val CHECK_INTERVAL = 4000L
private const val CHECK_INTERVAL_WHILE_LIVE = 30000L
private const val DISCONNECT_RETRY_TIMEOUT = 120000L
private const val TIMEOUT_EXCEPTION_MESSAGE = "Live stream was in disconnected status for too long"
