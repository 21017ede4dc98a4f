/*
 * Bottom-tab menu screen that turns taps on four rows into navigation calls on the host
 * MainActivity. onCreateView looks up the row views and the version label. onActivityCreated then
 * wires the click listeners, gets the MenuViewModel and stores the UserSession passed under
 * "extra_user". onClick hands that stored user on to the activity. The action bar title and the
 * screen log are applied only while this tab is visible, either at creation and resume or later
 * through setUserVisibleHint. The host activity is cast to MainActivity without a check.
 */
package com.cyteria.home.companion.presentation.menu;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.BehaviorProvider;
import com.cyteria.home.companion.presentation.MainActivity;

/**
 * Screen for performing navigation to different app areas. Will appear as a bottom navigation tab.
 */
public class MenuFragment extends BaseFragment
        implements View.OnClickListener, BehaviorProvider {

    private View accountDetailsLayout;
    private View legalLayout;

    private TextView versionText;

    private MenuViewModel viewModel;

    private View myDevicesLayout;

    private View myHomeLayout;

    /**
     * Shows the installed package's version name cut at the first underscore, so "2.4.1_release"
     * becomes "2.4.1"; a name without an underscore is kept whole. If the package lookup fails,
     * the label is set to the empty string.
     */
    private void showVersionName() {
        String versionName = "";

        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionName = versionName.split("_")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setText(versionName);
    }

    /**
     * Sets the title to the bottom-bar "more" string and turns off the up arrow, so the host
     * activity must have a support action bar.
     */
    private void configureActionBar() {
        ((MainActivity) getActivity()).setActionBarTitleRes(R.string.bottom_bar_more);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Runs after onCreateView, so the row fields are already set here. The view model comes from a
     * factory supplied by the application object. The user, when present in the arguments, is
     * stored on it so that later clicks can pass it on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        legalLayout.setOnClickListener(this);
        accountDetailsLayout.setOnClickListener(this);
        myDevicesLayout.setOnClickListener(this);
        myHomeLayout.setOnClickListener(this);

        viewModel = ViewModelProviders.of(this,
                ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getMenuPresenter()).get(MenuViewModel.class);

        // The screen is logged here only if this tab is already the shown one; otherwise
        // setUserVisibleHint logs it once the tab becomes visible.
        if (getUserVisibleHint()) {
            viewModel.getTracker().logScreen(getActivity(), MenuFragment.class.getSimpleName());
        }

        if (getArgs() != null) {
            UserSession user = (UserSession) getArgs().getSerializable("extra_user");
            if (user != null) {
                viewModel.setUser(user);
            }
        }

        showVersionName();
    }

    @Override
    public void onClick(View view) {
        // getActivity() returns null once the fragment is detached, and in that case the tap is
        // ignored. The user passed on is null if no user came in the arguments.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            switch (view.getId()) {
                case R.id.layoutMyDevices:
                    activity.openMyDevices(viewModel.getUser());
                    break;
                case R.id.layoutAccountDetails:
                    activity.openAccountDetails(viewModel.getUser());
                    break;
                case R.id.layoutLegal:
                    activity.openLegal();
                    break;
                case R.id.layoutMyHome:
                    activity.openMyHome(viewModel.getUser());
                    break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_menu, container, false);

        legalLayout = layout.findViewById(R.id.layoutLegal);
        accountDetailsLayout = layout.findViewById(R.id.layoutAccountDetails);
        myDevicesLayout = layout.findViewById(R.id.layoutMyDevices);
        myHomeLayout = layout.findViewById(R.id.layoutMyHome);

        versionText = (TextView) layout.findViewById(R.id.versionNumber);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getUserVisibleHint()) {
            configureActionBar();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before the view exists. The getView() check skips that
        // case, and onActivityCreated and onResume do the logging and title setup instead.
        if (isVisibleToUser && getView() != null) {
            viewModel.getTracker().logScreen(getActivity(), MenuFragment.class.getSimpleName());
            configureActionBar();
        }
    }
}
