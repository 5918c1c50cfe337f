// Stand-in for the game loader's activity: hands onCreate, onNewIntent and onActivityResult to its listeners.
package com.absolutist.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class LoaderActivity extends Activity {
	public static LoaderActivity m_Activity;
	public final List<ActivityListener> listeners = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
		for (ActivityListener l : listeners) l.onActivityCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (ActivityListener l : listeners) l.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityListener l : listeners) l.onActivityResult(requestCode, resultCode, data);
	}
}
