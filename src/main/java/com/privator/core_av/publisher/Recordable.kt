package com.privator.core_av.publisher

/**
 * Start and stop return nothing; the outcome reaches the given RecordingListener. recordingId is
 * nullable, so check it before use.
 */
interface Recordable {
    /**
     * Recording id
     */
    val recordingId: String?
    /**
     * True if the publisher is recording, false otherwise
     */

    val isRecording: Boolean
    /**
     * True if the publisher can record, false otherwise
     */

    val canRecord: Boolean
    /**
     * True if the recorder can be started, false otherwise
     */

    val canStartRecorder: Boolean

    /**
     * Start recording the stream
     */
    fun startRecording(listener: RecordingListener)

    /**
     * Stop recording the stream
     */
    fun stopRecording(listener: RecordingListener)
}
