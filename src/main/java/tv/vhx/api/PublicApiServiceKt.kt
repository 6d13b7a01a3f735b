package tv.vhx.api

const val CUSTOMERS = "/customers"

const val CUSTOMER_PRODUCTS = "$CUSTOMERS/{id}/products"

const val CUSTOMERS_FIND_BY_EMAIL = "$CUSTOMERS/find_by_email/"

const val CUSTOMERS_FIND_BY_BILLING = "/customers/find_by_billing/"

const val OAUTH_CODES = "/oauth/codes/"
