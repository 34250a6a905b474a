package com.jalsafen.zyt;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/**
 * The screens open in this run, so that they can all be closed at once.
 */
public class SessionManager {

	private static SessionManager instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/** Leaving the app closes every screen. */
	public void exitApp() {
		finishAll();
	}

	/** A new version is being installed: close every screen. */
	public void clearSession() {
		finishAll();
	}
}
