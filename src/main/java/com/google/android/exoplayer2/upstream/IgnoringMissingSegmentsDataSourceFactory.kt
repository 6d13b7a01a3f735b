/*
 * Wraps every data source made by the base factory in an IgnoreMissingSegmentsDataSource, passing
 * it the stored application context and the transfer listener.
 */
package com.google.android.exoplayer2.upstream

import android.content.Context

class IgnoringMissingSegmentsDataSourceFactory(
        context: Context,
        private val listener: TransferListener?,
        private val baseDataSourceFactory: DataSource.Factory)
    : DataSource.Factory {

    /**
     * Storing the application context keeps a short-lived context, such as an activity, from being
     * held by each created source.
     */
    private val context: Context = context.applicationContext

    override fun createDataSource() =
            IgnoreMissingSegmentsDataSource(context, listener, baseDataSourceFactory.createDataSource())
}
