/*
 * Receives the result of a Recordable start or stop recording request.
 */
package com.privator.core_av.publisher

interface RecordingListener {
    fun onSuccess(recordId: String, isRecording: Boolean)

    fun onError(recordId: String?, isRecording: Boolean, reason: RecordingException)
}
