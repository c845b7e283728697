/*
 * Pairs a frame provider with an optional frame dispatcher. Callers drive it with the init, start,
 * stop, dispose and fail extensions, while implementations supply the on-hooks.
 */
package com.privator.core_av.capturer.video

import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider

/**
 * Joins a frame provider to a frame dispatcher.
 * Its hooks are run by [init], [start], [stop], [dispose] and [fail].
 */
interface VideoController<P : FrameProvider, D : FrameDispatcher> {

    val frameProvider: P

    val frameDispatcher: D?

    /**
     * True if the video is on
     */
    var videoEnabled: Boolean

    fun onInit()

    fun onStart()

    fun onStop()

    fun onDispose()

    fun onFailure()
}

/**
 * These extensions forward straight to the hooks and check no state, unlike the FrameProvider
 * extensions.
 */
fun VideoController<*, *>.init() = onInit()

fun VideoController<*, *>.start() = onStart()

fun VideoController<*, *>.stop() = onStop()

fun VideoController<*, *>.dispose() = onDispose()

fun VideoController<*, *>.fail() = onFailure()
