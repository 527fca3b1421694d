package com.dorretec.dancemonkey;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@After
	public void tearDown() {
		Services.destroyAll();
	}

	@Test
	public void loads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "p.m3u");
		try (FileWriter w = new FileWriter(file)) { w.write("#EXTM3U\n#EXTINF:-1,One\n/tmp/one.mp3\n"); }
		context.startService(AudioplayerPlaylistManager.createLoadIntent(context, file.getPath()));
		Services.runAll();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus((android.content.ContextWrapper) context));
		assertEquals("One", AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0).title);
	}
}
