package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**
 * Subscriber [VideoQuality] video fps quality settings.
 *
 * @property quality [Int] the quality
 */
enum class VideoFpsQuality(val quality: Int = -1) : VideoQuality {
    /**
     * No video fps quality preference is set.
     */
    @SerializedName("-1")
    AUTO(-1),

    /**
     * Low video fps quality preference.
     */
    @SerializedName("0")
    LOW_FPS(0),

    /**
     * Medium video fps quality preference.
     */
    @SerializedName("1")
    MEDIUM_FPS(1),

    /**
     * High video fps quality preference.
     */
    @SerializedName("2")
    HIGH_FPS(2)
}
