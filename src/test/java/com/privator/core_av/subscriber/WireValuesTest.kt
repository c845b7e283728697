/*
 * Checks that Gson writes the quality constants as their string wire values in declaration order,
 * and reads "2" back as HIGH_FPS.
 */
package com.privator.core_av.subscriber

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class WireValuesTest {

    @Test
    fun qualitiesSerializeToTheirWireValues() {
        val gson = Gson()
        assertEquals("""["-1","0","1","2"]""", gson.toJson(VideoFpsQuality.values()))
        assertEquals("""["-1","0","1"]""", gson.toJson(VideoResolutionQuality.values()))
        assertEquals(VideoFpsQuality.HIGH_FPS, gson.fromJson("\"2\"", VideoFpsQuality::class.java))
    }
}
