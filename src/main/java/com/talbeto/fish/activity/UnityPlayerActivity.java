/*
 * Activity that creates a UnityPlayer bound to itself as soon as it is created.
 */
package com.talbeto.fish.activity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * 承载Unity游戏视图的Activity
 */
public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so a subclass can use mUnityPlayer once its own call to
        // super.onCreate returns.
        mUnityPlayer = new UnityPlayer(this);
    }
}
