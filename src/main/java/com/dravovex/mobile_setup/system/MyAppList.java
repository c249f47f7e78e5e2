package com.dravovex.mobile_setup.system;

import android.app.Activity;
import android.app.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's screens and services, so that exit can close them all.
 */
public class MyAppList {
	private static MyAppList instance = new MyAppList();
	private List<Activity> activityList = new ArrayList<Activity>();
	private List<Service> serviceList = new ArrayList<Service>();
	private List<Activity> resumeList = new ArrayList<Activity>();

	public static MyAppList getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public synchronized void addService(Service service) {
		serviceList.add(service);
	}

	/** Records the screen that came to the front. */
	public synchronized void addResumeActivity(Activity activity) {
		if (!resumeList.contains(activity)) {
			resumeList.add(activity);
		}
	}

	/** The given screen is in front again: every other recorded screen is finished. */
	public synchronized void resumeActivity(Activity activity) {
		for (Activity a : resumeList) {
			if (a != activity) {
				a.finish();
			}
		}
		resumeList.clear();
		resumeList.add(activity);
	}

	/** Finishes every kept screen and stops every kept service. */
	public synchronized void exit() {
		List<Activity> activities = new ArrayList<Activity>(activityList);
		List<Service> services = new ArrayList<Service>(serviceList);
		activityList.clear();
		serviceList.clear();
		resumeList.clear();
		for (Activity a : activities) {
			a.finish();
		}
		for (Service s : services) {
			s.stopSelf();
		}
	}
}
