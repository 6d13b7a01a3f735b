package tv.vhx.api.models

/**
 * Base of the models that the legacy API answers with.
 */
open class JSONModel
