package tv.vhx.api.models

/**
 * A page of a HAL list: [count] items on this page out of [total].
 */
class ItemListPage<T>(
    var count: Int = 0,
    var total: Int = 0,
    var links: ListLinks? = null,
    var items: List<T> = emptyList()
)
