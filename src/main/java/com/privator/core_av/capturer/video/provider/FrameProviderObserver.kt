/*
 * Receives a provider's state changes, and each call carries the provider, so one observer can
 * watch several providers.
 */
package com.privator.core_av.capturer.video.provider

/**
 * Frame provider observer
 */
interface FrameProviderObserver {
    fun onStart(provider: FrameProvider)

    fun onStop(provider: FrameProvider)

    fun onDispose(provider: FrameProvider)

    fun onFailure(provider: FrameProvider, error: FrameProvider.Exception)
}
