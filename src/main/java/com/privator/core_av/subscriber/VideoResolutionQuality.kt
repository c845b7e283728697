package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**
 * Subscriber [VideoQuality] video resolution quality settings.
 *
 * @property quality [Int] the quality
 */
enum class VideoResolutionQuality(val quality: Int = -1) : VideoQuality {
    /**
     * No video resolution quality preference is set.
     */
    @SerializedName("-1")
    AUTO(-1),

    /**
     * Low video resolution quality preference.
     */
    @SerializedName("0")
    LOW(0),

    /**
     * High video resolution quality preference.
     */
    @SerializedName("1")
    HIGH(1)
}
