package app.permission

/**
 * Outcome of a permission request. One result can report both denied and neverAskAgain, in that
 * order, when some permissions were denied and others permanently refused.
 */
interface PermissionCallback {
    /** Every requested permission is granted. */
    fun granted()

    /** These permissions were denied; asking again may still show the system prompt. */
    fun denied(permissions: List<String>)

    /** These permissions were denied with "don't ask again"; only the app settings can grant them. */
    fun neverAskAgain(permissions: List<String>)
}
