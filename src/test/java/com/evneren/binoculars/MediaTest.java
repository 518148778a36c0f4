/*
 * Checks how COM_EVNEREN_MainActivity saves media and how the gallery lists it. The cases are a
 * photo saved after autofocus, a video stopped by the record button or by a pause, and the gallery
 * screen. saveToPictures is shadowed because Robolectric cannot read back a rendered frame. Every
 * test starts on the default device and launches through MainActivityTest.launch with extra
 * permissions. Saved files are found in Pictures/Binoculars under the folder Device set up.
 */
package com.evneren.binoculars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evneren.binoculars.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The shadow applies only to this class's tests; MainActivityTest keeps the real GPUImageView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.ShadowGPUImageView.class)
public class MediaTest {

    /**
     * Stands in for the renderer's read-back of the frame, which Robolectric lacks: writes the
     * named file and, as the library does once the media scanner has seen it, hands the scanner's
     * content Uri to the app's listener. A query on that Uri answers the file's path.
     */
    @Implements(GPUImageView.class)
    public static class ShadowGPUImageView extends ShadowViewGroup {
        @Implementation
        protected void saveToPictures(String folderName, String fileName, int width, int height,
                                      GPUImageView.OnPictureSavedListener listener) throws IOException {
            // The file goes where the library would put it, Pictures/folderName, and the folder is
            // created on first use. createNewFile returns false when the name is taken, and the
            // assert turns that into a failure.
            File file = new File(pictures(folderName), fileName);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            // Row id 1 under the images collection; the cursor registered for it answers with this
            // file's path.
            Uri scanned = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
            shadowOf(Device.app().getContentResolver()).setCursor(scanned, new ScannedRow(file.getAbsolutePath()));
            // The listener runs before this returns, so the app's handling of the saved photo
            // happens inside the focus callback in the test.
            listener.onPictureSaved(scanned);
        }
    }

    /** The media scanner's row for a saved file: only its path. */
    private static final class ScannedRow extends BaseCursor {
        private final String path;

        ScannedRow(String path) {
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            // Always reports a row, so a query finds a result.
            return true;
        }

        @Override
        public int getColumnIndex(String columnName) {
            // Only the DATA column exists, at index 0; any other name gives -1.
            return MediaStore.Images.ImageColumns.DATA.equals(columnName) ? 0 : -1;
        }

        @Override
        public String getString(int columnIndex) {
            // Returns the path whichever column is asked for.
            return path;
        }

        @Override
        public void close() {
        }
    }

    /**
     * With folderName Binoculars, this is the folder the tests expect the app to save into.
     */
    private static File pictures(String folderName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
    }

    private static List<ShadowContentResolver.InsertStatement> inserts(COM_EVNEREN_MainActivity activity) {
        // Every insert the activity made through its resolver, in order; one MediaStore row is
        // expected per saved file.
        return shadowOf(activity.getContentResolver()).getInsertStatements();
    }

    @Before
    public void declareDevice() {
        Device.declareDefault();
    }

    /**
     * MainActivityTest.launch adds the camera permission to those granted here.
     */
    private static COM_EVNEREN_MainActivity launch(String... permissions) {
        Device.grant(permissions);
        return MainActivityTest.launch().get();
    }

    @Test
    public void captureFocusesThenSavesAPhoto() {
        COM_EVNEREN_MainActivity activity = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A capture must set the recording hint to false and wait for focus; until the focus
        // callback fires, nothing is saved and no row is inserted.
        activity.findViewById(R.id.btnCapture).performClick();
        Camera camera = MainActivityTest.camera(activity);
        assertEquals("false", camera.getParameters().get("recording-hint"));
        assertTrue(inserts(activity).isEmpty());

        // A successful focus callback triggers the save; the new file must then sit at the front
        // of FileManager's list.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        File photo = new File(FileManager.getInstance().getNewPhotoUri().getPath());
        assertTrue(photo.exists());
        assertEquals(pictures("Binoculars"), photo.getParentFile());
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        // One row in the images collection, with the file's absolute path in _data.
        assertEquals(1, inserts(activity).size());
        ContentValues row = inserts(activity).get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts(activity).get(0).getUri());
        assertEquals(photo.getAbsolutePath(), row.getAsString("_data"));
    }

    @Test
    public void recordButtonStartsAndStopsAVideo() throws InterruptedException {
        COM_EVNEREN_MainActivity activity = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        View btnRecord = activity.findViewById(R.id.btnRecord);
        // Starting a recording must set the recording hint and create the mp4 at once, and must
        // disable the gallery and camera switch. An effect click meanwhile must leave the standard
        // light on.
        btnRecord.performClick();
        assertEquals("true", MainActivityTest.camera(activity).getParameters().get("recording-hint"));
        File video = pictures("Binoculars").listFiles()[0];
        assertTrue(video.getName().endsWith(".mp4"));
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        assertFalse(activity.findViewById(R.id.btnSwitchCamera).isEnabled());
        activity.findViewById(R.id.btnEffect).performClick();
        assertEquals(R.drawable.standard_light_on, MainActivityTest.lightShown(activity, R.id.standardLight));

        // After 1.3 s of real time, the duration text must have moved on from zero.
        MainActivityTest.waitForTimer(1300);
        assertEquals("00:00:0 1", activity.txtDuration.getText().toString());

        // Stopping must put the video at FileManager's front, reset the duration, enable both
        // buttons again and insert one row into the video collection.
        btnRecord.performClick();
        assertEquals(Uri.fromFile(video), FileManager.getInstance().getNewPhotoUri());
        assertEquals("00:00:00", activity.txtDuration.getText().toString());
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSwitchCamera).isEnabled());
        assertEquals(video.getAbsolutePath(), inserts(activity).get(0).getContentValues().getAsString("_data"));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts(activity).get(0).getUri());
    }

    @Test
    public void pausingWhileRecordingStopsAndSavesTheVideo() throws InterruptedException {
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<COM_EVNEREN_MainActivity> controller = MainActivityTest.launch();
        COM_EVNEREN_MainActivity activity = controller.get();
        activity.findViewById(R.id.btnRecord).performClick();
        File video = pictures("Binoculars").listFiles()[0];

        // A pause while recording must save the video as a stop click would; after the resume, the
        // duration must stay at zero.
        controller.pause().resume();
        assertEquals(video.getAbsolutePath(), inserts(activity).get(0).getContentValues().getAsString("_data"));
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSwitchCamera).isEnabled());
        MainActivityTest.waitForTimer(1300);
        assertEquals("00:00:00", activity.txtDuration.getText().toString());
    }

    @Test
    public void galleryListsSavedFilesNewestFirstAndOpensOne() throws IOException {
        File folder = pictures("Binoculars");
        folder.mkdirs();
        String[] names = {"20260101_100000.jpg", "20260102_100000.mp4", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            file.createNewFile();
            // Modification times are 1 s apart, so each later name in the array is newer; the txt
            // is newest but must be left out.
            file.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        COM_EVNEREN_MainActivity activity = launch();
        activity.findViewById(R.id.imgGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The gallery is built from the very intent the main activity started.
        COM_EVNEREN_MyCreation creation = Robolectric.buildActivity(COM_EVNEREN_MyCreation.class, gallery).setup().get();

        ListView list = creation.findViewById(R.id.listCreations);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(names[1], list.getAdapter().getItem(0));
        assertEquals(names[0], list.getAdapter().getItem(1));

        // Row 0 is the mp4, so it opens as video through a content Uri; row 1, the jpg, opens as
        // an image.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(creation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        shadowOf(list).performItemClick(1);
        assertEquals("image/*", shadowOf(creation).getNextStartedActivity().getType());
    }

    @Test
    public void galleryWithNothingSavedShowsItsEmptyText() {
        launch();
        COM_EVNEREN_MyCreation creation = Robolectric.buildActivity(COM_EVNEREN_MyCreation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = creation.findViewById(R.id.txtEmpty);
        // With nothing listed, the ListView's empty view shows the no_creations text and the list
        // itself is GONE.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(creation.getString(R.string.no_creations), empty.getText().toString());
        assertEquals(View.GONE, creation.findViewById(R.id.listCreations).getVisibility());
    }
}
