/*
 * Stand-in for the GL video encoder that gpuimage-library 1.4.0 does not ship. It is a
 * pass-through filter: frames go on unchanged, and no video is encoded. startRecording creates
 * the file at the given path and stopRecording closes it, so the app's recording flow runs.
 */
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {

    private FileOutputStream output;

    public void startRecording(String path, int width, int height) {
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "can't create " + path, e);
        }
    }

    public void stopRecording() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e("GPUImageMovieWriter", "can't close the recording", e);
            }
            output = null;
        }
    }
}
