/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android
 * Player API), not the real library: the stand-in player always initializes, so this is only a type.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
