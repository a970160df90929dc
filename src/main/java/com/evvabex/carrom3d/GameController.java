/*
 * A thread whose run loop sleeps FRAME_MS and calls frame() until done() sets the volatile flag,
 * skipping frames while the game fragment is not ready. Each frame moves the camera and then
 * either advances a running shot (movePieces, then endShot once it stops) or lets the current
 * player act: through strategize() for a machine or network player, through touches for the local
 * one. Touch input is read from GameEngine fields, and the board lives in GameRenderer's arrays
 * and GameEngine's speeds, so this thread writes the state that the GL thread draws. Network
 * messages go out on a single-thread executor, which keeps them in order and never waits inside a
 * frame.
 */
package com.evvabex.carrom3d;

import android.opengl.Matrix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one board, a frame every FRAME_MS until done(): turns the touches that GameEngine collects
 * into striker placing, aiming, shots and camera moves, lets machine and network players play
 * their turns, moves the pieces, applies the rules and sends the local player's moves to a
 * network peer.
 * <p>
 * Index 0 is the striker (the disk), 1 the red, 2..10 player 0's whites and 11..19 player 1's
 * blacks. Speeds are board units per frame. The physics uses only + - * / and sqrt, so two devices
 * that replay the same shot from the same board end with the same board.
 */
public class GameController extends Thread {
	/**
	 * About 50 frames a second; since speeds are per frame, changing this changes how fast shots
	 * play out.
	 */
	final static int FRAME_MS = 20;
	/**
	 * Half-width of the playing area: a body's centre is kept within WALL minus its radius, for
	 * example 0.9 - 0.045 = 0.855 for a piece.
	 */
	final static float WALL = 0.9f;
	final static float PIECE_RADIUS = 0.045f;
	final static float DISK_RADIUS = 0.063f;
	/**
	 * Pocket centres are at (±HOLE, ±HOLE); inHole picks the pocket of the point's quarter from
	 * the signs of x and y.
	 */
	final static float HOLE = 0.837f;
	final static float HOLE_RADIUS = 0.063f;
	/**
	 * Player 0's baseline is at y -0.619 and player 1's at +0.619; the striker slides along it
	 * between ±BASELINE_END.
	 */
	final static float BASELINE_Y = 0.619f;
	final static float BASELINE_END = 0.543f;
	/**
	 * Speed lost per frame, taken off the magnitude so the direction is kept; a body no faster
	 * than its friction stops.
	 */
	final static float PIECE_FRICTION = 0.0018f;
	final static float DISK_FRICTION = 0.001f;
	/**
	 * Only the ratio matters in collide: a striker and a piece share an overlap so that the
	 * striker moves 0.4/1.4 (about 0.29) of it and the piece the other 0.71.
	 */
	final static float PIECE_MASS = 0.4f;
	final static float DISK_MASS = 1f;
	/** Kinetic energy lost in a hit, as AutoPlayer.hitEnergyLoss assumes. */
	final static float HIT_ENERGY_LOSS = 1e-5f;
	/** Normal speed a wall takes, as AutoPlayer.calculateSpeedAtBoarder assumes. */
	final static float WALL_LOSS = 0.01f;
	/** Longest move in one physics step, well under a piece's radius, so nothing passes through. */
	final static float MAX_STEP = 0.01f;
	/**
	 * The longest aiming pull; a longer drag is scaled back to this length in the same direction.
	 */
	final static float MAX_PULL = 0.375f;
	/**
	 * A pull this short or shorter shoots nothing; it is also taken off the pull before
	 * SHOT_FACTOR applies.
	 */
	final static float PULL_DEADZONE = 0.045f;
	/**
	 * Shot speed is (pull - PULL_DEADZONE) * SHOT_FACTOR, so the longest pull gives (0.375 -
	 * 0.045) * 0.33 ≈ 0.109 per frame.
	 */
	final static float SHOT_FACTOR = 0.33f;
	/** How near the baseline a tap must be to place the striker there. */
	final static float TAP_REACH = 0.15f;
	/**
	 * A 100 dp drag turns or tilts the view 30 degrees; a 100 dp vertical drag from the middle
	 * changes scale by 0.5, with an upward drag zooming in.
	 */
	final static float DEGREES_PER_DP = 0.3f;
	final static float ZOOM_PER_DP = 0.005f;
	/**
	 * The tilt a board double tap restores, negative on player 0's side.
	 */
	final static float TILT = 30f;
	/**
	 * Moves go out every 5th frame (10 a second at 20 ms) and pings every 150th (every 3 seconds).
	 */
	final static int SEND_FRAMES = 5;
	final static int PING_FRAMES = 150;

	GameEngine engine;
	GameRenderer renderer;
	/**
	 * done() may run on another thread; volatile makes the loop see the change at its next check.
	 */
	volatile boolean done = false;

	/**
	 * Set by findangles for its callers to read.
	 */
	float costheta, sintheta;
	/**
	 * Working place for findPlaceToDisk: placeDisk writes the wanted spot here, and
	 * findPlaceToDisk moves it to a free one.
	 */
	float currentDiskxpos, currentDiskypos;
	/**
	 * Each flag means the ring, the striker place or the aim changed since the last send;
	 * sendMoves clears all three every SEND_FRAMES frames, whether it sent or not.
	 */
	boolean nt_diskMoved, nt_shootingMoved, nt_rotated;
	/**
	 * Set once this aim's pull has left PULL_DEADZONE, so that bringing the pull back inside marks
	 * the aim as about to cancel.
	 */
	boolean diskEscapedThreashold;

	/**
	 * engine.diffX and diffY are totals since the drag began; keeping the last totals lets each
	 * frame apply only the new part.
	 */
	float lastDiffX, lastDiffY;
	/**
	 * The finger's screen angle about the board's centre at the last frame; NaN when no drag is
	 * under way, so turnRing starts measuring from the drag's start point.
	 */
	double ringAngle = Double.NaN;
	/**
	 * Counts only frames that actually ran; used for the send and ping intervals.
	 */
	int frames;
	final ExecutorService sender = Executors.newSingleThreadExecutor();

	GameController(GameEngine engine) {
		this.engine = engine;
		this.renderer = engine.renderer;
	}

	void done() {
		done = true;
	}

	@Override
	public void run() {
		// Shows the saved view of the side that owns the camera before the first frame.
		showView(engine.fixCamera ? engine.fixCameraSide : engine.currentPlayer);
		while (!done) {
			sleepMe(FRAME_MS);
			// While the fragment is not ready, frames are skipped rather than run late, and they
			// are not counted.
			if (engine.gameFragment != null && !engine.gameFragment.controllerReadyToGo) continue;
			frame();
		}
		// Already queued sends still run, but no new ones are accepted.
		sender.shutdown();
	}

	void frame() {
		frames++;
		moveCamera();
		// While a shot runs, only the camera and the physics move; touches and players wait until
		// movePieces reports a stop and endShot has run.
		if (engine.shootingProgress || engine.piecesMoving) {
			if (!movePieces()) endShot();
			return;
		}
		// Once the game is over, no player acts and nothing is sent.
		if (engine.gameFinished != 0) return;
		int player = engine.currentPlayer;
		// Positive player types are not played by touch; a null autoPlayers entry leaves such a
		// turn idle here.
		if (engine.playerTypes[player] > 0) {
			if (engine.autoPlayers[player] != null) engine.autoPlayers[player].strategize();
		} else if (!engine.automatic) {
			handleTouches(player);
		}
		// A shot fires when an aim is set and the finger is up (diskMoving false); release() can
		// still turn it into a cancel.
		if (renderer.shootingMode && renderer.readyToShoot && !engine.diskMoving) release();
		readyArrows();
		sendMoves();
	}

	/** The local player's striker: drag or tap to place it, double tap to aim, pull to shoot. */
	void handleTouches(int player) {
		float y = baselineY(player);
		if (!renderer.shootingMode) {
			// Dragging: the striker follows the finger's x, clamped to the baseline ends, and is
			// raised while it overlaps a piece.
			if (engine.diskMoving) {
				float x = Math.max(-BASELINE_END, Math.min(BASELINE_END, engine.diskCurrentX));
				// Only a real change marks the place for sending.
				if (x != renderer.xposPieces[0] || y != renderer.yposPieces[0]) nt_diskMoved = true;
				renderer.xposPieces[0] = x;
				renderer.yposPieces[0] = y;
				renderer.zRaised[0] = overlaps(x, y);
				// lastLandedDisk keeps the last place where the striker could rest.
				if (!renderer.zRaised[0]) {
					engine.lastLandedDiskX = x;
					engine.lastLandedDiskY = y;
				}
			} else if (renderer.zRaised[0]) {
				placeDisk(renderer.xposPieces[0], y);
			}
			// A tap is consumed once and moves the striker only when near the baseline; for
			// example, a tap at y -0.5 for player 0 is 0.119 away and counts.
			if (engine.placingDisk) {
				engine.placingDisk = false;
				if (Math.abs(engine.placingDisky - y) < TAP_REACH) placeDisk(engine.placingDiskx, y);
			}
		}
		// State 3 is taken as a finished double tap and reset to 0; it switches between placing
		// and aiming, except while the striker is raised over a piece.
		if (engine.doubleTapState == 3) {
			engine.doubleTapState = 0;
			if (!renderer.zRaised[0]) {
				renderer.shootingMode = !renderer.shootingMode;
				cancelAim();
				nt_diskMoved = true;
			}
		} else if (renderer.shootingMode && engine.diskMoving) {
			float sx = engine.diskCurrentX - renderer.xposPieces[0];
			float sy = engine.diskCurrentY - renderer.yposPieces[0];
			float pull = (float) Math.sqrt(sx * sx + sy * sy);
			if (pull > MAX_PULL) {
				sx = sx * MAX_PULL / pull;
				sy = sy * MAX_PULL / pull;
				pull = MAX_PULL;
			}
			if (pull > PULL_DEADZONE) diskEscapedThreashold = true;
			// A cancel is only armed after the pull has left the dead zone once and come back into
			// it.
			renderer.aboutToCancel = diskEscapedThreashold && pull <= PULL_DEADZONE;
			if (sx != renderer.shootingX || sy != renderer.shootingY) nt_shootingMoved = true;
			renderer.shootingX = sx;
			renderer.shootingY = sy;
			renderer.readyToShoot = true;
		}
	}

	/**
	 * Puts the striker at the free baseline spot nearest x, lowers it and marks the move for
	 * sending; the y argument is replaced by the current player's baseline.
	 */
	void placeDisk(float x, float y) {
		currentDiskxpos = x;
		currentDiskypos = y;
		findPlaceToDisk();
		renderer.xposPieces[0] = currentDiskxpos;
		renderer.yposPieces[0] = currentDiskypos;
		renderer.zRaised[0] = false;
		engine.lastLandedDiskX = currentDiskxpos;
		engine.lastLandedDiskY = currentDiskypos;
		nt_diskMoved = true;
	}

	/**
	 * Moves (currentDiskxpos, currentDiskypos) onto the current player's baseline, within its
	 * ends, to the nearest place where the striker overlaps no piece.
	 */
	void findPlaceToDisk() {
		float y = baselineY(engine.currentPlayer);
		float x = Math.max(-BASELINE_END, Math.min(BASELINE_END, currentDiskxpos));
		currentDiskypos = y;
		currentDiskxpos = x;
		// Tries x, then x+0.005, x-0.005, x+0.01 and so on outward, right before left, across the
		// whole baseline; if every spot overlaps, the clamped x is kept even though it overlaps.
		for (int k = 0; k * 0.005f <= 2 * BASELINE_END; k++) {
			for (int sign = 1; sign >= -1; sign -= 2) {
				float px = x + sign * k * 0.005f;
				if (px < -BASELINE_END || px > BASELINE_END || overlaps(px, y)) continue;
				currentDiskxpos = px;
				return;
			}
		}
	}

	/**
	 * Only pieces with presents 4 (on the board) count, and the striker at index 0 is skipped;
	 * bodies touch when their centres are less than 0.108 apart, compared squared.
	 */
	boolean overlaps(float x, float y) {
		float touch = DISK_RADIUS + PIECE_RADIUS;
		for (int i = 1; i < 20; i++) {
			if (renderer.presents[i] == 4 && distsq(x, y, renderer.xposPieces[i], renderer.yposPieces[i]) < touch * touch) return true;
		}
		return false;
	}

	float baselineY(int player) {
		return player == 0 ? -BASELINE_Y : BASELINE_Y;
	}

	/** The finger left the striker while aiming: shoot, or cancel a pull back onto the striker. */
	void release() {
		float pull = (float) Math.sqrt(renderer.shootingX * renderer.shootingX + renderer.shootingY * renderer.shootingY);
		// A pull at or inside the dead zone, or one marked for cancelling, ends aiming without a
		// shot.
		if (renderer.aboutToCancel || !(pull > PULL_DEADZONE)) {
			cancelAim();
			renderer.shootingMode = false;
			nt_diskMoved = true;
			return;
		}
		int player = engine.currentPlayer;
		float sx = renderer.shootingX, sy = renderer.shootingY;
		// The shot is sent before any speed is set, with the striker place and aim, so the peer
		// can replay the same shot.
		if (sending()) {
			send("10#" + renderer.xposPieces[0] + "," + renderer.yposPieces[0] + "," + sx + "," + sy + "#" + engine.remoteDump());
		}
		// The speed points opposite the pull, and factor scales the pull vector to length (pull -
		// PULL_DEADZONE) * SHOT_FACTOR; for example, a pull of 0.2 gives 0.155 * 0.33 ≈ 0.051 per
		// frame.
		float factor = (pull - PULL_DEADZONE) * SHOT_FACTOR / pull;
		engine.speedx[0] = -sx * factor;
		engine.speedy[0] = -sy * factor;
		// Remembered so that this player's next turn puts the striker back here.
		engine.lastPlayedDiskPosx[player] = renderer.xposPieces[0];
		engine.lastPlayedDiskPosy[player] = renderer.yposPieces[0];
		engine.notPlayed = false;
		engine.strokeHitSomewhere = false;
		engine.currentTurnWhites = 0;
		engine.currentTurnBlacks = 0;
		cancelAim();
		renderer.shootingMode = false;
		renderer.zRaised[0] = false;
		// Pending move flags are dropped, so no aim or place messages follow the shot message.
		nt_diskMoved = nt_shootingMoved = nt_rotated = false;
		engine.shootingProgress = true;
		engine.piecesMoving = true;
		engine.soundThread.playD((pull - PULL_DEADZONE) * SHOT_FACTOR);
	}

	/**
	 * Clears the aim and arrow state; turning shootingMode off is left to the caller.
	 */
	void cancelAim() {
		renderer.readyToShoot = false;
		renderer.aboutToCancel = false;
		renderer.arrowReady = false;
		renderer.shootingX = 0;
		renderer.shootingY = 0;
		diskEscapedThreashold = false;
	}

	void readyArrows() {
		float pull = (float) Math.sqrt(renderer.shootingX * renderer.shootingX + renderer.shootingY * renderer.shootingY);
		// The arrow shows only while aiming with a pull outside the dead zone.
		renderer.arrowReady = renderer.shootingMode && pull > PULL_DEADZONE;
	}

	/**
	 * One frame of the shot: friction, then the moves in steps of at most MAX_STEP with pockets,
	 * walls and hits at each step. Returns false once nothing moves.
	 */
	boolean movePieces() {
		float[] x = renderer.xposPieces, y = renderer.yposPieces;
		float[] vx = engine.speedx, vy = engine.speedy;
		float fastest = 0;
		// Friction comes first: each moving body on the board loses a fixed amount of speed, and a
		// body that is off the board or slower than its friction stops.
		for (int i = 0; i < 20; i++) {
			float speed = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]);
			float friction = i == 0 ? DISK_FRICTION : PIECE_FRICTION;
			if (renderer.presents[i] != 4 || speed <= friction) {
				vx[i] = 0;
				vy[i] = 0;
				continue;
			}
			vx[i] = vx[i] * (speed - friction) / speed;
			vy[i] = vy[i] * (speed - friction) / speed;
			fastest = Math.max(fastest, speed - friction);
		}
		// The only false return: nothing is moving, which ends the shot.
		if (fastest == 0) return false;
		// The step count comes from the fastest body, so no body moves more than MAX_STEP per
		// step; for example, a top speed of 0.109 gives 11 steps of about 0.0099.
		int steps = (int) (fastest / MAX_STEP) + 1;
		for (int step = 0; step < steps; step++) {
			for (int i = 0; i < 20; i++) {
				// pocket() sets presents to 0 at once, so a body pocketed earlier in this step is
				// skipped.
				if (renderer.presents[i] != 4) continue;
				x[i] += vx[i] / steps;
				y[i] += vy[i] / steps;
				if (inHole(x[i], y[i])) pocket(i);
			}
			// All moves first, then the walls, then each pair once (j > i); this fixed order makes
			// both devices compute the same result.
			for (int i = 0; i < 20; i++) {
				if (renderer.presents[i] == 4) bounceOffWalls(i);
			}
			for (int i = 0; i < 20; i++) {
				// When i is off the board, the inner loop ends at once.
				for (int j = i + 1; j < 20 && renderer.presents[i] == 4; j++) {
					if (renderer.presents[j] == 4) collide(i, j);
				}
			}
		}
		return true;
	}

	boolean inHole(float x, float y) {
		// Shifts the point by the pocket of its quarter; for example, (0.8, -0.82) becomes
		// (-0.037, 0.017), about 0.041 away, which is inside 0.063.
		float hx = x < 0 ? x + HOLE : x - HOLE;
		float hy = y < 0 ? y + HOLE : y - HOLE;
		return hx * hx + hy * hy < HOLE_RADIUS * HOLE_RADIUS;
	}

	void pocket(int i) {
		// The speed is read before it is zeroed, for the sound's strength.
		float speed = (float) Math.sqrt(engine.speedx[i] * engine.speedx[i] + engine.speedy[i] * engine.speedy[i]);
		renderer.presents[i] = 0;
		engine.speedx[i] = 0;
		engine.speedy[i] = 0;
		// A pocketed striker is not counted as a piece, and the red (index 1) goes into neither
		// tally; applyRules finds the red through presents[1].
		if (i == 0) {
			engine.soundThread.playDhole(speed);
			return;
		}
		if (i > 1 && i < 11) engine.currentTurnWhites++;
		else if (i > 10) engine.currentTurnBlacks++;
		engine.soundThread.playPhole(speed);
	}

	/**
	 * A body past the wall is reflected back inside by the same distance, and its normal speed
	 * reverses less WALL_LOSS; for example, a piece at x 0.86 with vx 0.05 goes to 0.85 with vx
	 * -0.04.
	 */
	void bounceOffWalls(int i) {
		float limit = WALL - (i == 0 ? DISK_RADIUS : PIECE_RADIUS);
		float[] x = renderer.xposPieces, y = renderer.yposPieces;
		float[] vx = engine.speedx, vy = engine.speedy;
		float hit = 0;
		if (x[i] > limit || x[i] < -limit) {
			float wall = x[i] > 0 ? limit : -limit;
			x[i] = 2 * wall - x[i];
			hit = Math.abs(vx[i]);
			// The sign comes from the wall, not from the speed, so a body already heading back is
			// still sent inward.
			vx[i] = -Math.signum(wall) * Math.max(0, hit - WALL_LOSS);
		}
		if (y[i] > limit || y[i] < -limit) {
			float wall = y[i] > 0 ? limit : -limit;
			y[i] = 2 * wall - y[i];
			// hit keeps the larger normal speed, so a corner gives one sound.
			hit = Math.max(hit, Math.abs(vy[i]));
			vy[i] = -Math.signum(wall) * Math.max(0, Math.abs(vy[i]) - WALL_LOSS);
		}
		if (hit == 0) return;
		if (i == 0) engine.soundThread.playDwall(hit);
		else engine.soundThread.playPwall(hit);
	}

	/** Separates two touching bodies and, when they approach, exchanges their normal speeds. */
	void collide(int i, int j) {
		float[] x = renderer.xposPieces, y = renderer.yposPieces;
		float[] vx = engine.speedx, vy = engine.speedy;
		// i is always less than j, so only i can be the striker.
		float touch = (i == 0 ? DISK_RADIUS : PIECE_RADIUS) + PIECE_RADIUS;
		float dx = x[j] - x[i], dy = y[j] - y[i];
		float d2 = dx * dx + dy * dy;
		// Bodies that are apart, or exactly on top of each other with no direction between them,
		// are left alone.
		if (d2 >= touch * touch || d2 == 0) return;
		float d = (float) Math.sqrt(d2);
		float nx = dx / d, ny = dy / d;
		float mi = i == 0 ? DISK_MASS : PIECE_MASS;
		float mj = PIECE_MASS;
		// The overlap is split in inverse proportion to mass, so the lighter body moves more.
		float overlap = touch - d;
		x[i] -= nx * overlap * mj / (mi + mj);
		y[i] -= ny * overlap * mj / (mi + mj);
		x[j] += nx * overlap * mi / (mi + mj);
		y[j] += ny * overlap * mi / (mi + mj);
		float approach = (vx[i] - vx[j]) * nx + (vy[i] - vy[j]) * ny;
		// Bodies that are already separating keep their speeds.
		if (approach <= 0) return;
		// With reduced mass mu, a lossless hit would give an impulse of 2 * mu * approach;
		// HIT_ENERGY_LOSS lowers the rebound part to sqrt(approach² - loss/mu), or to 0 when that
		// would go negative.
		float reduced = mi * mj / (mi + mj);
		float after = approach * approach - HIT_ENERGY_LOSS / reduced;
		float impulse = reduced * (approach + (after > 0 ? (float) Math.sqrt(after) : 0));
		vx[i] -= impulse / mi * nx;
		vy[i] -= impulse / mi * ny;
		vx[j] += impulse / mj * nx;
		vy[j] += impulse / mj * ny;
		// Only hits by the striker set strokeHitSomewhere, which applyRules reads for the break.
		if (i == 0) engine.strokeHitSomewhere = true;
		engine.soundThread.playDpiece(approach, 0.5f);
	}

	/** All has stopped: the rules, the next turn, its striker and its camera. */
	void endShot() {
		int player = engine.currentPlayer;
		// The rules run first, while currentPlayer is still the shooter.
		applyRules(player);
		engine.shootingProgress = false;
		engine.piecesMoving = false;
		// With changeTurn false, or a single player, the same player shoots again.
		int next = engine.changeTurn ? (player + 1) % engine.playerCount : player;
		if (next != player) {
			// The view is saved and swapped only when the turn passes; with a fixed camera, the
			// same side's view is saved and shown again.
			int owner = engine.fixCamera ? engine.fixCameraSide : player;
			saveView(owner);
			showView(engine.fixCamera ? engine.fixCameraSide : next);
		}
		engine.currentPlayer = next;
		// The striker comes back even if it was pocketed, at the next player's last striker place,
		// moved to a free spot.
		renderer.presents[0] = 4;
		renderer.shootingMode = false;
		cancelAim();
		placeDisk(engine.lastPlayedDiskPosx[next], engine.lastPlayedDiskPosy[next]);
		// placeDisk set the flag, and clearing it keeps the turn change from being sent as a
		// striker move.
		nt_diskMoved = false;
		if (engine.autoPlayers[next] != null) engine.autoPlayers[next].reset();
		engine.updateAutoPlayerChange();
		engine.updateScorePanel();
		// Without a gameConfig, nothing is recorded and no end screen is shown.
		if (engine.gameFinished != 0 && engine.gameConfig != null) {
			engine.recordGameFinished();
			engine.showGameFinished(false);
		}
	}

	/**
	 * Player 0 plays the whites, player 1 the blacks. Sets changeTurn, redPotState, the dues,
	 * breakAtempts and gameFinished from this shot's pockets. The striker and the red, when it was
	 * on the board, are out only if pocketed in this shot, so a board resumed halfway through a
	 * shot is judged the same.
	 */
	void applyRules(int player) {
		// presents 0 means pocketed; the red counts only while it was still in play (redPotState
		// 0).
		boolean diskPocketed = renderer.presents[0] == 0;
		boolean redPocketed = renderer.presents[1] == 0 && engine.redPotState == 0;
		boolean whites = player == 0;
		int own = whites ? engine.currentTurnWhites : engine.currentTurnBlacks;
		// redPotState is 0 while the red is in play, 1 or 11 while it waits for a cover after
		// whites or blacks pocketed it, and 3 or 13 once it is covered.
		int pending = whites ? 1 : 11;
		boolean keepTurn = false;
		if (diskPocketed) {
			// A foul: the red is not covered, and a pocketed piece comes back or is owed.
			if (redPocketed || engine.redPotState == pending) returnRed();
			// The foul costs one of the player's own pocketed pieces back to the centre, or a due
			// when none is pocketed yet.
			if (!returnPiece(whites)) {
				if (whites) engine.dueWhites++;
				else engine.dueBlacks++;
			}
		} else {
			// Each own piece pocketed pays off one due by bringing a pocketed piece back; for
			// example, with dueWhites 1 and two whites pocketed, one white returns and the dues
			// drop to 0.
			for (int paid = 0; paid < own; paid++) {
				if (whites && engine.dueWhites > 0 && returnPiece(true)) engine.dueWhites--;
				else if (!whites && engine.dueBlacks > 0 && returnPiece(false)) engine.dueBlacks--;
			}
			// The red alone waits for a cover, and the player shoots again.
			if (redPocketed && own == 0) {
				engine.redPotState = pending;
				keepTurn = true;
			} else if (redPocketed || engine.redPotState == pending) {
				if (own > 0) engine.redPotState = whites ? 3 : 13;
				else returnRed();
			}
			keepTurn |= own > 0;
		}
		// During the break, a shot that touches no piece uses up one attempt and keeps the turn
		// while attempts remain, unless the striker was pocketed; any hit ends the break.
		if (engine.breakAtempts > 0) {
			if (engine.strokeHitSomewhere) {
				engine.breakAtempts = 0;
			} else {
				engine.breakAtempts--;
				keepTurn |= !diskPocketed && engine.breakAtempts > 0;
			}
		}
		engine.changeTurn = !keepTurn;

		// The tallies are recounted from presents rather than added to, so returned pieces come
		// off them.
		engine.pocketedWhites = 0;
		engine.pocketedBlacks = 0;
		for (int i = 2; i < 20; i++) {
			if (renderer.presents[i] != 0) continue;
			if (i < 11) engine.pocketedWhites++;
			else engine.pocketedBlacks++;
		}
		// The game can only end after the red is covered; 1 means the whites win and 2 the blacks,
		// and when both colours are cleared, the shooter's colour wins.
		if (engine.redPotState == 3 || engine.redPotState == 13) {
			boolean whitesDone = engine.pocketedWhites == 9;
			boolean blacksDone = engine.pocketedBlacks == 9;
			if (whitesDone && (whites || !blacksDone)) engine.gameFinished = 1;
			else if (blacksDone) engine.gameFinished = 2;
		}
	}

	void returnRed() {
		engine.redPotState = 0;
		putNearCentre(1);
	}

	/** Brings one of the player's pocketed pieces back; false when none is pocketed. */
	boolean returnPiece(boolean whites) {
		for (int i = whites ? 2 : 11; i < (whites ? 11 : 20); i++) {
			if (renderer.presents[i] == 0) {
				putNearCentre(i);
				return true;
			}
		}
		return false;
	}

	/** Puts piece i at the free place nearest the centre, searched on a grid of 0.01. */
	void putNearCentre(int i) {
		// Scans a 121 by 121 grid from -0.6 to 0.6, skipping points no nearer than the best so far
		// before the overlap check, so a tie keeps the first point found; if no point is free, the
		// piece goes to the centre anyway.
		float bestX = 0, bestY = 0, best = Float.MAX_VALUE;
		float touch = 2 * PIECE_RADIUS;
		for (int gx = -60; gx <= 60; gx++) {
			for (int gy = -60; gy <= 60; gy++) {
				float px = gx * 0.01f, py = gy * 0.01f;
				float d = px * px + py * py;
				if (d >= best) continue;
				boolean free = true;
				// The piece itself and pieces off the board are ignored, and the striker (index 0)
				// is never checked.
				for (int j = 1; j < 20 && free; j++) {
					free = j == i || renderer.presents[j] != 4
							|| distsq(px, py, renderer.xposPieces[j], renderer.yposPieces[j]) >= touch * touch;
				}
				if (!free) continue;
				best = d;
				bestX = px;
				bestY = py;
			}
		}
		renderer.xposPieces[i] = bestX;
		renderer.yposPieces[i] = bestY;
		renderer.presents[i] = 4;
		engine.speedx[i] = 0;
		engine.speedy[i] = 0;
	}

	/**
	 * Board drags turn (left and right) and tilt (up and down) the view; drags from the middle,
	 * and pinches, zoom; before the first shot a drag around the ring of pieces turns the ring; a
	 * double tap on the board goes back to the default view. Table-top mode keeps the tilt.
	 */
	void moveCamera() {
		boolean tableTop = engine.gameConfig != null && engine.gameConfig.tableTop;
		if (engine.moving) {
			// A density of 0 or less falls back to 1, so drags are then measured in pixels.
			float density = engine.density > 0 ? engine.density : 1;
			float dx = (engine.diffX - lastDiffX) / density;
			float dy = (engine.diffY - lastDiffY) / density;
			lastDiffX = engine.diffX;
			lastDiffY = engine.diffY;
			// The ring turns only before the game's first shot, under a human's drag, with no shot
			// running.
			if (engine.rotateTouched && engine.notPlayed && !engine.automatic && !engine.shootingProgress) {
				turnRing();
			} else if (engine.middleTouched) {
				renderer.updateEye(0, 0, -dy * ZOOM_PER_DP, 0);
			} else {
				// The sign of xangle tells which side the camera is on, so the same drag tilts the
				// view the same way on screen from either side.
				float tilt = tableTop ? 0 : dy * DEGREES_PER_DP;
				renderer.updateEye(renderer.xangle > 0 ? tilt : -tilt, dx * DEGREES_PER_DP, 0, 0);
			}
		} else {
			// Reset so the next drag measures from its own start.
			lastDiffX = 0;
			lastDiffY = 0;
			ringAngle = Double.NaN;
		}
		// scaleFactor is consumed (set back to 1), so a pinch adds its change only once; for
		// example, a factor of 1.2 adds 0.2 times the current scale.
		float factor = engine.scaleFactor;
		if (engine.scaling && factor > 0 && factor != 1) {
			engine.scaleFactor = 1;
			renderer.updateEye(0, 0, renderer.scale * (factor - 1), 0);
		}
		if (engine.boardDoubleTapState == 3) {
			engine.boardDoubleTapState = 0;
			int owner = engine.fixCamera ? engine.fixCameraSide : engine.currentPlayer;
			renderer.xangle = tableTop ? 0 : owner == 0 ? -TILT : TILT;
			renderer.yangle = 0;
			renderer.scale = 1;
			renderer.updateEye(0, 0, 0, 0);
		}
	}

	/** Turns pieces 2..19 by the finger's turn about the board's centre on the screen. */
	void turnRing() {
		float[] vp = new float[16];
		float[] centre = new float[4];
		// Projects the board's centre to screen pixels, with y flipped, to measure the finger's
		// angle about it.
		Matrix.multiplyMM(vp, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
		Matrix.multiplyMV(centre, 0, vp, 0, new float[] {0, GameRenderer.BOARD_TOP, 0, 1}, 0);
		float cx = (centre[0] / centre[3] + 1) / 2 * renderer.screenWidth;
		float cy = renderer.screenHeight - (centre[1] / centre[3] + 1) / 2 * renderer.screenHeight;
		if (Double.isNaN(ringAngle)) ringAngle = Math.atan2(engine.startY - cy, engine.startX - cx);
		double angle = Math.atan2(engine.currentY - cy, engine.currentX - cx);
		// Screen y points down, so a turn to the left on the screen is a negative angle there.
		float turn = (float) (ringAngle - angle);
		ringAngle = angle;
		float cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
		// Only whites and blacks turn, while the red at index 1 stays; a piece within PIECE_RADIUS
		// of the centre is not moved.
		for (int i = 2; i < 20; i++) {
			float x = renderer.xposPieces[i], y = renderer.yposPieces[i];
			if (x * x + y * y <= PIECE_RADIUS * PIECE_RADIUS) continue;
			renderer.xposPieces[i] = x * cos - y * sin;
			renderer.yposPieces[i] = x * sin + y * cos;
		}
		nt_rotated = true;
	}

	void saveView(int player) {
		engine.lastPlayedCameraAnglex[player] = renderer.xangle;
		engine.lastPlayedCameraAngley[player] = renderer.yangle;
		engine.lastPlayedCameraScale[player] = renderer.scale;
		engine.lastPlayedCameraDisp[player] = renderer.eyedisp;
	}

	void showView(int player) {
		renderer.xangle = engine.lastPlayedCameraAnglex[player];
		renderer.yangle = engine.lastPlayedCameraAngley[player];
		renderer.scale = engine.lastPlayedCameraScale[player];
		renderer.eyedisp = engine.lastPlayedCameraDisp[player];
		renderer.updateEye(0, 0, 0, 0);
	}

	/** A network game's local turn (not the remote player's) with the link up. */
	boolean sending() {
		GameConfig gameConfig = engine.gameConfig;
		return gameConfig != null && gameConfig.isPlayingNetwok && engine.gameFragment != null
				&& engine.gameFragment.outputStream != null
				&& engine.playerTypes[engine.currentPlayer] != GameEngine.NETWORK_PLAYER_TYPE;
	}

	/**
	 * Sends the latest ring turn, striker place and aim a few times a second, and the client's
	 * ping. Messages of both sides share one count, so the client pings only in its own turns,
	 * when the host sends nothing.
	 */
	void sendMoves() {
		// The ping goes through the same executor, so it waits behind any queued sends.
		if (frames % PING_FRAMES == 0 && sending()) {
			final GameActivity.PlaceholderFragment fragment = engine.gameFragment;
			sender.execute(new Runnable() {
				public void run() {
					try {
						fragment.pingServer();
					} catch (Exception e) {
					}
				}
			});
		}
		if (frames % SEND_FRAMES != 0) return;
		if (sending()) {
			// Message codes: 1 carries the last black's place (index 19) after a ring turn, 2 the
			// striker place and 3 the aim, with fields joined by # and commas.
			if (nt_rotated) send("1#" + renderer.xposPieces[19] + "," + renderer.yposPieces[19]);
			if (nt_diskMoved) send("2#" + renderer.xposPieces[0] + "," + renderer.yposPieces[0]);
			if (nt_shootingMoved) send("3#" + renderer.shootingX + "," + renderer.shootingY);
		}
		// The flags are cleared even when nothing is sent, so a change is never sent late.
		nt_rotated = nt_diskMoved = nt_shootingMoved = false;
	}

	/** Sends in order on the sender thread; a failure closes the sockets so the link reconnects. */
	void send(final String message) {
		// The fragment is read now, so a later change of engine.gameFragment does not redirect
		// messages already queued.
		final GameActivity.PlaceholderFragment fragment = engine.gameFragment;
		sender.execute(new Runnable() {
			public void run() {
				try {
					fragment.sendOutMessage(message);
				} catch (Exception e) {
					fragment.closeSockets();
				}
			}
		});
	}

	float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(distsq(x1, y1, x2, y2));
	}

	float distsq(float x1, float y1, float x2, float y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	/** Sets costheta and sintheta of the angle from vector a to vector b. */
	void findangles(float ax, float ay, float bx, float by) {
		// lengths is |a| * |b|, and a zero vector gives angle 0. costheta is the dot product and
		// sintheta the cross product over it, so sintheta is positive when b lies
		// counter-clockwise of a; for example, a (1, 0) and b (0, 2) give 0 and 1.
		float lengths = (float) Math.sqrt((ax * ax + ay * ay) * (bx * bx + by * by));
		if (lengths == 0) {
			costheta = 1;
			sintheta = 0;
			return;
		}
		costheta = (ax * bx + ay * by) / lengths;
		sintheta = (ax * by - ay * bx) / lengths;
	}

	void sleepMe(int ms) {
		try {
			// An interrupt is swallowed, so the run loop stops only through done.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
