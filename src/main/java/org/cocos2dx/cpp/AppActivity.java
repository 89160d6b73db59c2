// Stand-in for the game's activity, which the engine provides in the full app: a plain Activity
// that the notification's content intent opens.
package org.cocos2dx.cpp;

import android.app.Activity;

/**
 * Declares no members, so anything started with it behaves as a plain Activity.
 */
public class AppActivity extends Activity {
}
