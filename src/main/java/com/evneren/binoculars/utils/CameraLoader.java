/*
 * Holds at most one open Camera. openCamera opens the current id and passes it to the GPUImage
 * renderer with its rotation and mirroring, releaseCamera frees it, and switchCamera moves to the
 * next id. setGpuImageView must be called before openCamera, which uses the view at once. The
 * recording hint reaches the camera only while one is open.
 */
package com.evneren.binoculars.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens the chosen camera and hands its preview to the GPUImageView. The chosen camera id is
 * kept in UserDefaults, so the same camera opens after a restart.
 */
public class CameraLoader {

    private final Activity mActivity;
    public int NumberOfCameras;
    /**
     * restoreState falls back to 0 when the stored id is not below NumberOfCameras, for example a
     * saved 1 on a device with one camera.
     */
    private int mCurrentCameraId = 0;
    private Camera mCameraInstance;
    private GPUImageView mGPUImageView;

    public CameraLoader(Activity activity) {
        mActivity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void restoreState(Context context) {
        mCurrentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
        if (mCurrentCameraId >= NumberOfCameras) {
            mCurrentCameraId = 0;
        }
    }

    public void saveState(Context context) {
        UserDefaults.putInt(context, "currentCameraId", mCurrentCameraId);
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        mGPUImageView = gpuImageView;
    }

    public Camera getCamera() {
        return mCameraInstance;
    }

    public void openCamera() {
        mCameraInstance = Camera.open(mCurrentCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);
        // The sensor's orientation, corrected for how the display is turned; a front camera's
        // picture is mirrored, as in a mirror.
        int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A back camera with orientation 90 and the display at rotation 1 (90 degrees) gives (90 -
        // 90 + 360) % 360 = 0; a front camera in the same case gives (90 + 90) % 360 = 180.
        int orientation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, front, false);
    }

    public void releaseCamera() {
        if (mCameraInstance != null) {
            // The preview callback is cleared before stopping and releasing. Nulling the field
            // makes a second call do nothing and makes getCamera return null.
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.stopPreview();
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }

    public void switchCamera() {
        releaseCamera();
        // With two cameras the id goes 0, 1, 0; the old camera is released first because only one
        // is held at a time.
        mCurrentCameraId = (mCurrentCameraId + 1) % NumberOfCameras;
        openCamera();
    }

    public void changeToPhoto() {
        setRecordingHint(false);
    }

    public void changeToVideo() {
        setRecordingHint(true);
    }

    private void setRecordingHint(boolean hint) {
        if (mCameraInstance != null) {
            Camera.Parameters params = mCameraInstance.getParameters();
            params.setRecordingHint(hint);
            mCameraInstance.setParameters(params);
        }
    }
}
