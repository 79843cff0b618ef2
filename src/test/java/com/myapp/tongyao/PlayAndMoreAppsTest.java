/*
 * Checks the screens reached from the list: tapping a row whose video is on storage opens
 * TongYaoView on that file instead of asking to download, the more-apps button opens MoreAppView
 * on the catalog host's moreapp.html page, and the background sound loops until it is stopped.
 * Robolectric's shadows report the video path and the URL the web view loaded, and record each
 * media player created.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.myapp.tongyao.sound.BackgroundSound;
import com.syrafen.yueyu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class PlayAndMoreAppsTest {

	@Test
	public void tapOnAVideoOnStoragePlaysItAndMoreAppsOpensItsPage() throws Exception {
		CatalogServer server = Host.startCatalog();
		TongYaoList list = null;
		try {
			list = Host.launch();
			GridView grid = (GridView) list.findViewById(R.id.GridView01);
			Host.waitFor(() -> grid.getChildCount() > 0);
			String name = ((TextView) grid.getChildAt(0).findViewById(R.id.icon_text)).getText().toString();
			// An empty file is enough, because the list checks only that it exists.
			File file = Host.putVideoOnStorage(name);

			// With the file present the tap starts the player at once, with no dialog.
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			Intent play = shadowOf(list).getNextStartedActivity();
			assertEquals(TongYaoView.class.getName(), play.getComponent().getClassName());
			TongYaoView view = Robolectric.buildActivity(TongYaoView.class, play).setup().get();
			// The path must equal Utils.getVedioFile's file, so the player and the download share
			// one storage location.
			assertEquals(file.getAbsolutePath(),
					shadowOf((VideoView) view.findViewById(R.id.video_view)).getVideoPath());

			list.findViewById(R.id.moreAppButton).performClick();
			Intent more = shadowOf(list).getNextStartedActivity();
			assertEquals(MoreAppView.class.getName(), more.getComponent().getClassName());
			MoreAppView page = Robolectric.buildActivity(MoreAppView.class, more).setup().get();
			// Only the manifest prefix's scheme and authority remain, followed by /moreapp.html.
			assertEquals("http://127.0.0.1:18765/moreapp.html",
					shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
		} finally {
			Host.stop(server, list);
		}
	}

	@Test
	public void backgroundSoundLoopsUntilStopped() throws Exception {
		// A bare Activity serves as the context, since the sound needs no screen of its own.
		Activity activity = Robolectric.setupActivity(Activity.class);
		// the host's part: the media info of the raw resource that MediaPlayer.create opens
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
				+ R.raw.bg_button_click_3), new ShadowMediaPlayer.MediaInfo());
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every player created, so the one BackgroundSound makes is players.get(0).
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		BackgroundSound sound = new BackgroundSound(activity);
		sound.execute();
		// Polled rather than checked at once, since playing may begin only after execute returns.
		Host.waitFor(() -> players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());
		sound.stopPlay();
		assertFalse(players.get(0).isPlaying());
	}
}
