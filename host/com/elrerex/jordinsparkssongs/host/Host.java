/*
 * Creates AudioService and AudioCacheService once and registers each one's binder, so that the
 * screens' bindService calls get these instances. It then acts as the system for started services.
 * Start builds it before any screen, and calls runStartedServices after each screen's setup to
 * empty Robolectric's queue of started intents. Ordinary services are kept per class in running,
 * so each is created once. Each IntentService intent gets a new instance that handles it at once.
 */
package com.elrerex.jordinsparkssongs.host;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.elrerex.jordinsparkssongs.AudioCacheService;
import com.elrerex.jordinsparkssongs.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the system does for the app under Robolectric: binds the screens to the one AudioService
 * and AudioCacheService, delivers the intents that the app starts services with, and lets
 * Robolectric's MediaPlayer, the stand-in for the audio device, play every track (three minutes).
 */
public final class Host {
	public final Application app;
	public final AudioService audioService;
	public final AudioCacheService cacheService;
	private final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;

	public Host(Application app) {
		this.app = app;
		// MediaInfo(180000, 0) gives every data source a duration of 180000 ms and a preparation
		// delay of 0. It is set before the services are built, so any player they create already
		// uses it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		audioService = bind(AudioService.class, "com.example.jordinsparkssongs.audio.action.START");
		cacheService = bind(AudioCacheService.class, "com.elrerex.jordinsparkssongs.AudioCache.action.START");
	}

	/**
	 * Each service is created with the same intent that is then registered for binding. Keeping it
	 * in running sends later startService intents for its class to this instance.
	 */
	private <T extends Service> T bind(Class<T> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		T service = Robolectric.buildService(type, intent).create().get();
		running.put(type, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/** Hands each started intent to its service, as the system would, until none is left. */
	public void runStartedServices() throws Exception {
		ShadowLooper.idleMainLooper();
		// Handling one intent may start another, and this loop picks it up. Each intent must name
		// a component whose class is on the classpath.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			} else if (running.containsKey(type)) {
				// ++startId gives each delivered intent a new id, counting from 1 across all
				// services.
				running.get(type).onStartCommand(intent, 0, ++startId);
			} else {
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				running.put(type, service);
				service.onStartCommand(intent, 0, ++startId);
			}
			// Idling after each intent runs what the service posted to the main thread before the
			// next intent is read.
			ShadowLooper.idleMainLooper();
		}
	}
}
