/*
 * Part of the host stand-in: Robolectric's own TabHost, TabSpec and TabActivity shadows keep tabs in a list and
 * start no tab activity. These shadows (named in robolectric.properties) take their place: Android's real
 * TabHost and TabActivity code runs, and the LocalActivityManager under it starts each tab's activity through
 * Robolectric, as a device starts it inside the tab host.
 */
package com.quasavo.backupsms.device;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

public class RealTabs {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class HostActivityManager {
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		private String mCurrentId;

		/** Creates and resumes the tab's activity once, without a window of its own: the tab host shows its decor view. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity activity = mActivities.get(id);
			if (activity == null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
				mActivities.put(id, activity);
			}
			mCurrentId = id;
			return activity.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mActivities.get(mCurrentId);
		}

		@Implementation
		protected String getCurrentId() {
			return mCurrentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mActivities.get(id);
		}
	}
}
