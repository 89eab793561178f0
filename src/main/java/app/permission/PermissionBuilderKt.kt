/*
 * Builds a PermissionRequest by applying a configuration lambda to a new instance.
 */
@file:JvmName("PermissionBuilderKt")

package app.permission

import android.Manifest

typealias MHelper = Manifest.permission

fun createRequest(listener: PermissionRequest.() -> Unit): PermissionRequest {
    // The listener runs at once on the new request, before it is returned.
    return PermissionRequest().also(listener)
}
