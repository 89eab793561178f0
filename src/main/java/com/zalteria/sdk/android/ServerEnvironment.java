/*
 * Backend environments a domain config can name; startWithCredentials uses Production or QA.
 */
package com.zalteria.sdk.android;

public enum ServerEnvironment
{
	Production, QA, Stage,Lab
}
