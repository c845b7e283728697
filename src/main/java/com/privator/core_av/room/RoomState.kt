package com.privator.core_av.room

/**
 * Room State
 *
 */
enum class RoomState {
    /**
     * Disconnected
     */
    DISCONNECTED,
    /**
     * Connecting
     */
    CONNECTING,
    /**
     * Reconnecting
     */
    RECONNECTING,

    /**
     * Connected
     */
    CONNECTED,

    /**
     * Disposing
     */
    DISPOSING,

    /**
     * Disposed
     */
    DISPOSED,

    /**
     * Failed
     */
    FAILED
}
