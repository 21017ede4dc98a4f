/*
 * Inserts a blank view at the top of the child's LinearLayout content, sized to the snackbar's
 * height, so the content is pushed down by that amount. The content is the child itself when it is
 * a LinearLayout, or the first child of a ScrollView when that child is a LinearLayout; any other
 * shape is left alone. The placeholder is found by the tag "PLACEHOLDER". It is created the first
 * time, resized as the snackbar changes, and removed when the snackbar goes away.
 */
package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Adjusts main content in any scrollview to be able to scroll all its content
 * past the snackbar if needed.
 */
public class CustomSnackBarBehaviorScroll extends CoordinatorLayout.Behavior {

    public CustomSnackBarBehaviorScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null for a ScrollView whose first child is not a LinearLayout, including an empty
     * one, where getChildAt(0) is null and instanceof is false. It also returns null for any other
     * ViewGroup type.
     */
    private LinearLayout getContentLayout(ViewGroup view) {
        LinearLayout contentLayout;

        if (view instanceof ScrollView) {

            if (!(view.getChildAt(0) instanceof LinearLayout)) {
                return null;
            }

            contentLayout = (LinearLayout) view.getChildAt(0);
        } else if (view instanceof LinearLayout) {
            contentLayout = (LinearLayout) view;
        } else {
            return null;
        }
        return contentLayout;
    }

    /**
     * With a 96 px snackbar, the first call adds a 96 px view at index 0, above all content. Later
     * calls only change that view's height.
     */
    private void updatePlaceholder(ViewGroup view, View dependency) {

        LinearLayout contentLayout = getContentLayout(view);

        if (contentLayout != null) {

            // findViewWithTag searches the whole subtree and matches by equals. A view tagged
            // "PLACEHOLDER" anywhere inside is therefore reused instead of a new one being added.
            View placeholder = contentLayout.findViewWithTag("PLACEHOLDER");

            if (placeholder == null) {
                placeholder = new View(view.getContext());
                placeholder.setTag("PLACEHOLDER");
                contentLayout.addView(placeholder, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dependency.getHeight()));
                // requestLayout is called after insertion so the content is measured again with
                // the new top spacing.
                contentLayout.requestLayout();
            } else {
                placeholder.getLayoutParams().height = dependency.getHeight();
                placeholder.requestLayout();
            }
        }
    }

    public boolean attachPlaceholder(@NonNull CoordinatorLayout parent, @NonNull final ViewGroup view, @NonNull final View dependency) {
        if (dependency instanceof CustomSnackbar.SnackbarLayout) {

            // The snackbar is forced visible on each dependency check.
            dependency.setVisibility(View.VISIBLE);
            updatePlaceholder(view, dependency);

            return true;
        }
        return false;
    }

    public boolean adjustPlaceholder(@NonNull CoordinatorLayout parent, @NonNull ViewGroup view, @NonNull View dependency) {
        updatePlaceholder(view, dependency);
        return true;
    }

    /**
     * Only the first tagged view found is removed. An unsupported child or a missing placeholder
     * does nothing.
     */
    public void removePlaceholder(@NonNull CoordinatorLayout parent, @NonNull ViewGroup child, @NonNull View dependency) {

        LinearLayout contentLayout = getContentLayout(child);

        if (contentLayout != null) {

            View placeholder = contentLayout.findViewWithTag("PLACEHOLDER");

            if (placeholder != null) {
                contentLayout.removeView(placeholder);
            }
        }
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // CoordinatorLayout may call this repeatedly. Each call syncs the placeholder again, and
        // the tag lookup keeps it to a single inserted view.
        return this.attachPlaceholder(parent, (ViewGroup) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return this.adjustPlaceholder(parent, (ViewGroup) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        removePlaceholder(parent, (ViewGroup) child, dependency);
    }
}
