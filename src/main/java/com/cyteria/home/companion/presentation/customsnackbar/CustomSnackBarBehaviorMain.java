/*
 * Sizes a placeholder view inside the child to match a snackbar in the same CoordinatorLayout, and
 * sets that snackbar's visibility. layoutDependsOn picks out snackbar layouts and reads the
 * snackbar type from the dependency's tag, with a missing tag counting as 0. It then sets
 * visibility from visibilityForType and sizes the placeholder. onDependentViewChanged resizes the
 * placeholder as the snackbar's height changes. onDependentViewRemoved collapses it to zero and
 * makes the snackbar visible again. Subclasses vary the behavior per type through
 * visibilityForType and computeHeight.
 */
package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cyteria.home.companion.R;

/**
 * Adjusts layout height.
 */
public class CustomSnackBarBehaviorMain extends CoordinatorLayout.Behavior {

    /**
     * The placeholder is looked up once by R.id.placeHolder and then kept. If the lookup finds
     * nothing, the field stays null and the search repeats on the next call.
     */
    private View placeHolder;

    public CustomSnackBarBehaviorMain() {
    }

    public CustomSnackBarBehaviorMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    //Caches the placeholder view
    private View findPlaceHolder(ViewGroup view) {
        if (placeHolder == null) {
            placeHolder = view.findViewById(R.id.placeHolder);
        }
        return placeHolder;
    }

    /**
     * The height goes through computeHeight here as well, so attachPlaceHolder's value is mapped
     * twice. With the identity mapping, or one that returns either 0 or the height unchanged, the
     * second pass changes nothing.
     */
    private void applyHeight(ViewGroup view, int height, @CustomSnackbar.CustomSnackbarType int type) {
        View placeHolder = findPlaceHolder(view);
        if (placeHolder != null) {
            placeHolder.getLayoutParams().height = computeHeight(height, type);
            placeHolder.requestLayout();
        }
    }

    /**
     * The value is passed to setVisibility; 0 equals View.VISIBLE, so the base class keeps every
     * snackbar shown.
     */
    protected int visibilityForType(@CustomSnackbar.CustomSnackbarType int type) {
        return 0;
    }

    /**
     * The base returns the snackbar height as is, so the placeholder matches it: 120 px in gives
     * 120 px out.
     */
    protected int computeHeight(int height, @CustomSnackbar.CustomSnackbarType int type) {
        return height;
    }

    public boolean attachPlaceHolder(@NonNull CoordinatorLayout parent, @NonNull final ViewGroup view, @NonNull final View dependency) {
        if (dependency instanceof CustomSnackbar.SnackbarLayout) {
            // The tag must be an Integer or null; any other tag object makes this cast throw
            // ClassCastException.
            Integer type = (Integer) dependency.getTag();
            if (type == null) {
                type = 0;
            }
            // Visibility is applied on every dependency check, before the placeholder is sized.
            dependency.setVisibility(visibilityForType(type));
            applyHeight(view, computeHeight(dependency.getHeight(), type), type);
            return true;
        }
        return false;
    }

    public boolean adjustPlaceHolder(@NonNull CoordinatorLayout parent, @NonNull ViewGroup view, @NonNull View dependency) {
        Integer type = (Integer) dependency.getTag();
        if (type == null) {
            type = 0;
        }
        // The raw height is passed here. applyHeight still runs computeHeight, so a subclass can
        // zero the height for a given type.
        applyHeight(view, dependency.getHeight(), type);
        return true;
    }

    public void resetPlaceHolder(@NonNull CoordinatorLayout parent, @NonNull ViewGroup child, @NonNull View dependency) {
        Integer type = (Integer) dependency.getTag();

        if (type == null) {
            type = 0;
        }

        // A height of 0 goes through computeHeight, which in the base returns 0 and collapses the
        // placeholder.
        applyHeight(child, 0, type);

        if (dependency instanceof CustomSnackbar.SnackbarLayout) {
            // The snackbar is made visible regardless of its type, undoing a GONE set by
            // visibilityForType.
            dependency.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // A true result registers the snackbar as a dependency. The first sizing also happens
        // inside this check.
        return this.attachPlaceHolder(parent, (ViewGroup) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return this.adjustPlaceHolder(parent, (ViewGroup) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        resetPlaceHolder(parent, (ViewGroup) child, dependency);
    }
}
