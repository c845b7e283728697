/*
 * Checks that RoomToken decodes a Base64 JSON token into its signature, token id, host, secure
 * flag and socket path. The flag chooses the URL scheme, and socket.io is appended to the socket
 * path.
 */
package com.privator.core_av.room

import android.util.Base64
import com.privator.core_av.PrivatorCoreAV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomTokenTest {

    private fun token(secure: Boolean, socketPath: String) = Base64.encodeToString(
            """{"signature":"sig","tokenId":"t1","host":"av.example","secure":$secure,"socketPath":"$socketPath"}""".toByteArray(), Base64.DEFAULT)

    @Test
    fun theTokenGivesItsFieldsUrlAndSocketPath() {
        PrivatorCoreAV(RuntimeEnvironment.getApplication())

        val secure = RoomToken(token(true, "/rooms"))
        assertEquals(listOf("sig", "t1", "av.example", true), listOf(secure.signature, secure.tokenId, secure.host, secure.secure))
        assertEquals("https://av.example", secure.url)
        assertEquals("/rooms/socket.io", secure.socketPath)

        // A blank socket path gives null rather than " /socket.io", and secure false gives the
        // http scheme.
        val plain = RoomToken(token(false, " "))
        assertEquals("http://av.example", plain.url)
        assertNull(plain.socketPath)
    }
}
