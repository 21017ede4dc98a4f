/*
 * Finishes at once and only signals, through its result code, that the profile picture should be
 * deleted.
 */
package com.cyteria.home.companion.presentation.device;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ProfilePictureDeletionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String action = intent.getAction();
		// Only this action yields result 111; any other action finishes with the default result,
		// which DeviceNameFragment ignores.
		if (action != null && "companion.intent.DELETE_PROFILE_PICTURE".equals(action)) {
			// result code handled by DeviceNameFragment to remove the picture
			setResult(111);
		}
		finish();
	}
}
