/*
 * Decodes the Base64 token into UTF-8 JSON, parses it with the core instance's gson, and copies
 * the parsed fields, deriving a scheme-prefixed URL and a socket.io path.
 */
package com.privator.core_av.room

import android.util.Base64
import sdk.core.av.utils.extensions.JsonHelper
import com.privator.core_av.PrivatorCoreAV

/**
 * Room token wrapper class
 *
 * @property token [String] The room token.
 */
data class RoomToken(var token: String) {

    internal val signature: String
    internal val tokenId: String
    internal val url: String?
    internal val socketPath: String?
    internal val secure: Boolean
    internal val host: String

    init {
        // PrivatorCoreAV.instance must be set before any RoomToken is built, or construction
        // throws.
        PrivatorCoreAV.instance!!.also {
            val roomToken = JsonHelper.fromJson(it.gson,
                    String(Base64.decode(token, Base64.DEFAULT), Charsets.UTF_8),
                    RoomToken::class.java)

            signature = roomToken.signature
            tokenId = roomToken.tokenId
            secure = roomToken.secure
            host = roomToken.host
            url = if (roomToken.secure) "https://${roomToken.host}" else "http://${roomToken.host}"
            // A null or blank socketPath gives null, and "/rt" gives "/rt/socket.io".
            socketPath = if(roomToken.socketPath.isNullOrBlank().not()) "${roomToken.socketPath}/socket.io" else null
        }
    }
}
