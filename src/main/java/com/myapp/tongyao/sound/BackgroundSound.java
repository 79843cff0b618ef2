/*
 * Plays a looping raw audio resource as background music through an AsyncTask: the constructor
 * creates the player, doInBackground starts it, and cancelling the task or calling stopPlay stops
 * it.
 */
package com.myapp.tongyao.sound;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.syrafen.yueyu.R;

/**
 * 播放背景音乐的类
 */
public class BackgroundSound extends AsyncTask<Void, Void, Void> {
    private MediaPlayer player;
    public Activity act;

    public BackgroundSound(Activity act) {
        this.act = act;
        // MediaPlayer.create returns an already prepared player, so doInBackground can start it
        // without a separate prepare call.
        this.player = MediaPlayer.create(act, R.raw.bg_button_click_3);
    }

    @Override
    protected Void doInBackground(Void... params) {
        player.setLooping(true); // Set looping
        player.setVolume(30, 30);
        player.start();
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        player.stop();
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        player.stop();
    }

    public void stopPlay() {
        if (player != null) player.stop();
    }
}
