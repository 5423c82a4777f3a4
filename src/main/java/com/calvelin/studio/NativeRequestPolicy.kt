/*
 * Accepts a callback only when there is no user info: either https on the default port to one
 * fixed host and path, or the custom scheme with no port.
 */
package com.calvelin.studio

/** Accepts only the expected authentication callback URLs. */
object NativeRequestPolicy {
    fun callback(scheme: String?, host: String?, path: String?, port: Int, userInfo: String?): Boolean =
        userInfo == null && ((scheme == "https" && host == "app.example" && path == "/auth/app/complete" && (port == -1 || port == 443)) ||
            (scheme == "exampleapp" && host == "auth" && path == "/complete" && port == -1))
}
