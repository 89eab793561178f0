/*
 * Throwable passed to onFileTransferFail, pairing a message with a FileTransferErrorType such as
 * FILE_TOO_BIG. toString prints the type but not the message. It extends Throwable directly, so it
 * is checked.
 */
package com.zalteria.sdk.android;

public class ZKFileTransferException extends Throwable
{

	private FileTransferErrorType type = null;

	public ZKFileTransferException(String message, FileTransferErrorType type)
	{
		super(message);
		this.type = type;
	}

	public FileTransferErrorType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "ZKFileTransferException [type=" + type + "]";
	}

	public enum FileTransferErrorType {
		UNKNOWN, USER_CANCELED, NETWORK_PROBLEM, FILE_TOO_BIG, FILE_NOT_EXIST, FILE_NOT_VALID, NO_FILE_ACCESS, USER_BLOCKED
	}

}
