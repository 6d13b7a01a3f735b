package tv.vhx.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phone() {
        // Both the property and the getter forms are checked across these tests.
        assertEquals(Device.Type.PHONE, Device.type)
        assertTrue(Device.isMobile)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tablet() {
        assertEquals(Device.Type.TABLET, Device.getType())
        assertTrue(Device.isMobile())
        // Landscape 1280×800: larger = smaller × 1280 / 800, so 800 gives 1280 with integer
        // division.
        assertEquals(Device.largerScreenDimension, Device.smallerScreenDimension * 1280 / 800)
    }

    @Test
    @Config(qualifiers = "television")
    fun tv() {
        assertEquals(Device.Type.TV, Device.type)
        assertTrue(Device.isTv())
        assertFalse(Device.isMobile)
    }
}
