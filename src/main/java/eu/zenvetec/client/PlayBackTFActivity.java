/*
 * Reads only the camera_name extra; the cameraid and credential extras sent with it go unused
 * here.
 */
package eu.zenvetec.client;

import android.os.Bundle;

/** Playback of the camera's memory card: it needs the camera itself, so it stops at its title. */
public class PlayBackTFActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("camera_name"));
	}
}
