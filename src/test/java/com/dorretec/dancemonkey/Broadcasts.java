/*
 * Test helper that registers itself with LocalBroadcastManager for the given actions and keeps
 * every matching intent in arrival order. Tests can then ask for the latest one by full or short
 * action name.
 */
package com.dorretec.dancemonkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	static Broadcasts listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent carrying the default category would fail a filter that lacks it; intents with
		// no category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Broadcasts broadcasts = new Broadcasts();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
		return broadcasts;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	/**
	 * The last broadcast of this action, or of an action that ends with this name; null when there
	 * was none.
	 */
	Intent last(String name) {
		// Searches from the newest entry back, so repeated broadcasts yield the latest.
		for (int i = received.size() - 1; i >= 0; i--) {
			String action = received.get(i).getAction();
			if (action.equals(name) || action.endsWith("." + name))
				return received.get(i);
		}
		return null;
	}
}
