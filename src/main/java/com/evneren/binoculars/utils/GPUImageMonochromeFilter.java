/*
 * Passes the intensity and colour straight to the library's monochrome filter and adds no
 * behaviour of its own.
 */
package com.evneren.binoculars.utils;

/**
 * Tints the picture with one colour (RGBA, 0..1) at the given intensity; the library's
 * monochrome filter does the work.
 */
public class GPUImageMonochromeFilter extends jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter {

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(intensity, color);
    }
}
