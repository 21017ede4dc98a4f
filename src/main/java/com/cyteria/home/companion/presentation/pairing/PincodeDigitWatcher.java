/*
 * Moves focus across the pincode boxes. When a box reaches one character, focus goes to the view
 * named by its nextFocusDown id. A Delete key in an empty box sends focus to its nextFocusUp view.
 * The focus chain therefore comes from those ids on each EditText, looked up under rootView.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class PincodeDigitWatcher implements TextWatcher {

    private View rootView;
    private EditText digit;

    public PincodeDigitWatcher(View rootView, EditText digitView){
        this.rootView = rootView;
        this.digit = digitView;
        // Hides the selection highlight behind the single character.
        this.digit.setHighlightColor(Color.TRANSPARENT);
        this.digit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                EditText v = (EditText) view;
                // Delete in a non-empty box returns false, so the EditText deletes the character
                // normally; the key is consumed only when focus actually moves back.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(v.getText().toString().length() == 0){
                        EditText previous = rootView.findViewById(v.getNextFocusUpId());
                        if (previous != null){
                            previous.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (digit.getText().toString().length() == 1) {
            // If no next id is set, findViewById receives View.NO_ID and returns null, so focus
            // stays where it is.
            View next = rootView.findViewById(digit.getNextFocusDownId());
            if (next != null) {
                next.requestFocus();
            }
        }
    }
}
