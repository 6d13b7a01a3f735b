package tv.vhx.ui.subscription.utils

import tv.vhx.billing.BillingProduct

/**
 * The amount of the product's price as the store shows it ("$4.99", "12,50 €", "R$ 1.234,56"):
 * a last separator followed by one or two digits is the decimal point, the others group thousands.
 */
fun BillingProduct.getPriceValue(): Double {
    val number = price.filter { it.isDigit() || it == '.' || it == ',' }.trim('.', ',')
    val point = number.indexOfLast { it == '.' || it == ',' }
    val plain = if (point >= 0 && number.length - point - 1 <= 2) {
        number.substring(0, point).filter { it.isDigit() } + "." + number.substring(point + 1)
    } else {
        number.filter { it.isDigit() }
    }
    return plain.toDoubleOrNull() ?: 0.0
}
