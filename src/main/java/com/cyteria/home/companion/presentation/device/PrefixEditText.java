/*
 * A text field that draws a fixed prefix string in front of the user's text. onMeasure measures
 * the prefix, getCompoundPaddingLeft moves the text right by that width, and onDraw paints the
 * prefix into the space this frees. The order matters: the bounds must be measured before the
 * padding is read.
 */
package com.cyteria.home.companion.presentation.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class PrefixEditText extends TextInputEditText {
	private String prefix;

	private Rect prefixBounds = new Rect();

	public PrefixEditText(Context context) {
		super(context);
	}

	public PrefixEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getCompoundPaddingLeft() {
		// Adds the measured prefix width, so the typed text starts after the prefix.
		return super.getCompoundPaddingLeft() + prefixBounds.width();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (prefix != null) {
			// Drawn at the unwidened padding on the text baseline, which places it just left of
			// the shifted text.
			canvas.drawText(prefix, super.getCompoundPaddingLeft(), getBaseline(), getPaint());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (prefix != null && !prefix.isEmpty()) {
			// A "0" is appended before measuring, so the gap after the prefix is one digit wide.
			final String text = prefix + "0";
			getPaint().getTextBounds(text, 0, text.length(), prefixBounds);
		}
	}
}
