package com.pelvador.craze.createevent;

import android.content.Intent;
import android.os.Bundle;

import com.pelvador.craze.utilities.CustomLeanplumActivity;

/**
 * Picks a picture for the event header through the system's content picker. It returns RESULT_OK
 * with the picture's Uri as the result's data, or the picker's RESULT_CANCELED.
 */
public class PickImageFragmentActivity extends CustomLeanplumActivity {

	private static final int PICK_IMAGE_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity is still waiting for the picker's result.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PICK_IMAGE_CODE) {
			// The picker's own result is handed on: its data holds the picked picture's Uri.
			setResult(resultCode, data);
			finish();
		}
	}
}
