package app.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Dummy &amp; empty activity. It finishes right after being created.
 *
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Finishing right after super.onCreate means the activity never shows any content.
		finish();
	}

}
