// Stand-in for the YouTube Android Player API, which no registry here serves: initialization
// reports that the YouTube service is missing.
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts YouTube players: a plain Activity here. */
public class YouTubeBaseActivity extends Activity {
}
