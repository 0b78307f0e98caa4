// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): it loads the game's
// native library when created, as the engine does, and draws nothing.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("cocos2dcpp");
	}
}
