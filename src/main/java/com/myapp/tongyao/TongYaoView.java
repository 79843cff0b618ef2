/*
 * Plays one video from the file path passed in the "path" extra, with the platform's play controls
 * attached, starting as soon as the activity is created; the list opens it for a video already on
 * storage.
 */
package com.myapp.tongyao;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syrafen.yueyu.R;

/**
 * 播放存储上的视频，路径在 extra "path" 里。
 */
public class TongYaoView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tongyao_view);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("path"));
		videoView.start();
	}
}
