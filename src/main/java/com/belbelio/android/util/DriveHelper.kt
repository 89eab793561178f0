package com.belbelio.android.util

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks
import com.google.api.services.drive.model.File
import java.io.IOException
import java.util.concurrent.Callable

class DriveHelper {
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

    private class FolderCreator(private val folderIdListener: DriveHelper.FolderIdListener) : OnSuccessListener<String> {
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
    private class FolderIdListener(val driveHelper: DriveHelper, val callback: (String?) -> Unit) : OnSuccessListener<String> {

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

    private class FileListingHandler(val driveHelper: DriveHelper, val callback: (MutableList<File>?) -> Unit) : (String?) -> Unit {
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
