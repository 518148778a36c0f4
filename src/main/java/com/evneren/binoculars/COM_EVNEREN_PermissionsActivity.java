/*
 * Asks for the camera permission as soon as the screen is created and again on every button tap. A
 * grant starts COM_EVNEREN_MainActivity and finishes this screen, so Back does not lead here
 * again.
 */
package com.evneren.binoculars;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * Explains that the camera is needed and asks for it. Once it is granted the main screen opens;
 * while it is refused this screen stays, and its button asks again.
 */
public class COM_EVNEREN_PermissionsActivity extends Activity {

    /**
     * Compared in onRequestPermissionsResult to pick out the answer to this request.
     */
    private static final int REQUEST_CAMERA = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_evneren_activity_permissions);
        findViewById(R.id.btnAllowCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCamera();
            }
        });
        requestCamera();
    }

    private void requestCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which the system gives when the request is interrupted, is
        // treated like a denial: the screen stays and waits for the button.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, COM_EVNEREN_MainActivity.class));
            finish();
        }
    }
}
