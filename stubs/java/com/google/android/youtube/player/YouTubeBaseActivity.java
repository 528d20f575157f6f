// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the base activity for
// screens that host a YouTube player view. No player is used, so it is a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
