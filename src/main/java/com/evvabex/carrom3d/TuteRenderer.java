/*
 * Each frame, the full game scene is drawn through the superclass. Only the depth buffer is then
 * cleared, so the fingers appear over the scene while their own triangles still depth-test against
 * each other. drawFinger builds the model matrix and draws the side and top meshes in two skin
 * tones.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game's renderer with the tutorial's finger drawn over the board. The finger's mesh
 * (TuteMeshData: 9 units long, radius 1, tip towards minus x) is drawn a tenth of its size, lying
 * along board x with its tip 0.14 to the right of (fingerX, fingerY) at height fingerZ. A second
 * finger, mirrored through the board's centre, is drawn when finger2 is set.
 */
public class TuteRenderer extends GameRenderer {
	final static float FINGER_SCALE = 0.1f;

	float fingerX, fingerY, fingerZ;
	boolean finger2;
	FloatBuffer mSidePositions, mSideTextureCoordinates, mTopPositions, mTopTextureCoordinates;

	public TuteRenderer(Context context) {
		super(context);
		TuteMeshData.initData(this);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		super.onDrawFrame(unused);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// The main finger is turned 180 degrees about the vertical axis; the mirrored finger at
		// (-fingerX, -fingerY) keeps the mesh's own direction, so the two face opposite ways.
		drawFinger(fingerX, fingerY, 180);
		if (finger2) drawFinger(-fingerX, -fingerY, 0);
	}

	void drawFinger(float x, float y, float turn) {
		Matrix.setIdentityM(modelMatrix, 0);
		// Board y maps to minus GL z, and fingerZ is used directly as the GL height.
		Matrix.translateM(modelMatrix, 0, x, fingerZ, -y);
		Matrix.rotateM(modelMatrix, 0, turn, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, FINGER_SCALE, FINGER_SCALE, FINGER_SCALE);
		draw(mSidePositions, mSidePositions.capacity() / 3, GLES20.GL_TRIANGLES, 0.93f, 0.72f, 0.58f);
		draw(mTopPositions, mTopPositions.capacity() / 3, GLES20.GL_TRIANGLES, 1f, 0.85f, 0.75f);
	}
}
