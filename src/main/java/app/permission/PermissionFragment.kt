/*
 * Requests a set of runtime permissions from a fragment and reports the outcome to a
 * PermissionCallback. newInstance stores the permission names in the arguments Bundle, onCreate
 * copies them into a list, and onResume asks the system for them. The result is sorted into
 * granted, denied and never-ask-again, passed to the listener set through withListener, and the
 * fragment then removes itself from its fragment manager.
 */
package app.permission

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.wantok.vtl.R

/**
 * A simple [Fragment] subclass.
 */
internal class PermissionFragment : Fragment() {
    private var listener: PermissionCallback? = null
    /**
     * Filled from the arguments in onCreate; if it stays empty, onResume removes the fragment
     * without asking for anything.
     */
    private val permissions: ArrayList<String> = ArrayList()
    fun withListener(listener: PermissionCallback?): PermissionFragment {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val permissions = requireArguments().getStringArrayList("permissions")
            if (permissions != null) {
                this.permissions.addAll(permissions)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_permission, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            var index = 0
            // Starts false when grantResults is empty, so an empty result takes the not-granted
            // branch; both lists then stay empty and no callback fires.
            var allGranted = grantResults.isNotEmpty()
            val deniedPermission: MutableList<String> = ArrayList()
            val neverAskAgainPermissions: MutableList<String> = ArrayList()
            for (permission in permissions) {
                // grantResults is read by position, so the nth result belongs to the nth
                // permission name.
                if (grantResults[index++] == PackageManager.PERMISSION_DENIED) {
                    // A denial for which the system no longer offers a rationale is treated as
                    // never ask again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                        neverAskAgainPermissions.add(permission)
                    } else {
                        deniedPermission.add(permission)
                    }
                    allGranted = false
                }
            }
            if (allGranted) {
                if (listener != null) {
                    listener!!.granted()
                }
            } else {
                // The denied and never-ask-again callbacks are independent, so one result can
                // trigger both.
                if (deniedPermission.isNotEmpty() && listener != null) {
                    listener!!.denied(deniedPermission)
                }
                if (neverAskAgainPermissions.isNotEmpty() && listener != null) {
                    listener!!.neverAskAgain(neverAskAgainPermissions)
                }
            }
        } else {
            // Results for any other request code are ignored, and the fragment stays attached.
            return
        }
        // Once a result has been handled, the fragment takes itself out so it does not linger.
        if (fragmentManager != null) {
            val fragment = fragmentManager!!.beginTransaction()?.remove(this)
            fragment?.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        if (permissions.size > 0) {
            requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
        } else {
            if (fragmentManager != null) {
                val fragment = fragmentManager!!.beginTransaction()?.remove(this)
                fragment?.commit()
            }
        }
    }

    companion object {
        /**
         * Only permission results carrying this code are processed in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE = 4883

        @JvmStatic
        fun newInstance(permissions: ArrayList<String>): PermissionFragment {
            return PermissionFragment().apply {
                // The key "permissions" must match the key read back in onCreate.
                arguments = Bundle().apply {
                    putStringArrayList("permissions", permissions)
                }
            }
        }
    }
}
