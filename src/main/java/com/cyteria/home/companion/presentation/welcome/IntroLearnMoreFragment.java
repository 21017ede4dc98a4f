/*
 * Shows the learn-more intro page with two tappable views: one goes back to the previous screen
 * and the other opens an external page. The views are found in onCreateView and get this fragment
 * as their click listener in onActivityCreated, which runs afterwards.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.presentation.BaseFragment;

public class IntroLearnMoreFragment extends BaseFragment implements View.OnClickListener {

    private View backButton;
    private View webImage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(this);
        webImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                // Hands the tap to the activity's back handling, so the host's back stack decides
                // where the user lands.
                getActivity().onBackPressed();
                break;
            case R.id.webImg:
                // The address comes from the learn_more_link string resource, and ACTION_VIEW lets
                // the system pick an app that can show it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.learn_more_link)));
                startActivity(browserIntent);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_learn_more, container, false);
        backButton = view.findViewById(R.id.backBtn);
        webImage = view.findViewById(R.id.webImg);
        return view;
    }
}
