/*
 * A GLSurfaceView that layouts can inflate by class name, because its one constructor passes the
 * XML attributes to the base class.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The OpenGL surface of the game and tutorial layouts; touches are taken by the views above it.
 */
public class GameSurfaceView extends GLSurfaceView {
	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
