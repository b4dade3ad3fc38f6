/*
 * Wraps the old android.hardware.Camera API for the back camera. The camera opens only once both
 * start() has run and a texture is set, in either order: start opens when a texture exists, and
 * setPreviewTexture opens when started. stop clears the flag and releases the camera; pause
 * releases it but keeps the flag, so the next setPreviewTexture reopens it.
 */
package com.syvafen.compass;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;

import java.io.IOException;

/**
 * The back camera's preview, streamed into the renderer's SurfaceTexture. The camera is open only
 * while it is started and rendering is not paused.
 */
class CameraHelper {
    private final int cameraId;
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private Camera camera;
    private SurfaceTexture texture;
    private boolean started;
    /**
     * This default holds until a successful open reads the camera's real preview size.
     */
    private Size previewSize = new Size(640, 480);

    /** Throws where the device has no back camera. */
    CameraHelper(Context context) {
        int back = -1;
        // The loop stops at the first back-facing camera, so info is left holding that camera's
        // details, which getPreviewRotation reads later.
        for (int id = 0; id < Camera.getNumberOfCameras() && back < 0; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) back = id;
        }
        if (back < 0) throw new IllegalStateException("No back camera");
        cameraId = back;
    }

    void setPreviewTexture(SurfaceTexture texture) {
        this.texture = texture;
        if (started) open();
    }

    /** Turns the camera on. */
    void start() {
        started = true;
        open();
    }

    /** Turns the camera off. */
    void stop() {
        started = false;
        release();
    }

    /** Rendering paused: the camera is released until the next texture arrives. */
    void pause() {
        release();
    }

    Size getPreviewSize() {
        return previewSize;
    }

    /** The angle, in degrees, by which the camera image is turned against the device's natural orientation. */
    int getPreviewRotation() {
        return info.orientation;
    }

    private void open() {
        if (texture == null) return;
        try {
            // An open camera is reused, so a repeated open only rebinds the texture and restarts
            // the preview.
            if (camera == null) camera = Camera.open(cameraId);
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewSize = new Size(size.width, size.height);
            camera.setPreviewTexture(texture);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Any failure releases the camera instead of throwing; the helper stays usable, and
            // the next open tries again.
            release();
        }
    }

    private void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
