/*
 * Supplies the local and remote video Surfaces.
 */
package com.zalteria.sdk.android;

import android.view.Surface;

public interface VideoSurfaceProvider
{

	public Surface getLocalSurface();

	public Surface getRemoteSurface();
}
