/*
 * Callbacks covering one transfer's life: start, progress, completion, or failure with a
 * ZKFileTransferException that gives the error type.
 */
package com.zalteria.sdk.android;

public interface FileTransferListener {

	public void onFileTransferStarted(FileTransfer fileTransfer);

	/***
	 * @param fileTransfer
	 *            - transfer object
	 */
	public void onFileTransferProgress(FileTransfer fileTransfer);

	public void onFileTransferComplete(FileTransfer fileTransfer);

	public void onFileTransferFail(FileTransfer fileTransfer, ZKFileTransferException exception);

}
