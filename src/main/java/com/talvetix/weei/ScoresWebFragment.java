/*
 * Shows one page, whose URL comes from the "url" argument set by newInstance, in a web view with a
 * progress indicator. Video, audio and non-http links are routed as on the scores tab screen, but
 * ordinary http links load inside this web view.
 */
package com.talvetix.weei;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetix.activity.VideoPlayerActivity;

import java.util.Locale;

public class ScoresWebFragment extends Fragment {
    private View _progress;

    /**
     * The URL goes into the arguments bundle, so it is kept when the framework re-creates the
     * fragment, and onCreateView reads it from there.
     */
    public static ScoresWebFragment newInstance(String url) {
        ScoresWebFragment instance = new ScoresWebFragment();
        Bundle args = new Bundle(1);
        args.putString("url", url);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment from saved
     * state.
     */
    public ScoresWebFragment()
    {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_scores_web, container, false);

        _progress = fragView.findViewById(R.id.scoresWebProgress);
        WebView webView = (WebView)fragView.findViewById(R.id.scoresWebView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress view is shown while a page loads and hidden when it finishes, for
                // every page this web view navigates to.
                _progress.setVisibility(View.INVISIBLE);
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                _progress.setVisibility(View.VISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.toLowerCase(Locale.US).startsWith("http")) {
                    final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                    if(mimeType != null) {
                        if(mimeType.startsWith("video/")) {
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } else if(mimeType.startsWith("audio/")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
                            if(intent.resolveActivity(getActivity().getPackageManager()) != null)
                                startActivity(intent);
                            return true;
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if(intent.resolveActivity(getActivity().getPackageManager()) != null)
                        startActivity(intent);
                }
                return true;
            }
        });
        // Requires arguments carrying "url", as set by newInstance; a fragment built with the bare
        // constructor has no arguments here.
        webView.loadUrl(getArguments().getString("url"));

        return fragView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String type) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Intent.normalizeMimeType(type);
        }

        if(type == null) {
            return null;
        }

        type = type.trim().toLowerCase(Locale.US);

        final int semicolonIndex = type.indexOf(';');

        if(semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }

        return type;
    }
}
