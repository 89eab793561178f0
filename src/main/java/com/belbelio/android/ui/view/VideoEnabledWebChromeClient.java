package com.belbelio.android.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in the given video container: while a video is full screen,
 * the normal layout and the web view are hidden and the video view fills the container. The
 * loading view is what the web view shows while the video buffers.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told each time the video enters or leaves full screen, e.g. to hide the status bar.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    /**
     * The full-screen video view and its callback; both null when no video is full screen.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;

    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * The video container starts hidden and is shown only while a video is full screen.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
            View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        activityVideoView.setVisibility(View.GONE);
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one video can be full screen; a second request is turned down at once.
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        activityNonVideoView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    /**
     * Called by the web view when the page leaves full screen, and by onBackPressed. The video
     * callback is told too, so the page learns that full screen ended; the fields are cleared
     * first, so a call back into this method does nothing.
     */
    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        activityVideoView.removeView(videoView);
        activityVideoView.setVisibility(View.GONE);
        activityNonVideoView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves full screen when a video is shown there.
     *
     * @return true if back was used for that, false if the caller should handle it
     */
    public boolean onBackPressed() {
        if (videoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
