package com.privator.core_av.room

/**
 * An actor of a room
 */
interface RoomActor
