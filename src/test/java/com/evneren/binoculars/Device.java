/*
 * Static helpers that shape the Robolectric environment before an activity starts. declare sets up
 * the storage folders, cameras, GL version and sensors, and grant gives permissions to the
 * application. Tests call declare or declareDefault before launching, because CameraLoader reads
 * the camera count when it is built.
 */
package com.evneren.binoculars;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part: the device that the app runs on under Robolectric.
 */
final class Device {

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Cameras (a back one first, then a front one), OpenGL ES 2.0 and the given sensors; the
     * public folders (Pictures) lie in external storage, as on a device.
     */
    static void declare(int cameras, int... sensorTypes) {
        // Points the public directories at the external storage root, so Pictures resolves under
        // it as FileManager and the tests expect.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 is the back camera and every later id faces front; each reports a sensor
            // orientation of 90.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Only the listed sensor types exist; declare(1) with no types leaves the device with no
        // sensors at all.
        for (int type : sensorTypes) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    static void declareDefault() {
        declare(2, Sensor.TYPE_ROTATION_VECTOR);
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }
}
