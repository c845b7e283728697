package com.privator.core_av.room

/**
 * The RoomType enum, represent the room type.
 * Relay or routed
 *
 */
enum class RoomType {
    /**
     * Relay room type.
     */
    RELAY,

    /**
     * Routed room type.
     */
    ROUTED
}
