/*
 * Robolectric tests of the permission flows around MainActivity and PermissionsActivity. Each test
 * drives an activity, reads the permission request Robolectric recorded on its shadow, then
 * answers it by calling onRequestPermissionsResult directly with a GRANTED or DENIED array. Device
 * sets its default before each test, and a grant goes through Device.grant before a GRANTED
 * answer, so later permission checks agree with the delivered result. Started activities are read
 * back from the shadow's next started intent and built again from it to follow the flow across
 * screens.
 */
package com.evneren.binoculars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Before
    public void declareDevice() {
        Device.declareDefault();
    }

    @Test
    public void withoutTheCameraPermissionThePermissionsScreenAsksForIt() {
        COM_EVNEREN_MainActivity main = Robolectric.buildActivity(COM_EVNEREN_MainActivity.class).setup().get();
        // With no camera permission, MainActivity finishes during setup and hands off to the
        // permissions screen instead of staying open.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(COM_EVNEREN_PermissionsActivity.class.getName(), next.getComponent().getClassName());

        COM_EVNEREN_PermissionsActivity permissions = Robolectric.buildActivity(COM_EVNEREN_PermissionsActivity.class, next).setup().get();
        // Because it was built with setup, the permissions screen has already asked for the
        // camera, so the shadow holds that request.
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        // A denial keeps the screen open, and the allow button must then ask again, so a new
        // request object replaces the old one.
        assertFalse(permissions.isFinishing());
        permissions.findViewById(R.id.btnAllowCamera).performClick();
        assertNotSame(request, shadowOf(permissions).getLastRequestedPermission());

        // Calling onRequestPermissionsResult by hand only passes the array in, so the grant is
        // recorded first for the relaunched MainActivity to find.
        Device.grant(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        assertTrue(permissions.isFinishing());
        Intent mainIntent = shadowOf(permissions).getNextStartedActivity();
        // Following the intent the permissions screen started, MainActivity now stays open and
        // holds a camera.
        main = Robolectric.buildActivity(COM_EVNEREN_MainActivity.class, mainIntent).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(MainActivityTest.camera(main));
    }

    @Test
    public void refusedStorageOrMicrophoneShowsThePanelThatOpensSettings() {
        COM_EVNEREN_MainActivity main = MainActivityTest.launch().get();
        View layInfo = main.findViewById(R.id.layInfo);
        TextView txtInfo = main.findViewById(R.id.txtInfo);
        assertEquals(View.GONE, layInfo.getVisibility());

        main.findViewById(R.id.btnCapture).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Capture asks only for storage, and denying it shows the info panel with the capture
        // text.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        assertEquals(View.VISIBLE, layInfo.getVisibility());
        assertEquals(main.getString(R.string.capture_permission), txtInfo.getText().toString());

        main.findViewById(R.id.btnRecord).performClick();
        request = shadowOf(main).getLastRequestedPermission();
        // Recording asks for two permissions, and one denial among them is enough to switch the
        // panel to the record text.
        assertEquals(2, request.requestedPermissions.length);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.record_permission), txtInfo.getText().toString());

        main.findViewById(R.id.btnTurnOn).performClick();
        // Turn on hides the panel and opens this app's details page in system settings, addressed
        // by a package: URI.
        assertEquals(View.GONE, layInfo.getVisibility());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.evneren.binoculars"), settings.getData());
    }

    @Test
    public void grantedStorageTakesThePhotoASecondLater() {
        COM_EVNEREN_MainActivity main = MainActivityTest.launch().get();
        main.findViewById(R.id.btnCapture).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        Camera camera = MainActivityTest.camera(main);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        // idleFor moves the main looper clock and runs the tasks due by then. Autofocus has not
        // started at 900 ms but has by 1100 ms, so the delay lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
