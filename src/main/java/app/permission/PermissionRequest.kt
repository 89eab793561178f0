package app.permission

/**
 * PermissionCallback configured with lambdas (see createRequest): onAllGranted runs when every
 * permission is granted, onDenied with the refused ones. A permanent refusal counts as a denial,
 * so a result with both kinds runs onDenied twice.
 */
class PermissionRequest : PermissionCallback {

    /**
     * Handlers start as no-ops, so an outcome without a handler is dropped.
     */
    private var mOnAllGranted: () -> Unit = {}
    private var mOnDenied: (permissions: List<String>) -> Unit = {}

    fun onAllGranted(func: () -> Unit) {
        mOnAllGranted = func
    }

    fun onDenied(func: (permissions: List<String>) -> Unit) {
        mOnDenied = func
    }

    override fun granted() {
        mOnAllGranted()
    }

    override fun denied(permissions: List<String>) {
        mOnDenied(permissions)
    }

    override fun neverAskAgain(permissions: List<String>) {
        mOnDenied(permissions)
    }
}
