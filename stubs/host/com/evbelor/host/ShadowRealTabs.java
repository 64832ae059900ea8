/*
 * Host adaptation: Robolectric replaces TabActivity, TabHost and TabSpec with fakes that keep the
 * tabs in a list and never show them or start their activities, and its ActivityThread cannot
 * start an activity inside another. These shadows take the fakes away, so the tabs show as on the
 * phone, and run each tab's activity as the phone's LocalActivityManager does: created once,
 * resumed while its tab is in front and the tab screen is resumed, its window shown in the tab.
 */
package com.evbelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public final class ShadowRealTabs {
    private ShadowRealTabs() {
    }

    @Implements(value = TabActivity.class, isInAndroidSdk = false)
    public static class RealTabActivity extends ShadowActivityGroup {
        @RealObject
        private TabActivity real;

        @Override
        @Implementation
        protected Activity getCurrentActivity() {
            return real.getLocalActivityManager().getCurrentActivity();
        }
    }

    @Implements(value = TabHost.class, isInAndroidSdk = false)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(value = TabHost.TabSpec.class, isInAndroidSdk = false)
    public static class RealTabSpec {
    }

    @Implements(value = LocalActivityManager.class, isInAndroidSdk = false)
    public static class TabActivities {
        private Activity parent;
        private final Map<String, ActivityController<? extends Activity>> children =
                new LinkedHashMap<String, ActivityController<? extends Activity>>();
        private String current;
        private boolean resumed;

        /**
         * The singleMode argument is ignored, yet startActivity pauses the previous tab's
         * activity, so only one child is ever resumed, as Android's LocalActivityManager does only
         * when singleMode is true.
         */
        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @SuppressWarnings("unchecked")
        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // A known id reuses its activity whatever the new intent is, unlike Android, which
            // delivers or relaunches when the intent differs.
            ActivityController<? extends Activity> child = children.get(id);
            if (child == null) {
                child = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName()), intent);
                child.create();
                shadowOf(child.get()).setParent(parent);
                child.start().postCreate(null);
                children.put(id, child);
            }
            if (current != null && !current.equals(id) && resumed) {
                children.get(current).pause();
            }
            current = id;
            if (resumed) {
                child.resume();
            }
            return child.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : children.get(current).get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return children.containsKey(id) ? children.get(id).get() : null;
        }

        /**
         * Saved state is not restored to the children here, unlike Android, which restores each
         * child from the bundle.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // Always null, unlike Android, which collects the children's saved states.
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) {
                children.get(current).resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && resumed) {
                children.get(current).pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            for (ActivityController<? extends Activity> child : children.values()) {
                child.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            List<ActivityController<? extends Activity>> all = new ArrayList<ActivityController<? extends Activity>>(children.values());
            children.clear();
            current = null;
            for (ActivityController<? extends Activity> child : all) {
                child.destroy();
            }
        }
    }
}
