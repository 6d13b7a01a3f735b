package tv.vhx.tv.details.adapter

/**
 * The page mapper of a [TvCollectionDetailAdapterPageSource] as the lambdas it creates see it: its
 * owner is the page source, whose adapter they update.
 */
abstract class TvCollectionPageSourceInner internal constructor(internal val owner: TvCollectionDetailAdapterPageSource)

/**
 * The page source's owner: the adapter it pages for.
 */
internal val TvCollectionDetailAdapterPageSource.owner: TvCollectionDetailAdapter
    get() = adapter
