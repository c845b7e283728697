/*
 * Builds WebRTC media constraints that switch four audio processing stages together. Each stage is
 * added as a mandatory key whose value is the flag written as "true" or "false".
 */
package app.sdk.core.util

import org.webrtc.MediaConstraints

/**
 * Audio constraints whose echo cancellation, auto gain control, high-pass filter and noise
 * suppression are all on or all off
 *
 * @param flag true to turn the audio processing on
 */
fun createMediaConstraints(flag: Boolean) = MediaConstraints().apply {
    listOf("googEchoCancellation", "googAutoGainControl", "googHighpassFilter", "googNoiseSuppression").forEach {
        mandatory.add(MediaConstraints.KeyValuePair(it, flag.toString()))
    }
}
