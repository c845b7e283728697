/*
 * Checks that calling onFirstFrameRendered with no arguments reaches the three-argument version
 * with width, height and rotation all zero.
 */
package com.privator.core_av.view.renderer

import org.junit.Assert.assertEquals
import org.junit.Test

class RendererFrameEventsTest {

    @Test
    fun theSizelessFirstFrameEventForwardsZeros() {
        val calls = mutableListOf<List<Int>>()
        val events = object : RendererFrameEvents {
            override fun onFirstFrameRendered(width: Int, height: Int, rotation: Int) {
                calls.add(listOf(width, height, rotation))
            }

            override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) = Unit
        }

        events.onFirstFrameRendered()
        assertEquals(listOf(listOf(0, 0, 0)), calls)
    }
}
