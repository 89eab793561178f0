/*
 * Offers static entry points for requesting permissions and a Manifest.permission accessor.
 */
package app.permission

import android.Manifest
import androidx.fragment.app.FragmentActivity

object PermissionHelper {
    @JvmStatic
    fun requestPermissions(activity: FragmentActivity, permissions: Array<String>, listener: PermissionCallback) {
        // Copies each name, in order, into an ArrayList and passes it to the requestPermissions
        // overload that takes that list.
        val targetPermission = arrayListOf<String>()
        for(permission in permissions) {
            targetPermission.add(permission)
        }
        requestPermissions(activity, targetPermission, listener)
    }

    @JvmStatic
    fun manifestPermission(): Manifest.permission {
        return Manifest.permission()
    }
}
