/*
 * Drives COM_EVNEREN_MainActivity under Robolectric and checks its camera controls. These cover
 * the preview's lifecycle, zoom split between hardware and a scale filter, exposure, effects,
 * focus, the compass, the torch, camera switching and settings that outlive the activity. Each
 * test declares the device before launching. Private fields cameraLoader and scaleFilter are read
 * by reflection, so renaming them breaks these tests. The static helpers are shared with
 * MediaTest.
 */
package com.evneren.binoculars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evneren.binoculars.utils.CameraLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(); tests that declare their own device set only activity, from launch().
     */
    private ActivityController<COM_EVNEREN_MainActivity> controller;
    private COM_EVNEREN_MainActivity activity;

    /** Builds the launcher activity on a device with the camera permission granted. */
    static ActivityController<COM_EVNEREN_MainActivity> launch() {
        Device.grant(Manifest.permission.CAMERA);
        // setup drives the activity through create, start, resume and visible. The idle afterwards
        // runs whatever was posted meanwhile, so the camera is open before any assertion.
        ActivityController<COM_EVNEREN_MainActivity> controller = Robolectric.buildActivity(COM_EVNEREN_MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns null while the activity is paused, as the lifecycle test checks.
     */
    static Camera camera(COM_EVNEREN_MainActivity activity) {
        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    /** Waits for the activity's focus timer (real time) and runs what it posted. */
    static void waitForTimer(long millis) throws InterruptedException {
        // The sleep lets wall-clock time pass, which idleFor on the looper's clock would not; the
        // idle then runs what the timer posted.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        Device.declareDefault();
        controller = launch();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses with DOWN, lets the looper's clock run millis so steps repeated while held can fire,
     * then lifts with UP and idles 200 ms more. A hold of 0 acts as a single tap step.
     */
    private void hold(int id, long millis) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Declares zoom support with a top index of 2; ratios are in hundredths, so indexes 0, 1, 2
     * mean 1.0, 1.5 and 2.0 times.
     */
    private static void declareZoom(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,150,200");
    }

    /**
     * The first entry of the transform matrix is the horizontal scale; 1 means no digital scaling.
     */
    private float scale() {
        return ((GPUImageTransformFilter) ReflectionHelpers.getField(activity, "scaleFilter")).getTransform3D()[0];
    }

    /**
     * The drawable resource the ImageView was created from tells whether a light shows its on or
     * off image.
     */
    static int lightShown(COM_EVNEREN_MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewSitsUnderTheControlsAndFollowsPauseAndResume() {
        start();
        ViewGroup layRoot = activity.findViewById(R.id.layRoot);
        // As the first child, the preview is drawn first, under the controls.
        assertSame(activity.mGPUImageView, layRoot.getChildAt(0));
        Camera first = camera(activity);
        assertFalse(shadowOf(first).isReleased());

        // A pause must release the camera, clear the loader's reference and take the preview out
        // of layRoot; a resume must open a new camera and put the preview back at index 0.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera(activity));
        assertEquals(-1, layRoot.indexOfChild(activity.mGPUImageView));

        controller.resume();
        assertFalse(shadowOf(camera(activity)).isReleased());
        assertSame(activity.mGPUImageView, layRoot.getChildAt(0));
    }

    @Test
    public void zoomButtonsMoveHardwareZoomThenScaleWithinLimits() {
        start();
        declareZoom(camera(activity));

        hold(R.id.btnZoomPlus, 0);
        assertEquals(" 1. 1 X ZOOM", text(R.id.txtZoom));

        // Below the top ratio only the hardware index moves: 1.7 picks index 1 and the scale stays
        // 1. Past it the hardware stays at index 2 and the rest goes to the filter: 3.0 / 2.0 =
        // 1.5.
        activity.zoomTo(1.7f);
        assertEquals(1, camera(activity).getParameters().getZoom());
        assertEquals(1f, scale(), 0.001f);
        activity.zoomTo(3f);
        assertEquals(2, camera(activity).getParameters().getZoom());
        assertEquals(1.5f, scale(), 0.001f);

        // A 5 second hold must reach the upper zoom limit, and the minus hold the lower one, with
        // hardware index 0.
        hold(R.id.btnZoomPlus, 5000);
        assertEquals("45.0 X ZOOM", text(R.id.txtZoom));
        hold(R.id.btnZoomMinus, 5000);
        assertEquals(" 1.0 X ZOOM", text(R.id.txtZoom));
        assertEquals(0, camera(activity).getParameters().getZoom());
    }

    @Test
    public void ampButtonsChangeExposureWithinLimits() {
        start();
        assertEquals("28.57 1 % AMP", text(R.id.txtExpPercent));
        // One tap step, then 5 second holds that must stop at each end of the exposure range.
        hold(R.id.btnAmpPlus, 0);
        assertEquals("30.000 % AMP", text(R.id.txtExpPercent));
        hold(R.id.btnAmpPlus, 5000);
        assertEquals(" 100 % AMP", text(R.id.txtExpPercent));
        hold(R.id.btnAmpMinus, 5000);
        assertEquals("  0.000 % AMP", text(R.id.txtExpPercent));
    }

    @Test
    public void effectButtonCyclesTheLights() {
        start();
        int[] lights = {R.id.standardLight, R.id.redLight, R.id.greenLight, R.id.yellowLight};
        int[] on = {R.drawable.standard_light_on, R.drawable.red_light_on, R.drawable.green_light_on, R.drawable.yellow_light_on};
        int[] off = {R.drawable.standard_light_off, R.drawable.red_light_off, R.drawable.green_light_off, R.drawable.yellow_light_off};
        // Each click moves to the next effect, so four clicks go 1, 2, 3 and back to 0; after
        // each, only that light shows its on image.
        for (int effect : new int[]{1, 2, 3, 0}) {
            activity.findViewById(R.id.btnEffect).performClick();
            for (int i = 0; i < 4; i++) {
                assertEquals(i == effect ? on[i] : off[i], lightShown(activity, lights[i]));
            }
        }
    }

    @Test
    public void tapOnThePreviewSetsAFocusAreaThenFocuses() throws InterruptedException {
        start();
        long now = SystemClock.uptimeMillis();
        // The tap must switch to auto focus with one focus area and show imgFocus, but must not
        // focus until the timer fires.
        activity.mGPUImageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));

        Camera camera = camera(activity);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertEquals(View.VISIBLE, activity.imgFocus.getVisibility());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        waitForTimer(1700);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void motionFocusFocusesOnceTheDeviceSettles() throws InterruptedException {
        start();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        activity.findViewById(R.id.focusButton).performClick();
        assertTrue(activity.findViewById(R.id.focusButton).isSelected());

        // The identity rotation, then a turn of about 106 degrees about the x axis, so the device
        // counts as moving.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0f, 0f, 0f, 1f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.8f, 0f, 0f, 0.6f}).build());
        // No focus 300 ms after the movement; with no further readings, focus must follow within
        // 1.7 s.
        waitForTimer(300);
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
        waitForTimer(1400);
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
    }

    @Test
    public void motionFocusWithoutRotationVectorSettlesWhileTheCompassSensorsReport() throws InterruptedException {
        // This device has no rotation-vector sensor, only an accelerometer and a magnetometer.
        Device.declare(2, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        activity = launch().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        activity.findViewById(R.id.focusButton).performClick();

        // Gravity lies along z, then tilts so x reads 3 (3² + 9.3² ≈ 9.8²), which is the movement.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3f, 0f, 9.3f}).build());
        // About 1.7 s of unchanged readings, alternating between the two sensors; focus must be
        // asked for by the end.
        for (int i = 0; i < 17; i++) {
            shadowOf(sensors).sendSensorEventToListeners(i % 2 == 0
                    ? SensorEventBuilder.newBuilder(magnetometer, new float[]{0f, 30f, -40f}).build()
                    : SensorEventBuilder.newBuilder(accelerometer, new float[]{3f, 0f, 9.3f}).build());
            waitForTimer(100);
        }
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
    }

    @Test
    public void compassShowsTheHeadingAndCanBeHidden() {
        start();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // A turn of 90.5 degrees about the vertical axis, as a rotation vector.
        double half = Math.toRadians(-90.5) / 2;
        // Only z and the cosine term are set: sin and cos of half of -90.5 degrees.
        float[] vector = {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, vector).build());
        // The heading must show as whole degrees east, and imgTarget must turn the other way, by
        // -90.
        assertEquals("90° E", text(R.id.txt_azimuth));
        assertEquals(-90f, activity.findViewById(R.id.imgTarget).getRotation(), 0.01f);

        ToggleButton compassButton = activity.findViewById(R.id.compassButton);
        compassButton.performClick();
        assertFalse(compassButton.isChecked());
        // GONE hides laycompass and takes its space away as well.
        assertEquals(View.GONE, activity.findViewById(R.id.laycompass).getVisibility());
        compassButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laycompass).getVisibility());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        // The flash feature is declared before launch so the activity finds it.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        View btnFlash = activity.findViewById(R.id.btnFlash);
        btnFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertTrue(btnFlash.isSelected());
        btnFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertFalse(btnFlash.isSelected());
    }

    @Test
    public void switchCameraOpensTheOtherCameraWithTheSameZoom() {
        start();
        // Camera 1 is opened and released here only to declare zoom support on it before the
        // activity switches to it.
        Camera front = Camera.open(1);
        declareZoom(front);
        front.release();
        Camera back = camera(activity);
        activity.zoomTo(3f);
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera must take over the zoom of 3.0: hardware index 2 and scale 1.5.
        assertEquals(2, camera(activity).getParameters().getZoom());
        assertEquals(1.5f, scale(), 0.001f);
    }

    @Test
    public void withOneCameraNoCompassSensorsAndNoFlashTheControlsSaySo() {
        Device.declare(1);
        activity = launch().get();
        // With no sensors the activity toasts at start; with one camera the switch button is
        // INVISIBLE, keeping its space; a flash tap only toasts.
        assertEquals("Your device doesn't support the Compass", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        activity.findViewById(R.id.btnFlash).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsComeBackInANewActivity() {
        start();
        // Changes every kept setting: zoom, motion focus, compass, effect 1 and camera 1. After a
        // full destroy, a new activity must show them all again.
        activity.zoomTo(2.5f);
        activity.findViewById(R.id.focusButton).performClick();
        activity.findViewById(R.id.compassButton).performClick();
        activity.findViewById(R.id.btnEffect).performClick();
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        controller.pause().stop().destroy();

        activity = launch().get();
        assertEquals("2.5 X ZOOM", text(R.id.txtZoom));
        assertTrue(activity.findViewById(R.id.focusButton).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.laycompass).getVisibility());
        assertEquals(R.drawable.red_light_on, lightShown(activity, R.id.redLight));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
