package com.privator.core_av.subscriber

/**
 * The video quality settings.
 *
 */
interface VideoQuality
