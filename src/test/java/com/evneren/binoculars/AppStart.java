/*
 * Resolves the launcher activity from the package's launch intent at run time, so a change of
 * launcher needs no change here. Nothing is asserted; the result is text on standard output. print
 * walks the decor view depth first and prints only the views that carry meaning.
 */
package com.evneren.binoculars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host: declares the device, grants the manifest's
 * permissions, launches the launcher activity and prints what its screen shows. Not part of the
 * test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.declareDefault();
        PackageManager pm = Device.app().getPackageManager();
        PackageInfo info = pm.getPackageInfo(Device.app().getPackageName(), PackageManager.GET_PERMISSIONS);
        Device.grant(info.requestedPermissions);

        Intent launch = pm.getLaunchIntentForPackage(Device.app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs whatever the activity posted during setup before the screen
        // is read.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above 0x7f000000 are turned into entry names; other ids, and NO_ID, print
        // without one.
        String name = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // A view class outside the android. and com.android. packages counts as the app's own and
        // is always printed.
        boolean own = !view.getClass().getName().startsWith("android.") && !view.getClass().getName().startsWith("com.android.");
        // Only a printed view indents its children one level deeper, so unprinted framework
        // wrappers do not deepen the tree.
        if (name != null || own || (text != null && !text.isEmpty())) {
            System.out.println(indent + (name != null ? name : "") + " [" + view.getClass().getSimpleName() + "]"
                    + (text != null ? " \"" + text + "\"" : ""));
            indent = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
