/*
 * Throwable carrying a message and a ZKExceptionType. toString shows only the type, not the
 * message. It extends Throwable directly, so it is a checked exception.
 */
package com.zalteria.sdk.android;

public class ZKException extends Throwable
{

	private ZKExceptionType type = null;

	public ZKException(String message, ZKExceptionType type)
	{
		super(message);
		this.type = type;
	}

	public ZKExceptionType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "ExceptionType [type=" + type + "]";
	}

	public enum ZKExceptionType {
		UNKNOWN, USER_BLOCKED, NOT_SUPPORTING, USER_LEFT
	}

}
