/*
 * Lets tests deliver started service intents by hand under Robolectric. runAll and start take
 * intents from the application's started-service queue, send each to one live ServiceController
 * per service class, and can wait for an IntentService to finish. await and idle run the main
 * looper, so work posted from worker threads is seen. The running map and startId are static and
 * shared by all tests, so destroyAll must run after each test to clear the instances.
 */
package com.dorretec.dancemonkey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the services the app starts: each started intent goes to the running
 * instance of its service, created on its first start, and all are destroyed after a test.
 */
final class Services {
	/**
	 * One controller per service class, so repeated starts reach the same instance.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Start ids grow across all starts and tests and are never reset, so each startCommand gets a
	 * new, larger id.
	 */
	private static int startId;

	private Services() {
	}

	/**
	 * Delivers every intent started so far, and those that their work starts, until none is left;
	 * an IntentService's work is waited for.
	 */
	static void runAll() {
		Intent intent;
		// Idling first runs posted work that may itself start services, so none is missed before
		// the queue is read.
		idle();
		while ((intent = nextStarted()) != null) {
			start(intent, true);
			idle();
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T start(Intent intent, boolean waitForWork) {
		Class<T> serviceClass;
		try {
			// The intent must name its component explicitly; the class is loaded by that name.
			serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
		if (controller == null) {
			// The first intent for a class also creates the service, so onCreate runs once per
			// class until destroyAll.
			controller = Robolectric.buildService(serviceClass, intent).create();
			running.put(serviceClass, controller);
		}
		final int id = ++startId;
		final T service = controller.withIntent(intent).startCommand(0, id).get();
		if (waitForWork && service instanceof IntentService)
			await(() -> shadowOf(service).getStopSelfId() >= id);
		return service;
	}

	/**
	 * Starts AudioCacheService as the app does and binds to it.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheService startAudioCache() {
		RuntimeEnvironment.getApplication().startService(new Intent("com.dorretec.dancemonkey.AudioCache.action.START",
				null, RuntimeEnvironment.getApplication(), AudioCacheService.class));
		runAll();
		// The binder from onBind is cast to LocalBinder to reach the service instance directly.
		return ((LocalBinder<AudioCacheService>) get(AudioCacheService.class).onBind(new Intent())).getService();
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T get(Class<T> serviceClass) {
		return (T) running.get(serviceClass).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for ten seconds at most.
	 */
	static void await(BooleanSupplier condition) {
		// Polls every 5 ms and idles the main looper each round, so callbacks posted by worker
		// threads run before each check.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void destroyAll() {
		for (ServiceController<? extends Service> controller : running.values())
			controller.destroy();
		running.clear();
		// Idling runs work posted during destruction before the next test begins.
		idle();
	}
}
