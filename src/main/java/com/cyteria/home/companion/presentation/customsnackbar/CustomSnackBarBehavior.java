package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Moves the view below the snackbar and shrinks it by the snackbar's visible height.
 */
public class CustomSnackBarBehavior extends androidx.coordinatorlayout.widget.CoordinatorLayout.Behavior {

    private int viewHeight;

    public CustomSnackBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Translation equals the snackbar's visible bottom edge; with height 100 and translationY 40
     * the view moves down 140 and its height becomes viewHeight minus 140.
     */
    private void updateLayout(View view, View dependency) {
        view.setTranslationY(dependency.getHeight() + dependency.getTranslationY());
        view.getLayoutParams().height =
                Math.round(viewHeight - (dependency.getHeight() + dependency.getTranslationY()));
        view.requestLayout();
    }

    /**
     * Only snackbar layouts are dependencies; the view's own height is measured once, after its
     * first layout pass, and cached as viewHeight.
     */
    public boolean attachToSnackbar(@NonNull CoordinatorLayout parent, @NonNull final ViewGroup view, @NonNull final View dependency) {
        if (dependency instanceof CustomSnackbar.SnackbarLayout) {
            if (viewHeight == 0) {
                ViewTreeObserver observer = view.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the measurement and layout update run only on the
                        // first layout pass.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewHeight = view.getHeight();
                        // A zero height leaves viewHeight at 0, so the next layoutDependsOn
                        // call registers the listener again.
                        if (viewHeight > 0) {
                            updateLayout(view, dependency);
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    public boolean adjustForDependentView(@NonNull CoordinatorLayout parent, @NonNull ViewGroup view, @NonNull View dependency) {
        updateLayout(view, dependency);
        return true;
    }

    /**
     * Recomputes from the removed view's last height and translation rather than restoring the
     * original layout.
     */
    public void resetForDependentView(@NonNull CoordinatorLayout parent, @NonNull ViewGroup view, @NonNull View dependency) {
        updateLayout(view, dependency);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return this.attachToSnackbar(parent, (ViewGroup) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return this.adjustForDependentView(parent, (ViewGroup) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        resetForDependentView(parent, (ViewGroup) child, dependency);
    }
}
