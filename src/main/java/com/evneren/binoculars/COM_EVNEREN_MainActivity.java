/*
 * Runs a full-screen camera viewfinder that draws the live preview through a GPUImage filter
 * chain. The chain applies zoom, an optional color tint and exposure boost, and includes a movie
 * writer for recording. It also takes filtered photos, records video, toggles the torch, and
 * focuses either on a tap or after the device stops moving. A compass reading comes from the
 * rotation-vector sensor or, failing that, from the accelerometer and magnetometer. onCreate wires
 * the views and restores saved settings. onResume builds a fresh preview view, opens the camera
 * through CameraLoader and rebuilds the filter chain. onPause stops recording, releases everything
 * and saves the settings. zoomTo and exposureTo depend on the filter objects that updateEffect
 * creates, so the chain must exist before either runs.
 */
package com.evneren.binoculars;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evneren.binoculars.utils.CameraLoader;
import com.evneren.binoculars.utils.FileManager;
import com.evneren.binoculars.utils.GPUImageMonochromeFilter;
import com.evneren.binoculars.utils.UserDefaults;
import com.evneren.binoculars.utils.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The activity is its own click, sensor and seek-bar listener; the seek-bar callbacks have empty
 * bodies, so only clicks and sensor events do any work.
 */
public class COM_EVNEREN_MainActivity extends Activity implements View.OnClickListener, SensorEventListener, SeekBar.OnSeekBarChangeListener {

    private static final long AdInterval = 60 * 1000;

    /**
     * Zoom is clamped to 1..TOTAL_ZOOM in zoomTo. Exposure is clamped to -2..TOTAL_EXP in
     * exposureTo, a span of 7 that the percentage label is based on.
     */
    private static final float TOTAL_ZOOM = 45;
    private static final float TOTAL_EXP = 5;

    private RelativeLayout layRoot;
    /**
     * Elapsed seconds of the current recording. The video timer task increments it on the timer
     * thread, and stopVideoTimer resets it to 0.
     */
    public long duration = 0;
    ImageView rajz;
    private SensorManager mSensorManager;
    /**
     * Compass heading in whole degrees, kept in 0..359 by the +360 and modulo steps in
     * onSensorChanged.
     */
    int mAzimuth;
    /**
     * Scratch arrays reused by every sensor event: a 3x3 rotation matrix and the azimuth, pitch
     * and roll output of getOrientation.
     */
    float[] rMat = new float[9];
    float[] orientation = new float[3];
    private Sensor mRotationV, mAccelerometer, mMagnetometer;
    boolean haveSensor = false, haveSensor2 = false;
    TextView txt_compass;
    /**
     * Latest copies of the fallback sensors' readings. A heading is computed from them only once
     * both Set flags are true, so the first events of a single sensor produce no fallback heading.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * Stays false until the first non-magnetometer event seeds mLastX/Y/Z, so that event cannot
     * count as motion.
     */
    private boolean mInitialized;

    /**
     * The recording clock task lives on timerVideo. The Timer itself lasts as long as the activity
     * and is cancelled only in onDestroy, while tasks are cancelled one by one.
     */
    private TimerTask tTask;
    private Timer timerVideo;

    private TextView txtInfo;
    private View layInfo;
    private TextView txtZoom;
    private TextView txtExpPercent;
    public RelativeLayout bottomBar;

    private ImageView focusButton;
    private View btnEffect;
    private ToggleButton compassButton;
    private ImageView btnFlash;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private ImageView btnSwitchCamera;
    private ImageView imgGallery;
    private boolean isFlashOn;
    private boolean hasFlash;

    public ImageView imgFocus;
    public ImageView imgAnim;
    private ImageView imgTarget;
    /**
     * Set by needFocus() after motion or a tap focus. autoFocus clears it only when it actually
     * starts a focus run.
     */
    public boolean needFocus;

    /**
     * Wall-clock milliseconds of the latest needFocus() call; the focus poller waits until 1000 ms
     * have passed since then.
     */
    public long lastNeedFocus;

    /**
     * Polls every 500 ms for pending focus. It is created in onResume and cancelled and nulled in
     * onPause.
     */
    private Timer timer;

    public View viewAnim;
    private CameraLoader cameraLoader;
    public GPUImageView mGPUImageView;

    public boolean autoFocusEnabled;
    private boolean compassEnabled;
    private boolean isRecording;
    /**
     * Index 0..3 that selects both the filter chain in updateEffect and the lit indicator in
     * updateLights.
     */
    private int currentEffect;

    private OrientationEventListener myOrientationEventListener;
    public float bottomBarY = 0f;
    private long lastCapture;

    /**
     * currentExp stays in -2..5 and currentZoom is the requested zoom in 1..45. currentScale is
     * the leftover software scale applied by scaleFilter once the camera's own zoom is used up.
     */
    private float currentExp = 0f;
    private float currentScale = 1f;
    private float currentZoom = 1f;
    /**
     * Display size in pixels, filled by initScreenSize; it is also passed to the movie writer as
     * the recording frame size.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Every set*Filter call replaces all three. exposureTo, updateZoom and startRecording
     * dereference them, so a chain must be built first.
     */
    private GPUImageMovieWriter mMovieWriter;
    private GPUImageTransformFilter scaleFilter;
    private GPUImageExposureFilter exposureFilter;
    /**
     * File of the recording in progress; stopRecording reads it again to register the finished
     * video.
     */
    private File recordFile;
    private long lastAdShown;
    LinearLayout laycompass;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be inflated before any of the findViewById calls below.
        setContentView(R.layout.com_evneren_activity_main);
        lastAdShown = System.currentTimeMillis();
        initScreenSize();

        bottomBar = findViewById(R.id.bottomBar);
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        // All three labels use the same asset font, but each call loads it separately.
        txtInfo.setTypeface(Typeface.createFromAsset(getAssets(), "Bebas-Regular.otf"));
        txtZoom.setTypeface(Typeface.createFromAsset(getAssets(), "Bebas-Regular.otf"));
        txtExpPercent.setTypeface(Typeface.createFromAsset(getAssets(), "Bebas-Regular.otf"));
        focusButton = findViewById(R.id.focusButton);
        btnEffect = findViewById(R.id.btnEffect);
        compassButton = findViewById(R.id.compassButton);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        imgTarget = findViewById(R.id.imgTarget);
        txt_compass = findViewById(R.id.txt_azimuth);
        laycompass = findViewById(R.id.laycompass);


        // Index order 0 standard, 1 red, 2 green, 3 yellow matches the currentEffect cases in
        // updateEffect.
        lightsImageViews[0] = findViewById(R.id.standardLight);
        lightsImageViews[1] = findViewById(R.id.redLight);
        lightsImageViews[2] = findViewById(R.id.greenLight);
        lightsImageViews[3] = findViewById(R.id.yellowLight);

        offLights[0] = R.drawable.standard_light_off;
        offLights[1] = R.drawable.red_light_off;
        offLights[2] = R.drawable.green_light_off;
        offLights[3] = R.drawable.yellow_light_off;

        onLights[0] = R.drawable.standard_light_on;
        onLights[1] = R.drawable.red_light_on;
        onLights[2] = R.drawable.green_light_on;
        onLights[3] = R.drawable.yellow_light_on;

        focusButton.setOnClickListener(this);
        btnEffect.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Chooses and registers the compass sensors; onPause unregisters them and onResume calls
        // start again.
        start();
        // The four adjustment buttons share touchListener, which keeps stepping zoom or exposure
        // while a button is held.
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        // The loader must exist before NumberOfCameras is read below.
        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        // Camera switching is turned off on API level 24 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            btnSwitchCamera.setEnabled(false);
        }
        btnSwitchCamera.setOnClickListener(this);

        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }


        // Maps the device angle into screenDegree buckets; for example 80 gives 90 and 260 gives
        // 270. Both upright (340..19) and upside down (160..199) give 0. Angles in the gaps, such
        // as 45, leave the previous value in place.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    if (degrees >= 340 || degrees < 20) {
                        screenDegree = 0;
                    } else if (degrees >= 70 && degrees < 110) {
                        screenDegree = 90;
                    } else if (degrees >= 160 && degrees < 200) {
                        screenDegree = 0;
                    } else if (degrees >= 250 && degrees < 290) {
                        screenDegree = 270;
                    }
                }
            }
        };
        // onClick checks this before toggling the torch and shows a toast on devices without a
        // flash.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);


        // Recording relies on features of API 18 and up, so the record button is removed below
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setVisibility(View.GONE);
        }
        timerVideo = new Timer();
        // These keys must match the ones written in saveUserDefaults. Zoom and effect are applied
        // to the camera later, in onResume, once the camera and filters exist.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", false);
        compassEnabled = UserDefaults.getBoolean(this, "compassEnabled", true);
        currentEffect = UserDefaults.getInt(this, "currentEffect", 0);
        cameraLoader.restoreState(this);

        focusButton.setSelected(autoFocusEnabled);
        compassButton.setChecked(compassEnabled);

        // Only the indicators are updated here; the filter chain they describe is built in
        // onResume.
        updateCompassView();
        updateLights();

    }

    /**
     * Prefers the single rotation-vector sensor. Otherwise it needs both accelerometer and
     * magnetometer, and shows a toast if either is missing. Events arrive at the SENSOR_DELAY_UI
     * rate.
     */
    public void start() {
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null &&
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                haveSensor = mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                haveSensor2 = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
            } else {
                Toast.makeText(this, "Your device doesn't support the Compass",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            mRotationV = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            haveSensor = mSensorManager.registerListener(this, mRotationV, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Uses whether mRotationV was set to tell which sensors start registered.
     */
    public void stop() {
        if (mRotationV != null) {
            mSensorManager.unregisterListener(this, mRotationV);
        } else {
            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this, mMagnetometer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the timer thread that drives the recording clock.
        timerVideo.cancel();
    }

    // Persist user settings
    private void saveUserDefaults() {
        // Keys must stay identical to those read back in onCreate; the loader saves its own state
        // alongside them.
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "compassEnabled", compassEnabled);
        UserDefaults.putInt(this, "currentEffect", currentEffect);
        cameraLoader.saveState(this);
    }

    /**
     * isPressed is shared by the four hold-to-repeat buttons. step is the amount added per repeat,
     * and it grows while a button stays held.
     */
    boolean isPressed = false;
    float step = 0.1f;

    /**
     * Returns true to consume the touch, so the same view keeps receiving the ACTION_UP that ends
     * the repeat.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    view.setPressed(true);
                    touchedView(view);
                    break;
                case MotionEvent.ACTION_UP:
                    isPressed = false;
                    // The pressed look is cleared 100 ms later, so a quick tap still shows visible
                    // feedback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setPressed(false);
                        }
                    }, 100);
                    break;
            }
            return true;
        }
    };

    /**
     * Applies one step, then reschedules itself every 100 ms while held, adding 0.1 to step before
     * each repeat. Zoom held from 1 moves by 0.1, 0.2, 0.3 and so on, reaching 1 + 2.1 = 3.1 after
     * six applications; zoomTo and exposureTo clamp the result.
     */
    public void touchedView(final View view) {
        if (isPressed) {
            switch (view.getId()) {
                case R.id.btnAmpMinus:
                    exposureTo(currentExp - step);
                    break;
                case R.id.btnAmpPlus:
                    exposureTo(currentExp + step);
                    break;
                case R.id.btnZoomMinus:
                    zoomTo(currentZoom - step);
                    break;
                case R.id.btnZoomPlus:
                    zoomTo(currentZoom + step);
                    break;
            }
            // Repeat while held, accelerating the step each time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    step += 0.1;
                    touchedView(view);
                }
            }, 100);
        } else {
            // Runs on the first repeat after release, so the next press starts again at 0.1.
            step = 0.1f;
        }
    }

    public TextView txtDuration;

    private void updateCompassView() {
        if (compassEnabled) {
            laycompass.setVisibility(View.VISIBLE);
        } else {
            laycompass.setVisibility(View.GONE);
        }
    }

    private ImageView[] lightsImageViews = new ImageView[4];

    /**
     * Lights only the image whose index equals currentEffect; all others get their off drawable.
     */
    private void updateLights() {
        for (int i = 0; i < 4; i++) {
            if (currentEffect == i) {
                lightsImageViews[i].setImageResource(onLights[i]);
            } else {
                lightsImageViews[i].setImageResource(offLights[i]);
            }
        }
    }

    /**
     * A value outside 0..3 matches no case and leaves the current chain unchanged.
     */
    private void updateEffect() {
        switch (currentEffect) {
            case 0:
                setStandardFilter();
                break;
            case 1:
                setRedFilter();
                break;
            case 2:
                setGreenFilter();
                break;
            case 3:
                setYellowFilter();
                break;
            default:
                break;
        }
    }

    /**
     * The chain order is scale transform, then movie writer, then exposure. The new exposure
     * filter starts at 0, so the saved zoom and exposure are reapplied to the new instances at the
     * end.
     */
    private void setStandardFilter() {
        final List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();
        exposureTo(currentExp);
    }

    private void setRedFilter() {
        final List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        // Full-strength red monochrome tint with RGBA (1, 0, 0, 1), placed after scaling and
        // before the movie writer.
        filters.add(new GPUImageMonochromeFilter(1f, new float[]{1f, 0f, 0f, 1.0f}));
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);

        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();
        exposureTo(currentExp);
    }

    private void setGreenFilter() {
        final List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        // Green tint from the 0..255 values 1, 110, 40 scaled to 0..1.
        filters.add(new GPUImageMonochromeFilter(1f, new float[]{1f / 255f, 110f / 255f, 40f / 255f, 1f}));
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);

        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();
        exposureTo(currentExp);
    }

    private void setYellowFilter() {
        final List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        // Yellow tint from the 0..255 values 255, 210, 0.
        filters.add(new GPUImageMonochromeFilter(1f, new float[]{255f / 255f, 210f / 255f, 0f, 1f}));
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);

        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();
        exposureTo(currentExp);
    }

    /**
     * Coarse device rotation written by myOrientationEventListener; it only ever takes 0, 90 or
     * 270.
     */
    public int screenDegree = 0;

    @Override
    public void onPause() {
        super.onPause();
        // The flash is turned off while the camera is still open, because turnOffFlash reads and
        // writes its parameters.
        turnOffFlash();
        // A recording in progress is stopped and saved before the camera and view go away.
        if (isRecording) {
            stopRecording();
        }
        // The focus poller stops before the camera is released below.
        stopTimer();
        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            // onResume adds a new GPUImageView every time, so the old one is removed here to keep
            // only one preview in layRoot.
            layRoot.removeView(mGPUImageView);
        }
        // Re-enabled in onResume only when the device can report orientation.
        myOrientationEventListener.disable();
        saveUserDefaults();
        stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        imgFocus.setVisibility(View.GONE);
        // Without camera permission, control passes to the permissions screen and this activity
        // finishes before touching the camera.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, COM_EVNEREN_PermissionsActivity.class));
            finish();
            return;
        } else {
            try {
                // Order matters here: the view is handed to the loader before the camera opens,
                // and updateEffect creates exposureFilter before exposureTo uses it. Any failure
                // in these steps is ignored, and the rest of onResume still runs.
                initGpuImageView();
                cameraLoader.openCamera();
                updateEffect();
                exposureTo(currentExp);
            } catch (Exception ignored) {

            }
        }
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // startTimer does nothing if the poller already exists.
        startTimer();
        // With false, this only asks FileManager for a new photo URI and plays no animation.
        displayImage(false);
        FileManager.getInstance().initPhotosPaths();
        start();
    }

    public void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        // Index 0 puts the preview beneath every other child of layRoot, filling it completely.
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Tap focus works only while motion autofocus is off.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!autoFocusEnabled) {
                        float X = event.getX();
                        float Y = event.getY();
                        int eventX = (int) event.getRawX();
                        int eventY = (int) event.getRawY();

                        float touchMajor = event.getTouchMajor();
                        float touchMinor = event.getTouchMinor();

                        // The rectangle is centred on the touch point in view coordinates and
                        // sized by the touch ellipse's axes. The raw screen point is passed
                        // separately to place the focus indicator.
                        Rect touchRect = new Rect(
                                (int) (X - touchMajor / 2),
                                (int) (Y - touchMinor / 2),
                                (int) (X + touchMajor / 2),
                                (int) (Y + touchMinor / 2));
                        touchFocus(touchRect, new Point(eventX, eventY));
                    }
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }

    /**
     * Always requests a new photo URI from FileManager. With true, viewAnim fades to fully opaque
     * over 200 ms and snaps back to transparent when the animation ends, giving a flash effect.
     */
    public void displayImage(final boolean isVideo) {
        FileManager.getInstance().getNewPhotoUri();

        if (isVideo) {
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            viewAnim.setAlpha(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSwitchCamera:
                if (getCamera() != null) {
                    // The torch is turned off on the old camera first. After the switch, zoom and
                    // exposure are pushed to the new camera and filters.
                    if (isFlashOn) turnOffFlash();
                    cameraLoader.switchCamera();
                    updateZoom();
                    exposureTo(currentExp);
                }
                break;
            case R.id.btnCapture:
                // The loader is set to photo mode before capturing.
                cameraLoader.changeToPhoto();
                capture();
                break;
            case R.id.focusButton:
                // The same flag enables motion-triggered focus in onSensorChanged and disables tap
                // focus.
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setSelected(autoFocusEnabled);
                break;
            case R.id.btnEffect:
                // Rebuilding the chain would replace the movie writer that is recording, so
                // effects are locked during recording. The index wraps as 0, 1, 2, 3, 0.
                if (!isRecording) {
                    currentEffect = (currentEffect + 1) % 4;
                    updateLights();
                    updateEffect();
                }
                break;
            case R.id.btnFlash:
                if (hasFlash) {
                    if (isFlashOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                } else {
                    Toast.makeText(COM_EVNEREN_MyApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.compassButton:
                compassEnabled = !compassEnabled;
                compassButton.setChecked(compassEnabled);
                updateCompassView();
                break;
            case R.id.btnRecord:
                // The loader is set to video mode, then recording starts or stops.
                cameraLoader.changeToVideo();
                toggleRecording();
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, COM_EVNEREN_MyCreation.class));
                FileManager.getInstance().getFilesCount();
                break;
        }
    }

    /**
     * Torch mode is set through the camera parameters. isFlashOn and the button change only after
     * setParameters succeeds; an exception leaves both as they were.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(params);

                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(params);

                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The selected state of the flash button mirrors isFlashOn.
     */
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }


    /**
     * Cancels any earlier task, then ticks every second starting one second from now. Each tick
     * increments duration on the timer thread and hands the label update and blink to the UI
     * thread.
     */
    public void startVideoTimer() {
        if (tTask != null) tTask.cancel();
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Splits seconds into h/m/s; for example 3725 gives 1 hour, 2 minutes and
                        // 5 seconds.
                        long hour = duration / 3600;
                        long minute = (duration - (hour * 3600)) / 60;
                        long second = duration - ((hour * 3600) + (minute * 60));

                        String Dminute = minute < 10 ? String.format(Locale.US, "0%d", minute) : String.valueOf(minute);
                        String Dsecond = second < 10 ? String.format(Locale.US, "0%d", second) : String.valueOf(second);

                        // 3725 seconds shows as "01:02:05" with a space inserted before each 1,
                        // giving "0 1:02:05".
                        if (hour == 0)
                            txtDuration.setText(("00:" + Dminute + ":" + Dsecond).replace("1", " 1"));
                        else
                            txtDuration.setText(("0" + hour + ":" + Dminute + ":" + Dsecond).replace("1", " 1"));

                        // Toggles the recording indicator each second, making it blink.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);
                        }

                    }
                });
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no task runs. Otherwise it resets the clock and label and leaves the
     * indicator visible, whichever blink state it was in.
     */
    public void stopVideoTimer() {
        if (tTask != null) {
            duration = 0;
            txtDuration.setText("00:00:00");
            imgAnim.setVisibility(View.VISIBLE);
            tTask.cancel();
            tTask = null;
        }
    }

    /**
     * A missing storage permission triggers a request and returns; onRequestPermissionsResult
     * retries later. During recording, or in continuous-picture focus mode, the picture is taken
     * at once. Otherwise a focus run goes first and the picture is taken whatever its result, and
     * any exception also falls through to taking it.
     */
    public void capture() {
        if (checkPermissionsForCapture() && getCamera() != null) {
            if (isRecording) {
                takePicture();
            } else {
                try {
                    if ((getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
                        takePicture();
                    } else {
                        getCamera().autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                takePicture();
                            }
                        });
                    }
                } catch (Exception e) {
                    takePicture();
                }
            }
        }
    }

    /**
     * Requires both permissions, no recording already running and an open camera. If the output
     * file cannot be made, a toast is shown and nothing changes.
     */
    private void startRecording() {
        if (checkPermissionsForRecord() && !isRecording && getCamera() != null) {
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (recordFile == null) {
                Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_SHORT).show();
                return;
            }
            isRecording = true;
            // Records from the writer in the current chain, at the full display size. Gallery and
            // camera switching stay disabled until stopRecording.
            mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight);
            imgGallery.setEnabled(false);
            btnSwitchCamera.setEnabled(false);
            startVideoTimer();
        }
    }

    /**
     * Does nothing unless recording. Otherwise it stops the writer, registers the file, plays the
     * flash, resets the clock and re-enables controls before inserting the gallery row.
     */
    private void stopRecording() {
        if (isRecording) {
            isRecording = false;
            mMovieWriter.stopRecording();
            FileManager.getInstance().addVideo(recordFile);
            // A second displayImage(false) runs one second after the immediate flash below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);
            displayImage(true);
            stopVideoTimer();
            imgGallery.setEnabled(true);
            btnSwitchCamera.setEnabled(true);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // For videos, the bucket id is the hash of the lowercased full path. The display name
            // is the lowercased file name, and "_data" holds the absolute path.
            values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
            values.put("_data", recordFile.getAbsolutePath());
            addToGallery(recordFile, values);
        }
    }

    public void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Saves the currently rendered, filtered frame at the view's size under the app-name album.
     * The name has one-second resolution. The callback resolves the saved URI to a path, registers
     * it, plays the flash and inserts a gallery row, printing any failure.
     */
    public void takePicture() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String dateTime = sdf.format(new Date());

        mGPUImageView.saveToPictures(getString(R.string.app_name), dateTime + ".jpg", mGPUImageView.getWidth(), mGPUImageView.getHeight(),
                new GPUImageView.OnPictureSavedListener() {

                    @Override
                    public void onPictureSaved(Uri uri) {
                        String path = getRealPathFromURI(getApplicationContext(), uri);
                        FileManager.getInstance().addPhoto(path);

                        displayImage(true);

                        try {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            // For photos, the bucket id is hashed from the URI string rather than
                            // the file path used for videos.
                            values.put(MediaStore.Images.Media.BUCKET_ID, uri.toString().toLowerCase(Locale.US).hashCode());
                            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(path).getName().toLowerCase(Locale.US));
                            values.put("_data", new File(path).getAbsolutePath());

                            addToGallery(new File(path), values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A null cursor makes the URI's own path the result. Otherwise the DATA column of the first
     * row is read and the cursor closed.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        }
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String realPath = cursor.getString(idx);
        cursor.close();
        return realPath;
    }

    /**
     * A file whose extension is mp4, in any case, goes into the video table; everything else goes
     * into the images table.
     */
    public void addToGallery(File mediaStorageDir, ContentValues values) {
        getContentResolver().insert(Utilities.getFileExtension(mediaStorageDir.getPath()).equalsIgnoreCase("mp4")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Builds a file named from the timestamp, with .jpg or .mp4, inside an app-named folder under
     * the public Pictures directory, creating the folder on demand. It returns null if the folder
     * cannot be made or the type is unknown. Two calls within the same second produce the same
     * name.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Clamps to -2..5, pushes the value to the exposure filter and refreshes the AMP label.
     */
    public void exposureTo(float exp) {
        currentExp = exp;

        if (currentExp > TOTAL_EXP) {
            currentExp = TOTAL_EXP;
        } else if (currentExp < -2) {
            currentExp = -2;
        }
        exposureFilter.setExposure(currentExp);
        // The offset exposure is truncated to tenths first. At exposure 0 this gives (int)(20) *
        // 100 / 70 = 28.571; at 5 it gives 700 * 100 / 70 = 100; at -2 it gives 0.
        float percent = (int) ((currentExp + 2) * 10) * 100f / ((TOTAL_EXP + 2) * 10);

        // Exactly 100 gets its own format, and values under 10 get two leading spaces. In the
        // other cases a space is inserted before each 1, so 28.571 shows as "28.57 1 % AMP".
        if (percent == 100f) {
            String s = String.format(Locale.US, " 100 %% AMP");
            txtExpPercent.setText(s);
        } else if (percent < 10f) {
            String s = String.format(Locale.US, "  %.3f %% AMP", percent);
            txtExpPercent.setText(s.replace("1", " 1"));
        } else {
            String s = String.format(Locale.US, "%.3f %% AMP", percent);
            txtExpPercent.setText(s.replace("1", " 1"));
        }

    }

    /**
     * The whole zoom is first assumed to be software scale; updateZoom lowers currentScale when
     * the camera can zoom itself.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1f) {
            currentZoom = 1f;
        }
        currentScale = currentZoom;

        updateZoom();
    }

    /**
     * Picks the camera zoom step for currentZoom and recomputes the leftover software scale. If
     * zoom is unsupported or the camera call throws, currentScale stays as zoomTo set it, and the
     * image is scaled anyway.
     */
    private void updateZoom() {
        try {
            // zooming, if supported
            Camera.Parameters params = cameraLoader.getCamera().getParameters();
            if (params.isZoomSupported()) {
                // if there are no given zoom ratios, fall back to a single 1.0x ratio
                List<Integer> ratios = params.getZoomRatios();
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }
                int zoomIndex = getCurrentZoomIndex(ratios);
                if (params.getZoom() != zoomIndex) {
                    params.setZoom(zoomIndex);
                    cameraLoader.getCamera().setParameters(params);
                }
                // beyond the hardware maximum, the rest is done by scaling the image
                if (zoomIndex < ratios.size() - 1) {
                    currentScale = 1f;
                } else {
                    // With ratios 100..300 and zoom 5, index 3 is the last step, so the image
                    // scales by 5 / 3.0 ≈ 1.667. Below the last step the scale is 1, and the
                    // camera's ratio alone is shown.
                    currentScale = (currentZoom / (ratios.get(zoomIndex) / 100f));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Uniform x, y, z scale on an identity matrix; a scale of 1 leaves the frame unchanged.
        float[] transRatioMatrix = new float[16];
        Matrix.setIdentityM(transRatioMatrix, 0);
        Matrix.scaleM(transRatioMatrix, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(transRatioMatrix);
        // One decimal place, with a space inserted before each 1.
        String s = String.format(Locale.US, "%.1f X ZOOM", currentZoom);
        txtZoom.setText(s.replace("1", " 1"));
    }

    /**
     * Returns the first index whose ratio pair brackets currentZoom. With [100, 150, 200, 300] and
     * zoom 1.7, index 1 is returned. Zoom 2.0 also gives 1, because the boundary matches the lower
     * pair first. Zoom above 3.0 gives the last index, 3.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        int i = 0;
        while (i < ratios.size() - 1) {
            double upper = ratios.get(i + 1) / 100.0;
            double lower = ratios.get(i) / 100.0;
            if (lower <= currentZoom && currentZoom <= upper) {
                return i;
            }
            i += 1;
        }
        return ratios.size() - 1;
    }

    /**
     * Can be null when no camera is open; most callers test for that first.
     */
    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    private float mLastX = 0, mLastY = 0, mLastZ = 0;

    /**
     * Each event feeds both motion detection and the heading. The heading then drives the target
     * rotation and the compass label.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Motion is read from the rotation vector or the accelerometer; magnetometer events would
        // be compared with the other sensor's values. The first event only seeds the last values,
        // so it can never trigger focus.
        if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            if (!mInitialized) {
                mLastX = x;
                mLastY = y;
                mLastZ = z;
                mInitialized = true;
            }
            // A change above 0.5 on any axis counts as motion when autofocus is on.
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            if (autoFocusEnabled && (deltaX > .5 || deltaY > .5 || deltaZ > .5)) {
                needFocus();
            }
            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }

        // Azimuth comes back in radians in -π..π. Adding 360 to the degrees and taking the
        // remainder maps -90 to 270.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rMat, event.values);
            mAzimuth = (int) (Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + 360) % 360;
        }

        // Copies are kept because the fallback heading needs the latest reading of both sensors
        // together.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(rMat, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(rMat, orientation);
            mAzimuth = (int) (Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + 360) % 360;
        }

        mAzimuth = Math.round(mAzimuth); // orientation
        // The target image is counter-rotated by the heading.
        imgTarget.setRotation(-mAzimuth);

        // The ranges below cover all of 0..359, so this initial value is always overwritten.
        String where = "NW";

        // Buckets are 20° wide around the four cardinal points; for example 95 gives E, 355 gives
        // N and 200 gives SW.
        if (mAzimuth >= 350 || mAzimuth <= 10)
            where = "N";
        if (mAzimuth < 350 && mAzimuth > 280)
            where = "NW";
        if (mAzimuth <= 280 && mAzimuth > 260)
            where = "W";
        if (mAzimuth <= 260 && mAzimuth > 190)
            where = "SW";
        if (mAzimuth <= 190 && mAzimuth > 170)
            where = "S";
        if (mAzimuth <= 170 && mAzimuth > 100)
            where = "SE";
        if (mAzimuth <= 100 && mAzimuth > 80)
            where = "E";
        if (mAzimuth <= 80 && mAzimuth > 10)
            where = "NE";

        txt_compass.setText(mAzimuth + "°" + " " + where);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Polls on the timer thread every 500 ms, starting immediately, and runs the check on the UI
     * thread. Focus starts only when requested and after at least 1000 ms without a new request.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final long now = new Date().getTime();
                            if (needFocus && now - lastNeedFocus > 1000) {
                                autoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so it is nulled to let startTimer build a new one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each call pushes the deadline forward, so continuous motion delays focusing until the device
     * has been still for a second.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    public Handler focusHandler = new Handler();
    /**
     * Hides the focus indicator. It is posted one second after a focus run completes or after a
     * failed tap focus.
     */
    public Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Focuses only in auto or macro mode. In other modes needFocus stays set, and the poller
     * retries every 500 ms.
     */
    public void autoFocus() {
        if (getCamera() != null) {
            try {
                String focusMode = getCamera().getParameters().getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera) {
                            focusHandler.postDelayed(focusRunnable, 1000);
                        }
                    });
                    needFocus = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears any pending indicator hide, maps the tap into camera focus space and switches to auto
     * focus with that single area. The indicator is drawn at the tap. needFocus() then has the
     * poller run a focus pass about a second later, even after a failure.
     */
    public void touchFocus(Rect rect, Point point) {
        if (getCamera() != null) {
            try {
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.focus);
                Camera.Parameters params = getCamera().getParameters();
                if (params.getMaxNumFocusAreas() != 0) {
                    // map view coordinates to the camera's -1000..1000 focus area space, kept inside
                    // it and at least one unit wide and high
                    int left = Math.max(-1000, Math.min(999, rect.left * 2000 / mGPUImageView.getWidth() - 1000));
                    // Example: in a view 1080 pixels wide, left = 540 maps to 540 * 2000 / 1080 -
                    // 1000 = 0, and left = 0 maps to -1000.
                    int top = Math.max(-1000, Math.min(999, rect.top * 2000 / mGPUImageView.getHeight() - 1000));
                    int right = Math.max(left + 1, Math.min(1000, rect.right * 2000 / mGPUImageView.getWidth() - 1000));
                    int bottom = Math.max(top + 1, Math.min(1000, rect.bottom * 2000 / mGPUImageView.getHeight() - 1000));


                    rect = new Rect();

                    rect.set(left, top, right, bottom);

                    List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                    // One area with the highest weight, 1000.
                    Camera.Area focusArea = new Camera.Area(rect, 1000);
                    focusList.add(focusArea);

                    // Auto mode is what lets the later autoFocus call actually start a focus run.
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                    params.setFocusAreas(focusList);
                    getCamera().setParameters(params);
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins place the indicator's centre on the raw touch point.
                    params1.setMargins(point.x - imgFocus.getWidth() / 2, point.y - imgFocus.getHeight() / 2, 0, 0);
                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(params1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failure shows the failed icon and hides it after one second.
                imgFocus.setImageResource(R.drawable.focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }
            needFocus();
        }
    }


    /**
     * Drawables for the four effect indicators, indexed like currentEffect.
     */
    @DrawableRes
    private int[] offLights = new int[4];
    @DrawableRes
    private int[] onLights = new int[4];

    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Real display size as reported by the default display.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }


    /**
     * On a missing permission it requests it with code 100 and returns false;
     * onRequestPermissionsResult handles the answer.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Recording needs both storage and microphone; either missing triggers a request with code
     * 200.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Any single denial replaces grantResults with null. An empty result array is left
        // non-null, and the retried action checks permissions again itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // a null result marks that some permission was denied
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                grantResults = null;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (grantResults != null) {
                    // The action is retried after one second, and only if a preview view exists.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                capture();
                        }
                    }, 1000);
                } else {
                    // On denial, the info panel explains which permission is needed.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (grantResults != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                toggleRecording();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens the system settings page for this package.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
