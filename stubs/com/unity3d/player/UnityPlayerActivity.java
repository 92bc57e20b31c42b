/*
 * Stand-in for the game engine's player activity, which the manifest names as launcher: the
 * activity that a notification's launch intent opens. The engine itself is not part of this project.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * This is empty, unlike Unity's activity, which hosts the player.
 */
public class UnityPlayerActivity extends Activity {
}
