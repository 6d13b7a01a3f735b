@file:JvmName("PurchaseDaoKt")

package tv.vhx.api.client.local.purchase

const val DAY_MILLIS = 86400000
