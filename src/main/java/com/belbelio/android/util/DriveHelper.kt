package com.belbelio.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.FileContent
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.wantok.vtl.R
import com.zalteria.sdk.android.Callbacks
import com.zalteria.sdk.android.IMManager
import com.zalteria.sdk.android.ZalteriaSDK
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.io.File as LocalFile

/**
 * Chat backups on Google Drive, and chat exports shared with other apps. Backups go into the
 * folder "<app name>/<registered number>" of the signed-in account's Drive (scope [SCOPE]); the
 * folder ids are kept in AppPreferences until sign-out. Drive requests run on one background
 * thread, with an access token fetched for the last signed-in account.
 */
class GoogleDriveHelper private constructor() {

    companion object {
        /** The one instance the screens use. */
        @JvmField
        val driveHelper = GoogleDriveHelper()

        private const val KEY_FOLDER_ID = "drive_backup_folder_id"
        private const val KEY_APP_FOLDER_ID = "drive_app_folder_id"
        private const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        private const val ZIP_MIME_TYPE = "application/zip"

        /** GoogleDriveFileDialogFragment reads the backup time back from names of this form. */
        private const val BACKUP_NAME_PREFIX = "Vyke_chat_backup_"
        private const val BACKUP_TIME_FORMAT = "yyyy-MM-dd_HH_mm_ss"
    }

    private val mExecutor: Executor = Executors.newSingleThreadExecutor()
    private lateinit var mDriveService: Drive
    private var appFolderName = ""

    /** The backup folder is named after the registered phone number. */
    private val number: String
        get() = ZalteriaSDK.getAccountManager().registeredPhoneNumber ?: ""

    private fun signInClient(activity: Activity): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope(SCOPE))
                .build()
        return GoogleSignIn.getClient(activity, options)
    }

    /**
     * Starts the Google sign-in screen; the fragment gets its result under requestCode and hands
     * it to handleSignInResult.
     */
    fun requestSignIn(activity: Activity, fragment: Fragment, requestCode: Int) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(signInClient(activity).signInIntent, requestCode)
    }

    fun handleSignInResult(data: Intent?, callback: SignInCallback) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener { account -> callback.success(account) }
                .addOnFailureListener { e ->
                    ErrorLogger.onFailure(e)
                    callback.failure()
                }
    }

    /**
     * Signs out of Google. The saved folder ids belong to that account's Drive, so they are
     * dropped.
     */
    fun signOut(activity: Activity, callback: OperationCallback) {
        signInClient(activity).signOut().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                forgetFolders()
                callback.success()
            } else {
                callback.failure()
            }
        }
    }

    /**
     * Exports all chats and uploads the zip to the backup folder. On success the time is stored
     * under KEY_LAST_BACKUP_SYNC_TIME and a local "BackUp" broadcast carries the backup's name.
     * Export problems are shown as a toast; without a signed-in account, or when a Drive request
     * fails, the failure is only logged.
     */
    fun backup(activity: Activity) {
        if (!connect(activity)) {
            ErrorLogger.onFailure(IllegalStateException("No Google account is signed in"))
            return
        }
        val appContext = activity.applicationContext
        exportChats(activity) { zip ->
            getFolderId { folderId ->
                if (!folderId.isNullOrEmpty()) {
                    Tasks.call(mExecutor) { upload(zip, folderId) }
                            .addOnSuccessListener { name ->
                                AppPreferences.getInstance().putLong(
                                        AppPreferences.KEY_LAST_BACKUP_SYNC_TIME, System.currentTimeMillis())
                                LocalBroadcastManager.getInstance(appContext)
                                        .sendBroadcast(Intent("BackUp").putExtra("name", name))
                            }
                            .addOnFailureListener { e ->
                                // The saved folder may have been deleted; look it up again next time.
                                forgetFolders()
                                ErrorLogger.onFailure(e)
                            }
                }
            }
        }
    }

    /**
     * Exports all chats and offers the zip to other apps through the share sheet. The zip is
     * copied into the cache folder, which the app's FileProvider serves.
     */
    fun exportToShare(activity: Activity) {
        exportChats(activity) { zip ->
            val folder = LocalFile(activity.cacheDir, "export")
            folder.mkdirs()
            val shared = LocalFile(folder, backupName())
            zip.copyTo(shared, overwrite = true)
            zip.delete()
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", shared)
            val share = Intent(Intent.ACTION_SEND)
                    .setType(ZIP_MIME_TYPE)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.runOnUiThread {
                activity.startActivity(Intent.createChooser(share,
                        activity.getString(R.string.BACKUP_backup_export_to)))
            }
        }
    }

    /**
     * Lists the files in the backup folder. The callback gets null at once when no account is
     * signed in; it is not called when a Drive request fails.
     */
    fun listDriveFiles(fragment: Fragment, callback: (MutableList<File>?) -> Unit) {
        val context = fragment.context
        if (context == null || !connect(context)) {
            callback(null)
            return
        }
        getFolderId(FileListingHandler(this, callback))
    }

    /**
     * Downloads a Drive file into a temporary file in the cache folder; the caller owns that file.
     */
    fun downloadFile(activity: Activity, fileId: String, callback: GoogleDriveCallback) {
        if (!connect(activity)) {
            callback.failure()
            return
        }
        val cacheDir = activity.cacheDir
        Tasks.call(mExecutor) {
            val target = LocalFile.createTempFile("drive_", ".zip", cacheDir)
            FileOutputStream(target).use { mDriveService.files().get(fileId).executeMediaAndDownloadTo(it) }
            target
        }.addOnSuccessListener { file -> callback.success(file) }
                .addOnFailureListener { e ->
                    ErrorLogger.onFailure(e)
                    callback.failure()
                }
    }

    /**
     * Points the Drive service at the last signed-in account; false when none is signed in. The
     * account's access token is fetched for each request, on the Drive thread.
     */
    private fun connect(context: Context): Boolean {
        val account = GoogleSignIn.getLastSignedInAccount(context)?.account ?: return false
        val appContext = context.applicationContext
        appFolderName = appContext.getString(R.string.APP_name)
        val credentials = HttpRequestInitializer { request ->
            request.headers.authorization =
                    "Bearer " + GoogleAuthUtil.getToken(appContext, account, "oauth2:$SCOPE")
        }
        mDriveService = Drive.Builder(NetHttpTransport(), JacksonFactory.getDefaultInstance(), credentials)
                .setApplicationName(appFolderName)
                .build()
        return true
    }

    /**
     * Exports all chats with their attachments into a zip, off the UI thread; onExported runs on
     * the export thread. When there is nothing to export, or the export fails, the SDK's reason is
     * shown.
     */
    private fun exportChats(activity: Activity, onExported: (LocalFile) -> Unit) {
        // The first argument is the zip password: none, as importFile imports without one.
        ZalteriaSDK.getIMManager().exportAllChats(null, EnumSet.of(IMManager.ChatExportContentType.IncludeAll),
                object : Callbacks.PartialCallback<String, IMManager.ChatExportResult> {
                    override fun onSuccess(element: String) {
                        onExported(LocalFile(element))
                    }

                    override fun onPartial(element: IMManager.ChatExportResult, reason: String?) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, reason ?: element.name, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    private fun backupName(): String =
            BACKUP_NAME_PREFIX + SimpleDateFormat(BACKUP_TIME_FORMAT, Locale.US).format(Date()) + ".zip"

    /** Uploads the zip into the folder and deletes the local copy; returns the backup's name. */
    private fun upload(zip: LocalFile, folderId: String): String {
        val name = backupName()
        val metadata = File().setName(name).setMimeType(ZIP_MIME_TYPE).setParents(listOf(folderId))
        mDriveService.files().create(metadata, FileContent(ZIP_MIME_TYPE, zip)).setFields("id").execute()
        zip.delete()
        return name
    }

    /**
     * Hands the backup folder's id to the callback, finding or creating the folders first when no
     * id is saved. The callback is not called when a Drive request fails.
     */
    private fun getFolderId(callback: (String?) -> Unit) {
        val folderId = getSavedFolderId()
        if (!folderId.isNullOrEmpty()) {
            callback(folderId)
            return
        }
        FolderIdListener(this, callback)
                .onSuccess(AppPreferences.getInstance().getString(KEY_APP_FOLDER_ID, null))
    }

    private fun getSavedFolderId(): String? = AppPreferences.getInstance().getString(KEY_FOLDER_ID, null)

    private fun saveFolderId(folderId: String) {
        AppPreferences.getInstance().putString(KEY_FOLDER_ID, folderId)
    }

    private fun forgetFolders() {
        AppPreferences.getInstance().putString(KEY_FOLDER_ID, null)
        AppPreferences.getInstance().putString(KEY_APP_FOLDER_ID, null)
    }

    /** The app folder at the top of My Drive, created when missing; its id is saved. */
    private fun findAppFolderId(): Task<String> = Tasks.call(mExecutor) {
        val folderId = findFolder(appFolderName, "root") ?: createFolderNow(appFolderName, "root")
        AppPreferences.getInstance().putString(KEY_APP_FOLDER_ID, folderId)
        folderId
    }

    /** A folder by name inside parentId; an empty id when there is none. */
    private fun searchFolder(name: String, parentId: String): Task<String> =
            Tasks.call(mExecutor) { findFolder(name, parentId) ?: "" }

    private fun createFolder(name: String, parentId: String): Task<String> =
            Tasks.call(mExecutor) { createFolderNow(name, parentId) }

    private fun findFolder(name: String, parentId: String): String? {
        val query = "mimeType = '$FOLDER_MIME_TYPE' and name = '" + name.replace("'", "\\'") +
                "' and '$parentId' in parents and trashed = false"
        val folders = mDriveService.files().list().setQ(query).setSpaces("drive").setFields("files(id)").execute()
        return folders.files?.firstOrNull()?.id
    }

    private fun createFolderNow(name: String, parentId: String): String {
        val metadata = File().setName(name).setMimeType(FOLDER_MIME_TYPE).setParents(listOf(parentId))
        return mDriveService.files().create(metadata).setFields("id").execute().id
    }

    // Stores the id of a newly created folder and reports it to the original callback
    private class FolderCreateHandler(private val folderCreateListener: FolderCreateListener) : OnSuccessListener<String> {
        override fun onSuccess(driveId: String?) {
            // A null or empty id ends the chain here, so the callback is never invoked.
            if (driveId.isNullOrEmpty()) return

            val folderIdListener = folderCreateListener.folderIdListener
            folderIdListener.driveHelper.saveFolderId(driveId)

            // The callback gets the id read back from storage, not driveId directly.
            folderIdListener.callback(folderIdListener.driveHelper.getSavedFolderId())
        }
    }

    private class FolderCreator(private val folderIdListener: FolderIdListener) : OnSuccessListener<String> {
        override fun onSuccess(appFolderId: String?) {
            // If the app folder is not found, nothing further happens and the callback is never
            // called.
            if (!appFolderId.isNullOrEmpty()) {
                folderIdListener.driveHelper.searchFolder(folderIdListener.driveHelper.number, appFolderId)
                        .addOnSuccessListener(FolderCreateListener(folderIdListener, appFolderId))
            }
        }
    }

    // Creates the number folder inside the app folder when the search found none
    private class FolderCreateListener(val folderIdListener: FolderIdListener, private val appNameFolderId: String) : OnSuccessListener<String> {
        override fun onSuccess(folderId: String?) {
            if (folderId.isNullOrEmpty()) {
                folderIdListener.driveHelper.createFolder(folderIdListener.driveHelper.number, appNameFolderId)
                        .addOnSuccessListener(FolderCreateHandler(this))
            }else {
                folderIdListener.driveHelper.saveFolderId(folderId)
                folderIdListener.callback(folderIdListener.driveHelper.getSavedFolderId())
            }
        }
    }

    // Looks up the app folder first when its id is not known yet
    private class FolderIdListener(val driveHelper: GoogleDriveHelper, val callback: (String?) -> Unit) : OnSuccessListener<String> {

        override fun onSuccess(appNameFolderId: String?) {
            if (appNameFolderId.isNullOrEmpty()) {
                driveHelper.findAppFolderId()
                        .addOnSuccessListener(FolderCreator(this))
                        .addOnFailureListener(ErrorLogger)
            }else {
                driveHelper.searchFolder(driveHelper.number, appNameFolderId)
                        .addOnSuccessListener(FolderCreateListener(this, appNameFolderId))
            }
        }
    }

    private class FileListingHandler(val driveHelper: GoogleDriveHelper, val callback: (MutableList<File>?) -> Unit) : (String?) -> Unit {
        fun listFiles(folderId:String?) {
            // A null folder id skips the query and reports null at once.
            if (folderId != null) {
                Tasks.call(driveHelper.mExecutor, FileListingTask(folderId, this))
            }else {
                callback(null)
            }
        }

        override fun invoke(folderId: String?) {
            listFiles(folderId)
        }
    }

    // Lists the files whose parent is the given folder
    private class FileListingTask(private val folderId: String, private val handler: FileListingHandler) : Callable<List<File>> {
        /**
         * An IOException fails the task returned by Tasks.call.
         */
        @Throws(IOException::class)
        override fun call(): List<File> {
            // Drive query for files that have this folder as a parent, e.g. 'abc' in parents.
            val query = "'" + folderId + "' in parents"
            // Only one page of at most 100 files is read; no page token is requested, so files
            // beyond the first page are not listed.
            val fileList = handler.driveHelper.mDriveService.files().list().setQ(query).setPageSize(100).execute()
            for (file in fileList.files) {
                println("file details : " + file.name)
                println("file details : " + file.id)
            }
            // The callback runs on the executor thread before the task completes. If execute
            // throws, the task fails and the callback is never called.
            handler.callback(fileList.files)
            return fileList.files
        }
    }

}
