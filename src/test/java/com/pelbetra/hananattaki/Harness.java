/*
 * Lets Robolectric tests run the app's services and watch its local broadcasts. Services are
 * created on first use and kept, so every intent for a class reaches one instance. Intents the app
 * starts wait in Robolectric's queue until runStarted feeds them in. until and await alternate
 * that feeding with idling the main looper, which is where local broadcasts arrive, and close ends
 * the whole run.
 */
package com.pelbetra.hananattaki;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts as Android would (one instance a class, each intent
 * through onStartCommand) and records the local broadcasts of the given actions.
 */
final class Harness {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every intent passed to start, in order, including those pulled from the queue.
	 */
	final List<Intent> started = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Copy-on-write, so await can remove a match while looping over the list.
	 */
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	/**
	 * Grows by one per start, so each onStartCommand gets a new id starting at 1.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	Harness(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast that carries the default category must find it in the filter to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// Reuses an existing controller, so repeated calls return the same instance.
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	void start(Intent intent) {
		started.add(intent);
		try {
			// The intent must name its component explicitly; that class picks the service.
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(cls);
			services.get(cls).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what was started and the main looper until a broadcast of action comes, and takes it. */
	Intent await(final String action) {
		final Intent[] found = new Intent[1];
		until(() -> {
			for (Intent broadcast : broadcasts) {
				if (action.equals(broadcast.getAction())) {
					broadcasts.remove(broadcast);
					found[0] = broadcast;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs what was started and the main looper until the condition holds. */
	void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Runs started work before each check, so a condition already met after one pass returns
		// at once; it polls every 10 ms and gives up after 10 seconds.
		for (runStarted(); !condition.getAsBoolean(); runStarted()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void runStarted() {
		// Services started by a service are queued too, so this loops until the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			start(intent);
		}
		// Delivers work posted to the main thread, such as local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void close() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
	}
}
