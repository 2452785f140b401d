/*
 * Robolectric WebView shadow that MainActivityTest installs through @Config. postUrl only adds the
 * URL to a static list and loads nothing, so the list must be cleared before each test.
 */
package com.albera.Gradadiez;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView shadow, also recording the URLs posted with postUrl. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    static final List<String> postedUrls = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrls.add(url);
    }
}
