package com.privator.core_av.publisher

import com.privator.core_av.room.RoomInfo

/**
 * Publisher operations
 */
interface PublisherOperations {

    /**
     * Method called when publishing
     */
    fun publish(roomInfo: RoomInfo) : Publisher

    /**
     * Method called when unpublishing
     */
    fun unpublish()

    /**
     * Method called when dispose
     */
    fun dispose()
}
