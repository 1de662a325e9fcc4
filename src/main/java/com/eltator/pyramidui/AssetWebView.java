/*
 * Loads files bundled in the app's assets folder into a web view by relative path.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.webkit.WebView;

public class AssetWebView extends WebView
{
    public AssetWebView(Context context) {
        super(context);
    }

    public void loadAsset(final String path) {
        loadUrl("file:///android_asset/" + path);
    }
}
