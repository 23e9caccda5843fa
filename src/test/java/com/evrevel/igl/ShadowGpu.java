/*
 * Replaces GLES20.glGetString under Robolectric so that code asking for the GPU name gets whatever
 * string a test stored in renderer.
 */
package com.evrevel.igl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** GLES20 under Robolectric with the GPU name (GL_RENDERER) a test gives; robolectric.properties registers it. */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
	/**
	 * Static so that a test can set it before the code under test runs; it keeps its value across
	 * tests until it is changed.
	 */
	public static String renderer;

	@Implementation
	protected static String glGetString(int name) {
		// Every other name, such as GL_VENDOR or GL_VERSION, returns null.
		return name == GLES20.GL_RENDERER ? renderer : null;
	}
}
