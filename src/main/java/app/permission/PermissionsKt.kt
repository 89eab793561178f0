@file:JvmName("PermissionsKt")

package app.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

private const val MFragment_TAG = "MFragment_TAG"

/**
 *  Check permission granted state state for all needed permissions and create request if needed
 *
 *  @param permissions - permission list
 *  @param listener - callback
 */
fun Fragment.askPermissions(permissions: Array<String>, listener: PermissionRequest.() -> Unit) {
    // A detached fragment has no activity, so nothing is requested and the listener is never
    // called.
    activity?.also { activity ->
        requestPermissions(activity, permissions.toList(), createRequest(listener))
    }
}

/**
 *  Check permission granted state state for all needed permissions and create request if needed
 *
 *  @param permissions - permission list
 *  @param listener - callback
 */
fun FragmentActivity.askPermissions(permissions: Array<String>, listener: PermissionRequest.() -> Unit) {
    requestPermissions(this, permissions.toList(), createRequest(listener))
}

internal fun requestPermissions(activity: FragmentActivity, permissions: List<String>, callback: PermissionCallback?) {
    //check permisions state
    val requestList = ArrayList(permissions.filter { !isGranted(activity, it) })

    // When everything is already granted, granted() runs synchronously and no fragment is added.
    // With a null callback this branch does nothing.
    if (requestList.isEmpty()) {
        //all permissions granted
        callback?.granted()
    } else {
        val fragmentManager = activity.supportFragmentManager

        // should prevent permission fragment duplication
        val foundPermissionFragment = fragmentManager.findFragmentByTag(MFragment_TAG)
        // If a fragment with this tag is already present, this request is dropped and its callback
        // is never invoked.
        if (foundPermissionFragment == null) {
            val fragment = PermissionFragment
                    .newInstance(requestList)
                    .withListener(callback)

            // commit() runs later on the main thread and throws if the activity has already saved
            // its state.
            fragmentManager
                    .beginTransaction()
                    .add(fragment, MFragment_TAG)
                    .commit()
        }
    }
}

/**
 *  Check permission for granted and request in necessary
 *  For Fragment
 *
 *  @param permission - requested permission
 */
infix fun Fragment.getPermission(permission: String) {
    // No callback is passed, so the outcome of the request is not reported.
    activity?.also { activity ->
        requestPermissions(activity, listOf(permission), null)
    }
}

/**
 *  Check permission for granted and request in necessary
 *  For FragmentActivity
 *
 *  @param permission - requested permission
 */
infix fun FragmentActivity.getPermission(permission: String) {
    requestPermissions(this, listOf(permission), null)
}

private fun isGranted(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}

/**
 * Check permission for granted only (without request start)
 * For fragment
 *
 * @param permission - requested permission
 */
infix fun Fragment.hasPermission(permission: String): Boolean {
    return activity?.let { isGranted(it, permission) } ?: false
}

/**
 * Check permission for granted only (without request start)
 * For FragmentActivity
 *
 * @param permission - requested permission
 */
infix fun FragmentActivity.hasPermission(permission: String): Boolean {
    return isGranted(this, permission)
}

// Looks at the first permission that is not granted; an empty one counts as granted
private fun allGranted(context: Context, permissions: List<String>): Boolean {
    // With no permissions, firstOrNull yields null and the result is true.
    return permissions.firstOrNull { !isGranted(context, it) }.isNullOrEmpty()
}

/**
 * Check permissions for full granted (without request start)
 * For fragment
 *
 * @param permissions - required permissions list
 */
fun Fragment.hasPermissions(vararg permissions: String): Boolean {
    // A detached fragment reports false, even for an empty list.
    return activity?.let { allGranted(it, permissions.toList()) } ?: false
}

/**
 * Check permissions for full granted (without request start)
 * For FragmentActivity
 *
 * @param permissions - required permissions list
 */
fun FragmentActivity.hasPermissions(vararg permissions: String): Boolean {
    return allGranted(this, permissions.toList())
}
