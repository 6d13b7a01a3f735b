@file:JvmName("VimeoOttDatabaseKt")

package tv.vhx.api.client.local

const val DATABASE_VERSION = 15
const val DEFAULT_DB_NAME = "vimeo-ott.db"
