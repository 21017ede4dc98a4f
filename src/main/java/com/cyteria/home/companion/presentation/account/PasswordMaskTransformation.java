/*
 * Masks password input. getTransformation wraps the entered text in a CharSequence that keeps its
 * length but returns '*' at every position, so the field draws one star per character.
 */
package com.cyteria.home.companion.presentation.account;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordMaskTransformation extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        // A new wrapper is made on each call; it holds the given sequence itself, so length()
        // follows later edits to it.
        return new MaskedSequence(charSequence);
    }

    // Shows every character as '*' while keeping the original length.
    private class MaskedSequence implements CharSequence {
        private CharSequence text;

        MaskedSequence(CharSequence text) {
            this.text = text;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }
    }
}
