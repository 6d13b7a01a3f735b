/*
 * Room converters that store a Link as its bare href and rebuild it. A null value maps to null
 * both ways, so a Link with a null href reads back as null.
 */
package tv.vhx.api.models

import androidx.room.TypeConverter

class LinkTypeConverter {

    @TypeConverter
    fun toString(link: Link?): String? = link?.href

    @TypeConverter
    fun toLink(href: String?): Link? = href?.let { Link(it) }
}
