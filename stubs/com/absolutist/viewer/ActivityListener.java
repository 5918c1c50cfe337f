// Stand-in for the game loader's ActivityListener: the activity events it hands on, each doing nothing here.
package com.absolutist.viewer;

import android.content.Intent;
import android.os.Bundle;

public class ActivityListener {
	public void onActivityCreate(Bundle savedInstanceState) {
	}

	protected void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
