// Stand-in for UniWebView's AndroidPlugin: the activity that MainActivity extends, on top of the
// Unity engine's activity, with nothing of its own here.
package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {
}
