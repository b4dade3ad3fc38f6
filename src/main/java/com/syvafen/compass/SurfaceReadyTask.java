/*
 * Captures the renderer at construction, and the package-private constructor means only this
 * package creates the task.
 */
package com.syvafen.compass;

/**
 * Posted to the UI thread once the GL surface exists: hands the renderer's new camera texture to
 * the camera.
 */
public final class SurfaceReadyTask implements Runnable {
    private final CompassRenderer renderer;

    SurfaceReadyTask(CompassRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.updateCameraTexture();
    }
}
