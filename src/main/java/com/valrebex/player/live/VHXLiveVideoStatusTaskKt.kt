package com.valrebex.player.live

const val CHECK_INTERVAL = 4000L
const val CHECK_INTERVAL_WHILE_LIVE = 30000L
const val DISCONNECT_RETRY_TIMEOUT = 120000L
const val TIMEOUT_EXCEPTION_MESSAGE = "Live stream was in disconnected status for too long"
