package com.privator.core_av.view.renderer

import org.webrtc.RendererCommon

/**
 * Interface for callbacks that you can register to know when a frame has been rendered and what the size of the frame is.
 */
interface RendererFrameEvents : RendererCommon.RendererEvents {

    /**
     * The callback is called when the first frame has been rendered.
     * [width] the width of the rendered video.
     * [height] the height of the rendered video.
     * [rotation] the rotation of the rendered video.
     */
    fun onFirstFrameRendered(width: Int, height: Int, rotation: Int)

    /**
     * The size-less WebRTC callback forwards zeros, so implementers of the sized overload must
     * treat 0 width and height as unknown.
     */
    override fun onFirstFrameRendered() = onFirstFrameRendered(0, 0, 0)

    /**
     * Redeclared abstract, so every implementer must handle resolution changes.
     */
    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)
}
