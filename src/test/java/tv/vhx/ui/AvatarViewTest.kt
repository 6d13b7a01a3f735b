package tv.vhx.ui

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class AvatarViewTest {

    @Test
    fun initialsAreTheFirstLettersOfTheFirstAndLastNames() {
        val avatar = AvatarView(VHXApplication.context)
        val initials = avatar.findViewById<TextView>(R.id.avatar_initials)!!

        // Middle names and doubled spaces are ignored and letters are upper-cased: "mary ann
        // Smith" gives "MS", and a single word gives one letter.
        avatar.setInitialsFromString("mary ann  Smith")
        assertEquals("MS", initials.text.toString())
        avatar.setInitialsFromString("Cher")
        assertEquals("C", initials.text.toString())
    }
}
