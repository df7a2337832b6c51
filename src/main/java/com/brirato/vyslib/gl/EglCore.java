/*
 * Sets up EGL for GLES 2 drawing. The constructor takes the default display, picks one RGBA8888
 * config, optionally recordable, and creates a context from it. Window surfaces are made from that
 * same config, bound with makeCurrent, presented with swapBuffers and freed with releaseSurface.
 * release unbinds and destroys the context, terminates the display and resets the fields.
 */
package com.brirato.vyslib.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display and a GLES 2 context on the calling thread, and the surfaces drawn with it.
 */
public final class EglCore {

    /** The surfaces may feed a video encoder. */
    public static final int FLAG_RECORDABLE = 0x01;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig = null;

    public EglCore(int flags) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY)
            throw new RuntimeException("unable to get EGL14 display");
        int[] version = new int[2];
        // Writes the major and minor version into version[0] and version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for; a failed call or zero matches throws.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0)
            throw new RuntimeException("unable to find an RGBA8888 ES2 EGL config");
        eglConfig = configs[0];
        int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Not shared with any other context, and asks for client version 2.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
        // A failed creation shows through eglGetError, so it throws here.
        checkEglError("eglCreateContext");
    }

    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface s = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (s == null)
            throw new RuntimeException("surface was null");
        return s;
    }

    public void makeCurrent(EGLSurface surface) {
        // The same surface serves as both the draw and the read target.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext))
            throw new RuntimeException("eglMakeCurrent failed");
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Failure comes back as false for the caller to handle, not as an exception.
        return EGL14.eglSwapBuffers(eglDisplay, surface);
    }

    public void setPresentationTime(EGLSurface surface, long nsecs) {
        // Timestamp in nanoseconds for the next swapped frame, as a video encoder's input surface
        // uses it.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, nsecs);
    }

    public int querySurface(EGLSurface surface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, surface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(eglDisplay, surface);
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before it is destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // Reset even when no display was held, so a second release does nothing.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS)
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
    }
}
