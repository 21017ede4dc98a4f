/*
 * Base for the app's screens. It adds an options-menu flag that can be set before the fragment is
 * attached, arguments handed in by BaseActivity through setArgs, and a default fade on exit. Every
 * animation returned from onCreateAnimation blocks touches on the activity window while it runs.
 * When it ends, it reports to a BaseActivity host through onFragmentTransitionEnd. onPause hides
 * the soft keyboard before the fragment leaves the foreground.
 */
package com.cyteria.home.companion.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Filled by BaseActivity before the transaction is committed, and read back by subclasses
     * through getArgs.
     */
    private Bundle _args;
    /**
     * Reset to false whenever an animation ends, and returned as is by onBackPressed.
     */
    private boolean _handleBack;
    /**
     * Defaults to true. The framework only learns the value in onActivityCreated, or directly when
     * it changes while attached.
     */
    private boolean _hasOptionsMenu = true;

    public void setArgs(Bundle args) {
        _args = args;
    }

    public Bundle getArgs() {
        return _args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the value that setHasOptionsMenu may have stored while detached, then rebuilds
        // the menu if one is wanted.
        super.setHasOptionsMenu(_hasOptionsMenu);
        if (_hasOptionsMenu) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Only a change is acted on. While getActivity is null the value is kept and applied later in
     * onActivityCreated.
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        if (_hasOptionsMenu != hasMenu) {
            if (getActivity() != null) {
                super.setHasOptionsMenu(hasMenu);
            }
            _hasOptionsMenu = hasMenu;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting even a null listener makes the root view clickable. Taps on empty areas are then
        // consumed here instead of reaching a fragment added underneath.
        view.setOnClickListener(null);

    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // A resource animation is loaded only when the framework supplied none. With no resource,
        // an exit fades out over 250 ms, and an enter keeps whatever the framework returned,
        // possibly null.
        if (nextAnim > 0) {
            if (anim == null)
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        } else if (!enter) {
            anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(250);
        }
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                // Captured when the animation starts so the touch block is cleared on the same
                // window, even if the fragment has detached by the end.
                public FragmentActivity activity;

                @Override
                public void onAnimationStart(Animation animation) {
                    activity = getActivity();
                    if (activity != null) {
                        // FLAG_NOT_TOUCHABLE blocks all input on the window until onAnimationEnd
                        // clears it.
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _handleBack = false;
                    if (activity != null) {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    onFragmentAnimationEnd();
                }
            });
        }
        return anim;
    }

    /**
     * Only a BaseActivity host is notified; a detached fragment or any other host is skipped.
     */
    protected void onFragmentAnimationEnd() {
        if (getActivity() != null
                && BaseActivity.class.isAssignableFrom(getActivity().getClass())) {
            ((BaseActivity) getActivity()).onFragmentTransitionEnd(this);
        }
    }

    public boolean onBackPressed() {
        return _handleBack;
    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public void onBackToFront() {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        // getActivity must be non-null here. With no fragment view, the decor view's window token
        // is used so the keyboard is still hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getView();
        if (view == null)
            view = getActivity().getWindow().getDecorView();
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

}
