// Stand-in for Android's system activity manager, whose Robolectric proxy drops a new configuration:
// updatePersistentConfigurationWithAttribution applies the locale it is given and delivers the
// change to the running activity, as the system does for an activity that handles it itself: later,
// through the main looper, once the caller is done.
package stubs;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowSystemActivityManager extends ShadowActivityManager {
    /** The activity that configuration changes are delivered to. */
    public static ActivityController<?> running;

    @Implementation
    protected static IActivityManager getService() {
        return new IActivityManager.Default() {
            @Override
            public void updatePersistentConfigurationWithAttribution(
                    Configuration values, String callingPackage, String attributionTag) {
                // Only the first locale is applied; the rest of values is ignored, unlike the
                // system.
                Locale locale = values.getLocales().get(0);
                String country = locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry();
                new Handler(Looper.getMainLooper()).post(() -> {
                    RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + country);
                    running.configurationChange();
                });
            }
        };
    }
}
