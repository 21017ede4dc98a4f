/*
 * Displays the same bundled EULA page as EulaFragment, read-only, with a transparent WebView
 * background and no view model or accept action.
 */
package com.cyteria.home.companion.presentation.legal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.presentation.BaseFragment;

public class LegalFragment extends BaseFragment {
    private WebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_legal, container, false);
        // The id matches the one in fragment_eula, but the lookup runs only inside the
        // fragment_legal view inflated above.
        webView = (WebView)v.findViewById(R.id.eulaWebView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file:///android_asset/eula.html");
        return v;
    }
}
