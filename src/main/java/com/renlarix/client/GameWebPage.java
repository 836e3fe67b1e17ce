/*
 * Embeds one WebView page over the activity's content and places it using a rectangle given in a
 * separate width × height coordinate space, scaled to the size of the view it is attached to.
 * update() builds the views on the first call with a real URL, repositions them on every call,
 * then loads the URL unless it is "@move"; an empty URL calls destroy(), and the next real URL
 * rebuilds everything. ownsPointer() lets the caller route touch events: the answer decided at
 * ACTION_DOWN holds for the whole gesture. A text overlay reports main-frame load failures, and
 * tapping it reloads the page.
 */
package com.renlarix.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

final class GameWebPage {
    private final Activity activity;
    private FrameLayout frame;
    private WebView web;
    private TextView error;
    private boolean pointerOwned;

    GameWebPage(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hit-tests only on ACTION_DOWN, using raw screen coordinates against the frame's on-screen
     * bounds; later events in the gesture reuse that answer, so a drag that leaves the frame stays
     * with the page. Example: frame at (100,200) sized 300×150 owns a down at (399,349) but not
     * one at (400,349), because the right and bottom edges are exclusive.
     */
    boolean ownsPointer(MotionEvent event) {
        if (frame == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int[] position = new int[2];
            frame.getLocationOnScreen(position);
            pointerOwned = event.getRawX() >= position[0]
                    && event.getRawY() >= position[1]
                    && event.getRawX() < position[0] + frame.getWidth()
                    && event.getRawY() < position[1] + frame.getHeight();
        }
        // Read before the reset below so the UP or CANCEL event itself still goes to the owner of
        // the gesture.
        boolean owned = pointerOwned;
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pointerOwned = false;
        }
        return owned;
    }

    boolean hasFocus() {
        return frame != null && frame.hasFocus();
    }

    void update(String url, int left, int top, int right, int bottom, int width, int height) {
        if (url.isEmpty()) {
            destroy();
            return;
        }
        // With no page yet there is nothing to move, so "@move" does not create one.
        if (frame == null && "@move".equals(url)) {
            return;
        }
        if (frame == null) {
            frame = new FrameLayout(activity);
            web = new WebView(activity);
            WebSettings settings = web.getSettings();
            // Scripts and DOM storage are on, file and content URLs are off, and mixed content is
            // refused, which matches the https-only navigation below.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            error = new TextView(activity);
            error.setTextColor(Color.WHITE);
            error.setBackgroundColor(0xff20242c);
            error.setPadding(16, 16, 16, 16);
            error.setVisibility(View.GONE);
            // Tapping the error overlay hides it and reloads the current page.
            error.setOnClickListener(view -> {
                error.setVisibility(View.GONE);
                web.reload();
            });
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view,
                        WebResourceRequest request
                ) {
                    // Returning true cancels the navigation, so links with any scheme other than
                    // https are dropped instead of loading in the page.
                    return !"https".equalsIgnoreCase(request.getUrl().getScheme());
                }

                @Override
                public void onPageStarted(WebView view, String target, Bitmap icon) {
                    // Guarded because destroy() sets error to null.
                    if (error != null) {
                        error.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedError(
                        WebView view,
                        WebResourceRequest request,
                        WebResourceError problem
                ) {
                    // Failures of subresources are ignored; only the main document shows the
                    // overlay.
                    if (request.isForMainFrame()) {
                        showError(problem.getDescription());
                    }
                }

                @Override
                public void onReceivedHttpError(
                        WebView view,
                        WebResourceRequest request,
                        WebResourceResponse response
                ) {
                    if (request.isForMainFrame()) {
                        showError("HTTP " + response.getStatusCode());
                    }
                }
            });
            frame.addView(web, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            frame.addView(error, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Starts at 1×1; the real size and margins are set below during this same call.
            activity.addContentView(frame, new FrameLayout.LayoutParams(1, 1));
        }

        // Scale factors map the caller's space onto the parent view; Math.max(1, …) avoids
        // dividing by zero. Example: parent 1080 wide, width 540 gives scaleX 2, so left 10 and
        // right 110 become a 200-pixel width with a 20-pixel left margin.
        View root = (View) frame.getParent();
        float scaleX = (float) root.getWidth() / Math.max(1, width);
        float scaleY = (float) root.getHeight() / Math.max(1, height);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                Math.max(1, Math.round((right - left) * scaleX)),
                Math.max(1, Math.round((bottom - top) * scaleY))
        );
        // Margins are clamped at 0 and sizes at 1, so negative or empty rectangles still give a
        // valid layout.
        layout.leftMargin = Math.max(0, Math.round(left * scaleX));
        layout.topMargin = Math.max(0, Math.round(top * scaleY));
        frame.setLayoutParams(layout);
        if ("@move".equals(url)) {
            return;
        }
        Uri resource = Uri.parse(url);
        // A plain http URL is upgraded to https before the checks below.
        if ("http".equalsIgnoreCase(resource.getScheme())) {
            resource = resource.buildUpon().scheme("https").build();
        }
        // A URL without https, without a host, or with user info is not loaded; the overlay shows
        // the platform's bad-URL message and whatever page was already loaded stays underneath.
        if (!"https".equalsIgnoreCase(resource.getScheme())
                || resource.getHost() == null
                || resource.getUserInfo() != null) {
            showError(activity.getString(android.R.string.httpErrorBadUrl));
            return;
        }
        web.loadUrl(resource.toString());
    }

    private void showError(CharSequence text) {
        if (error != null) {
            error.setText(text);
            error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches the frame from its parent, stops and destroys the WebView, and clears every
     * reference so the next update() starts from scratch; pointerOwned is reset so no gesture in
     * progress is still claimed.
     */
    void destroy() {
        if (frame == null) {
            return;
        }
        ((ViewGroup) frame.getParent()).removeView(frame);
        web.stopLoading();
        frame.removeAllViews();
        web.destroy();
        frame = null;
        web = null;
        error = null;
        pointerOwned = false;
    }
}
