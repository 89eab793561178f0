/*
 * Read-only view of one upload or download: its size, URL, state, direction, bytes moved so far,
 * message id, unique id and downloaded file path.
 */
package com.zalteria.sdk.android;

public interface FileTransfer {

	public enum TransferType {
		UPLOAD, DOWNLOAD
	};

	public enum TransferState {
		INITIATED, STARTED, PAUSED, COMPLETED, CANCELLED, FAILED
	};

	public long getFileSizeInBytes();

	public String getUrl();

	public TransferState getState();

	public TransferType getTransferType();

	public long getTransferedBytes();

	public long getMsgId();

	public String getUniqueId();

	public String getDownloadedFilePath();
}
