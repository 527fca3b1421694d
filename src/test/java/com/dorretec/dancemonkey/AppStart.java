/*
 * Launches AudioplayerActivity under Robolectric, optionally opening the playlist file named by
 * the playlist system property. It then prints the grid's track count, its column count, each
 * track's label and any toast or dialog. It asserts nothing, so it serves to inspect what a given
 * playlist file produces.
 */
package com.dorretec.dancemonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app in Robolectric, its host here: AudioplayerActivity, with the playlist file that
 * -Dplaylist names, and prints what it shows. Not part of the plain test run:
 * mvn -B -q test -Dtest=AppStart -Dplaylist=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioplayerActivity.class);
		String playlist = System.getProperty("playlist");
		if (playlist != null)
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(playlist).getAbsoluteFile()));
		ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class, intent).setup();
		Services.runAll();
		AudioplayerActivity activity = controller.get();
		int count = activity.grid.getAdapter().getItemCount();
		System.out.println("AudioplayerActivity shows " + count + " tracks in "
				+ ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount() + " columns:");
		for (int i = 0; i < count; i++)
			System.out.println("  " + ((TextView) activity.grid.findViewHolderForAdapterPosition(i).itemView).getText());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// Only a dialog that is still showing is printed; a dismissed one can still be returned as
		// the latest.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		// Torn down in the same order as the tests' teardown: the activity first, then the
		// services.
		controller.destroy();
		Services.destroyAll();
	}
}
