// Stand-in for the YouTube Android Player API, which no registry here serves: initialization
// reports that the YouTube service is missing.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    INTERNAL_ERROR
}
