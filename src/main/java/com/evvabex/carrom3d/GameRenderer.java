/*
 * Holds the board state that the controller writes and, on the GL thread, draws it each frame as
 * flat coloured quads and discs with a single shader program. The view matrix is rebuilt only in
 * updateEye, which every camera change goes through. The projection is set in onSurfaceChanged,
 * which also sets aspect and fitDistance before rebuilding the view. Each shape is drawn by
 * building modelMatrix, multiplying it by the frame's vpMatrix and drawing the unit quad or disc
 * in one colour.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the board with OpenGL ES 2.0 from the state the engine and the controller keep here.
 * Board x is world x, board y is minus world z, and the board's top is the plane world y = 0.11.
 * <p>
 * The camera looks at the board's centre from the side of a player: xangle is the tilt from
 * straight above, negative from player 0's side (board y &lt; 0), positive from player 1's side;
 * yangle turns the view about the vertical axis, scale zooms and eyedisp slides the camera
 * sideways by that many screen widths (the tutorial's transitions).
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	final static float BOARD_TOP = 0.11f;
	/**
	 * Tilt is held within ±80 degrees, so the camera never lies flat to the board.
	 */
	final static float MAX_TILT = 80f;
	/**
	 * The eye sits at fitDistance / scale, so zoom ranges from twice to a third of the fitting
	 * distance.
	 */
	final static float MIN_SCALE = 0.5f;
	final static float MAX_SCALE = 3f;

	float[] xposPieces = new float[20];
	float[] yposPieces = new float[20];
	/**
	 * 4 means on the board and 0 pocketed; onDrawFrame draws any value above 0.
	 */
	int[] presents = new int[20];
	/**
	 * Only index 0 is read when drawing: a raised striker is drawn at 0.06 instead of 0.006.
	 */
	boolean[] zRaised = new boolean[20];

	/**
	 * Aiming state written by the controller and read for the arrow.
	 */
	boolean shootingMode, readyToShoot, aboutToCancel, arrowReady;
	boolean showArrows = true;
	boolean showArcs;
	float shootingX, shootingY;
	float arrowWidth = 0.02f;

	/**
	 * Also read by GameController.turnRing to project the board's centre onto the screen.
	 */
	float[] mViewMatrix = new float[16];
	float[] mProjectionMatrix = new float[16];
	int screenWidth, screenHeight;

	float xangle, yangle, scale, eyedisp;
	/** Eye distance at scale 1 that keeps the whole board in view; set for the screen's shape. */
	float fitDistance = 4.5f;
	/**
	 * Width over height, 1 until the surface size is known.
	 */
	float aspect = 1;

	int program, positionHandle, colorHandle, mvpHandle;
	/**
	 * Unit shapes on the plane y = 0: quad spans -1..1 in x and z, and disc is a fan of radius 1;
	 * model matrices move and scale them.
	 */
	FloatBuffer quad, disc;
	final static int DISC_SEGMENTS = 32;
	float[] vpMatrix = new float[16];
	float[] modelMatrix = new float[16];
	float[] mvpMatrix = new float[16];

	public GameRenderer(Context context) {
		// The corners are in strip order: the two at x = -1, then the two at x = 1.
		quad = floatBuffer(new float[] {-1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, 1});
		// The fan's first vertex is the centre, left at 0, followed by 33 rim points, the last
		// repeating the first to close the disc.
		float[] fan = new float[(DISC_SEGMENTS + 2) * 3];
		for (int i = 0; i <= DISC_SEGMENTS; i++) {
			double a = 2 * Math.PI * i / DISC_SEGMENTS;
			fan[3 + i * 3] = (float) Math.cos(a);
			fan[5 + i * 3] = (float) Math.sin(a);
		}
		disc = floatBuffer(fan);
		initView();
	}

	static FloatBuffer floatBuffer(float[] values) {
		// Direct and in native byte order, as glVertexAttribPointer needs; the position is reset
		// to 0 so drawing reads from the start.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/** Player 0's default view: tilted 30 degrees from its side, not turned, zoomed or slid. */
	void initView() {
		xangle = -30;
		yangle = 0;
		scale = 1;
		eyedisp = 0;
		updateEye(0, 0, 0, 0);
	}

	/**
	 * Changes tilt, turn, zoom and slide by the given amounts and rebuilds mViewMatrix. The tilt
	 * stays on the side it is on, so the view never flips over.
	 */
	void updateEye(float dxangle, float dyangle, float dscale, float deyedisp) {
		// The side is taken from the tilt before the change; for example, at -10 a change of +30
		// stops at 0, still on player 0's side, and player 1's side never goes below 1.
		boolean playerOneSide = xangle > 0;
		xangle = Math.max(-MAX_TILT, Math.min(MAX_TILT, xangle + dxangle));
		if (playerOneSide) xangle = Math.max(xangle, 1f);
		else xangle = Math.min(xangle, 0f);
		// % keeps yangle within ±360, carrying the sign of the sum.
		yangle = (yangle + dyangle) % 360;
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale + dscale));
		eyedisp += deyedisp;

		double tilt = Math.toRadians(Math.abs(xangle));
		double turn = Math.toRadians(yangle);
		float side = playerOneSide ? -1 : 1;
		// For example, a fitDistance of 2.9 at scale 2 puts the eye 1.45 from the centre.
		float dist = fitDistance / scale;
		// Eye and up before turning: behind the player's baseline, up towards the far side.
		float ex = 0, ey = (float) Math.cos(tilt) * dist, ez = side * (float) Math.sin(tilt) * dist;
		float ux = 0, uy = (float) Math.sin(tilt), uz = -side * (float) Math.cos(tilt);
		float cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
		// Turns the eye and the up vector about the vertical axis by yangle.
		float ex2 = ex * cos + ez * sin, ez2 = ez * cos - ex * sin;
		float ux2 = ux * cos + uz * sin, uz2 = uz * cos - ux * sin;
		// Sideways: the camera's right is up x (eye - centre), on the horizontal plane; tan(22.5
		// degrees) = 0.414 gives the width of the view at the board's centre.
		float slide = eyedisp * 2 * dist * 0.414f * aspect;
		// The camera's right on the horizontal plane, turned like the eye; the slide moves both
		// the eye and the target along it.
		float rx = side * cos, rz = -side * sin;
		float cx = rx * slide, cz = rz * slide;
		// Looks at the slid point on the board's top, with the eye raised by the same BOARD_TOP.
		Matrix.setLookAtM(mViewMatrix, 0, ex2 + cx, ey + BOARD_TOP, ez2 + cz, cx, BOARD_TOP, cz, ux2, uy, uz2);
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0.12f, 0.1f, 0.08f, 1f);
		program = GLES20.glCreateProgram();
		// A single program: positions times uMVPMatrix, filled with one uniform colour.
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER,
				"uniform mat4 uMVPMatrix; attribute vec4 aPosition;"
				+ " void main() { gl_Position = uMVPMatrix * aPosition; }"));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
				"precision mediump float; uniform vec4 uColor;"
				+ " void main() { gl_FragColor = uColor; }"));
		GLES20.glLinkProgram(program);
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		colorHandle = GLES20.glGetUniformLocation(program, "uColor");
		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
	}

	static int shader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A failed compile is only logged; the shader is still returned and attached.
		if (status[0] == 0) Log.e("GameRenderer", "Shader: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		screenWidth = width;
		screenHeight = height;
		aspect = (float) width / height;
		// A 45 degree vertical field of view, with near plane 0.5 and far plane 20.
		Matrix.perspectiveM(mProjectionMatrix, 0, 45f, aspect, 0.5f, 20f);
		// tan(22.5 degrees) = 0.414: the board and its frame, 2.04 across, fit both ways, with room
		// for the near side that the perspective widens.
		fitDistance = Math.max(1.2f / (0.414f * aspect), 1.2f / 0.414f);
		// For example, a portrait aspect of 0.5 gives max(5.80, 2.90) = 5.80 and a wide 2.0 gives
		// 2.90; the view is then rebuilt with it.
		updateEye(0, 0, 0, 0);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// With no depth test, later draws cover earlier ones, so the order below sets the
		// layering.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glUseProgram(program);
		// vpMatrix is built once per frame and used by every draw() call that follows.
		Matrix.multiplyMM(vpMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
		// Drawn back to front: frame, board, holes, pieces, striker, aiming arrow.
		drawQuad(0, 0, 1.02f, 1.02f, 0, 0.36f, 0.2f, 0.1f);
		drawQuad(0, 0, GameController.WALL, GameController.WALL, 0, 0.93f, 0.82f, 0.6f);
		// i from 0 to 3 gives the pockets at (-,-), (+,-), (-,+) and (+,+).
		for (int i = 0; i < 4; i++) {
			drawDisc((i % 2 == 0 ? -1 : 1) * GameController.HOLE, (i < 2 ? -1 : 1) * GameController.HOLE, GameController.HOLE_RADIUS, 0, 0.05f, 0.05f, 0.05f);
		}
		for (int i = 1; i < 20; i++) {
			// Pocketed pieces (presents 0) are skipped, and every piece is lifted 0.004 above the
			// board.
			if (presents[i] <= 0) continue;
			if (i == 1) drawDisc(xposPieces[i], yposPieces[i], GameController.PIECE_RADIUS, 0.004f, 0.8f, 0.1f, 0.1f);
			else if (i < 11) drawDisc(xposPieces[i], yposPieces[i], GameController.PIECE_RADIUS, 0.004f, 0.97f, 0.95f, 0.9f);
			else drawDisc(xposPieces[i], yposPieces[i], GameController.PIECE_RADIUS, 0.004f, 0.12f, 0.12f, 0.12f);
		}
		if (presents[0] > 0) {
			drawDisc(xposPieces[0], yposPieces[0], GameController.DISK_RADIUS, zRaised[0] ? 0.06f : 0.006f, 0.2f, 0.45f, 0.85f);
		}
		float pull = (float) Math.sqrt(shootingX * shootingX + shootingY * shootingY);
		if (shootingMode && showArrows && arrowReady && pull > 0) {
			// Points where the striker will go, longer for a harder pull.
			float length = pull * 2.5f;
			// The unit direction opposite the pull; the arrow's middle sits half its length ahead
			// of the striker, so a pull of 0.2 gives an arrow 0.5 long centred 0.25 ahead.
			float dx = -shootingX / pull, dy = -shootingY / pull;
			float mx = xposPieces[0] + dx * length / 2, my = yposPieces[0] + dy * length / 2;
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, mx, BOARD_TOP + 0.008f, -my);
			// Board y is minus world z, so turning by atan2(dy, dx) about world y lines the quad's
			// x axis up with (dx, dy) on the board.
			Matrix.rotateM(modelMatrix, 0, (float) Math.toDegrees(Math.atan2(dy, dx)), 0, 1, 0);
			Matrix.scaleM(modelMatrix, 0, length / 2, 1, arrowWidth / 2);
			// Red while the pull is about to cancel, green otherwise.
			if (aboutToCancel) draw(quad, 4, GLES20.GL_TRIANGLE_STRIP, 0.9f, 0.15f, 0.1f);
			else draw(quad, 4, GLES20.GL_TRIANGLE_STRIP, 0.2f, 0.85f, 0.25f);
		}
	}

	/** A rectangle on the board's plane, centred at board x, y with the given half sizes. */
	void drawQuad(float x, float y, float halfX, float halfY, float height, float r, float g, float b) {
		// y is negated into world z, and halfX and halfY scale the unit quad.
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, x, BOARD_TOP + height, -y);
		Matrix.scaleM(modelMatrix, 0, halfX, 1, halfY);
		draw(quad, 4, GLES20.GL_TRIANGLE_STRIP, r, g, b);
	}

	void drawDisc(float x, float y, float radius, float height, float r, float g, float b) {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, x, BOARD_TOP + height, -y);
		// Scaled equally in x and z, so the unit fan becomes a circle of the given radius.
		Matrix.scaleM(modelMatrix, 0, radius, 1, radius);
		draw(disc, DISC_SEGMENTS + 2, GLES20.GL_TRIANGLE_FAN, r, g, b);
	}

	/** Draws vertices (x, y, z each) with modelMatrix in one colour. */
	void draw(FloatBuffer vertices, int count, int mode, float r, float g, float b) {
		// Uses the vpMatrix of the current frame, so draw() is meant to be called only from within
		// onDrawFrame.
		Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
		GLES20.glUniform4f(colorHandle, r, g, b, 1f);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glDrawArrays(mode, 0, count);
		GLES20.glDisableVertexAttribArray(positionHandle);
	}
}
