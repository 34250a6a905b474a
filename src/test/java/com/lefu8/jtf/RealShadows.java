package com.lefu8.jtf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.AbsSpinner;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows fake TabHost and TabActivity (tabs never start their activities) and
 * call a spinner's listener on every setSelection (the framework only on a change). These empty
 * shadows take their place, so the framework's real code runs: the main screen's tabs embed their
 * activities as on a device. The embedded activities are made by Robolectric,
 * as the framework's ActivityThread can't make them here.
 */
public final class RealShadows {

	@Implements(AbsSpinner.class)
	public static class RealAbsSpinner extends ShadowAdapterView {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class RoboLocalActivityManager {
		private final java.util.Map<String, Activity> activities = new java.util.HashMap<String, Activity>();
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Activity activity = activities.get(id);
			if (activity == null) {
				try {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				activities.put(id, activity);
			}
			currentId = id;
			return activity.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return activities.get(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return activities.get(id);
		}
	}
}
