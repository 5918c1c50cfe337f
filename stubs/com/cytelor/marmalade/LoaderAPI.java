// Stand-in for the game loader's LoaderAPI: gives the loader activity.
package com.cytelor.marmalade;

import android.app.Activity;
import com.absolutist.viewer.LoaderActivity;

public class LoaderAPI {
	public static Activity getActivity() {
		return LoaderActivity.m_Activity;
	}
}
