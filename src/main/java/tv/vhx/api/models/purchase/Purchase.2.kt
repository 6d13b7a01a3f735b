package tv.vhx.api.models.purchase

const val DEFAULT_RENTAL_PERIOD_IN_DAYS = 3L
