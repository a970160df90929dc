/*
 * Plans and plays one turn for a computer-controlled side as a state machine, advancing one step
 * on each strategize call while this player is current. The planning step works backwards from
 * corner target points to pieces and then to the disk (piece 0), chaining collisions and optional
 * border rebounds, to find a baseline spot and launch velocity, kept in diskposx/diskposy and
 * diskspeedx/diskspeedy. Later steps animate the disk sliding there and a pull-back, with pauses
 * between, then flag the renderer to shoot. Helpers hand results through shared fields
 * (speedx/speedy, the new* fields, xc/yc, sspeed*), so each must be read right after the call that
 * writes it.
 */
package com.evvabex.carrom3d;

import java.util.Random;

public class AutoPlayer implements CarromPlayer {
	GameEngine engine;
	GameController controller;
	GameRenderer renderer;
	int playerId, playerType;
	
	/**
	 * calculatePiecesRange must run here, before any planning, because it replaces the four-entry
	 * target arrays with the eight that findPieceForHoles indexes.
	 */
	AutoPlayer(GameEngine e, int id, int t) {
		engine = e;
		controller = engine.controller;
		renderer = engine.renderer;
		playerId = id;
		playerType = t;
		hitEnergyLoss = 1e-5f;
		calculatePiecesRange();
		state = 0;
		generator = new Random(System.currentTimeMillis());
	}
	
	@Override
	public void strategize() {
		if (engine.currentPlayer != playerId) return;
		// When a shot is found, findPieceForHoles has already moved state from 0 to 1, so this
		// increment lands on 2 and skips the first pause; the fallback leaves state at 0, so the
		// pause runs.
		if (state == 0) { findPieceForHoles();preparePause(10);state += 1; }
		else if (state == 1) { pauseIt(); }
		else if (state == 2) { prepareDiskMoveAnimation();state += 1; }
		else if (state == 3) { doDiskMoveAnimation(); }
		else if (state == 4) { preparePause(10);state += 1; }
		else if (state == 5) { pauseIt(); }
		else if (state == 6) { prepareShootingMotion();state += 1; }
		else if (state == 7) { doShootingMotion(); }
		else if (state == 8) { preparePause(10);state += 1; }
		else if (state == 9) { pauseIt(); }
		else { doShooting(); }
	}
	
	@Override
	public void reset() {
		state = 0;
	}
	
	/**
	 * Tries every target and candidate at the simplest level i before moving to the next, so a
	 * direct shot anywhere is preferred to any chained or rebounded one. For each candidate with a
	 * clear path to a target, it works out the speed the piece needs and then asks
	 * findPlaceForDisk, possibly after chaining through findSomeOtherPiece, for a disk spot; the
	 * first success ends the search.
	 */
	void findPieceForHoles() {
		int holeidx;
		int i, j, k, l;
		int k1, k2;
		int idx1;
		float xh, yh, xp, yp;
		float speed, cosalpha, sinalpha;
		// j's and k's shots, kept because each findSomeOtherPiece call overwrites the new* fields
		float ju, jcos, jsin, jx, jy, ku, kcos, ksin, kx, ky;
		boolean found = false;
		
		preProcess();
		// i % 4 is the number of other pieces used on the way, i >= 4 lets the disk rebound off the border
		for (i = 0; i < 8; i ++) {
			if (found) break;
			for (k1 = 0; k1 < 8; k1 ++) {
				if (found) break;
				holeidx = holesOrder[k1];
				xh = holesx[holeidx];
				yh = holesy[holeidx];
				for (k2 = 0; k2 < candidateCount; k2 ++) {
					if (found) break;
					idx1 = candidates[k2];
					if (renderer.presents[idx1] != 4) continue;
					xp = renderer.xposPieces[idx1];
					yp = renderer.yposPieces[idx1];
					if (!isNoInbetween(xp, yp, xh, yh, idx1, -1, 0.045f)) continue;
				
					// With a nonzero probLimit, the piece's required motion is computed from a
					// point beside its centre, not from the centre itself.
					addAccuracy(xp, yp, xh, yh);
					calculateBackSpeed(xh, yh, 0.0036f, accuX, accuY, 0.0018f);
					speed = (float) Math.sqrt(speedx * speedx + speedy * speedy);
					cosalpha = speedx / speed;
					sinalpha = speedy / speed;
					switch (i) {
					case 0:
					case 4:
						found = findPlaceForDisk(speed, cosalpha, sinalpha, accuX, accuY, idx1, i == 4);
						break;
					case 1:
					case 5:
						for (j = 1; j < 20; j ++) {
							if (found) break;
							if (idx1 == j || renderer.presents[j] != 4) continue;
							// Piece j would strike idx1; on success, findSomeOtherPiece leaves j's
							// required speed, direction and position in the new* fields for the
							// next link.
							if (!findSomeOtherPiece(speed, cosalpha, sinalpha, accuX, accuY, renderer.xposPieces[j], renderer.yposPieces[j], idx1, j)) continue;
							found = findPlaceForDisk(newu2, newcosalpha, newsinalpha, newx1, newy1, j, i == 5);
						}
						break;
					case 2:
					case 6:
						for (j = 1; j < 20; j ++) {
							if (found) break;
							if (idx1 == j || renderer.presents[j] != 4) continue;
							if (!findSomeOtherPiece(speed, cosalpha, sinalpha, accuX, accuY, renderer.xposPieces[j], renderer.yposPieces[j], idx1, j)) continue;
							ju = newu2; jcos = newcosalpha; jsin = newsinalpha; jx = newx1; jy = newy1;
							for (k = 1; k < 20; k ++) {
								if (found) break;
								if (idx1 == k || renderer.presents[k] != 4) continue;
								if (!findSomeOtherPiece(ju, jcos, jsin, jx, jy, renderer.xposPieces[k], renderer.yposPieces[k], k, j)) continue;
								found = findPlaceForDisk(newu2, newcosalpha, newsinalpha, newx1, newy1, k, i == 6);
							}
						}
						break;
					case 3:
					case 7:
						for (j = 1; j < 20; j ++) {
							if (found) break;
							if (idx1 == j || renderer.presents[j] != 4) continue;
							if (!findSomeOtherPiece(speed, cosalpha, sinalpha, accuX, accuY, renderer.xposPieces[j], renderer.yposPieces[j], idx1, j)) continue;
							ju = newu2; jcos = newcosalpha; jsin = newsinalpha; jx = newx1; jy = newy1;
							for (k = 1; k < 20; k ++) {
								if (found) break;
								if (idx1 == k || renderer.presents[k] != 4) continue;
								if (!findSomeOtherPiece(ju, jcos, jsin, jx, jy, renderer.xposPieces[k], renderer.yposPieces[k], k, j)) continue;
								ku = newu2; kcos = newcosalpha; ksin = newsinalpha; kx = newx1; ky = newy1;
								for (l = 1; l < 20; l ++) {
									if (found) break;
									if (idx1 == l || renderer.presents[l] != 4) continue;
									if (!findSomeOtherPiece(ku, kcos, ksin, kx, ky, renderer.xposPieces[l], renderer.yposPieces[l], l, k)) continue;
									found = findPlaceForDisk(newu2, newcosalpha, newsinalpha, newx1, newy1, l, i == 7);
								}
							}
						}
						break;
					}
					if (found) {
						state += 1;
						break;
					}
				}
			}
		}
		// No plan was found, so the disk goes near the middle of the baseline
		// (controller.findPlaceToDisk may shift it) and is aimed at the first candidate still
		// present, at 0.1089, the same cap tagDiskPosition enforces. If no candidate is present,
		// the disk speed keeps its previous value.
		if (!found) {
			controller.currentDiskxpos = (xa + xb) / 2;
			controller.currentDiskypos = (ya + yb) / 2;
			controller.findPlaceToDisk();
			diskposx = controller.currentDiskxpos;
			diskposy = controller.currentDiskypos;
			for (i = 0; i < candidateCount; i ++) {
				idx1 = candidates[i];
				if (renderer.presents[idx1] != 4) continue;
				xp = renderer.xposPieces[idx1];
				yp = renderer.yposPieces[idx1];
				float dist = controller.dist(diskposx, diskposy, xp, yp);
				diskspeedx = ((xp - diskposx) / dist) * 0.108899996f;
				diskspeedy = ((yp - diskposy) / dist) * 0.108899996f;
				return;
			}
			
		}
	}
	final int REDIR_START = 4;
	float xa, ya, xb, yb, xc, yc;
	/**
	 * For player ids 0 and 1, calculatePiecesRange replaces these defaults with eight-entry
	 * arrays.
	 */
	float[] holesx = new float[] { -0.063f, 0.063f, -0.063f, 0.063f };
	float[] holesy = new float[] { 0.063f, 0.063f, -0.063f, -0.063f };
	float accuX, accuY;
	/**
	 * preProcess shuffles entries 0–3 and 4–7 separately, so every ±0.837 point is tried before
	 * any ±0.963 point.
	 */
	int[] holesOrder = new int[] { 0,1,2,3,4,5,6,7 };
	final float HOLE_RADIUS = 0.063f;
	
	/**
	 * Normally the candidates are every own piece still present (presents == 4). Outside
	 * redPotState 3 and 13, a single remaining own piece with redPotState 0 makes piece 1 the only
	 * candidate. With fewer than five own pieces left and no more than the opponent has, piece 1
	 * is appended; for example, 3 own against 4 gives 3 - 4 = -1 < 1, so it joins.
	 */
	void preProcess() {
		int i, j, count;
		
		if (engine.redPotState == 3 || engine.redPotState == 13) {
			candidateCount = 0;
			for (i = smallPiece; i <= largePiece; i ++) {
				if (renderer.presents[i] == 4) {
					candidates[candidateCount ++] = i;
				}
			}
		}
		else {
			count = 0;
			for (i = smallPiece; i <= largePiece; i ++) {
				if (renderer.presents[i] == 4) {
					count ++;
				}
			}
			if (count == 1 && engine.redPotState == 0) {
				candidates[0] = 1;
				candidateCount = 1;
			}
			else {
				candidateCount = 0;
				for (i = smallPiece; i <= largePiece; i ++) {
					if (renderer.presents[i] == 4) {
						candidates[candidateCount ++] = i;
					}
				}
				if (count < 5) {
					j = 0;
					for (i = smallPieceOpp; i <= largePieceOpp; i ++) {
						if (renderer.presents[i] == 4) {
							j ++;
						}
					}
					if (count - j < 1) {
						candidates[candidateCount ++] = 1;
					}
				}
			}
		}
		
		// With no candidates, the shuffles and the accuracy step are skipped, so probLimit does
		// not advance that turn.
		if (candidateCount == 0) return;
		randomizeIntArray(candidates, 0, candidateCount - 1);
		randomizeIntArray(holesOrder, 0, 3);
		randomizeIntArray(holesOrder, 4, 7);
		initAccuracyProbabilities();
	}
	
	/**
	 * Advances the aim noise once per planned turn. Type 1 cycles 64, 32, 16, 8, 0, 64, because
	 * halving 8 gives 4, which is turned into 0, and a 0 restarts from the type's value. Type 2
	 * alternates 8 and 0, and other types stay at 0, which means exact aim.
	 */
	void initAccuracyProbabilities() {
		if (probLimit == 0) {
			if (playerType == 1) {
				probLimit = 64;
			}
			else if (playerType == 2) {
				probLimit = 8;
			}
			else {
				probLimit = 0;
			}
		}
		else {
			probLimit /= 2;
			if (probLimit == 4) {
				probLimit = 0;
			}
		}
	}
	
	/**
	 * Shifts (ax, ay) sideways, perpendicular to the line towards (bx, by). A nonzero probLimit
	 * never gives a zero shift, because idx falls in [-probLimit, -probLimit/2) or [probLimit/2,
	 * probLimit), so |coff| lies between 0.045/2.8 and 0.045/1.4 at every level. For example,
	 * probLimit 8 and idx 3 give 3 < 4, so idx becomes -5 and coff = -5*0.045/11.2 ≈ -0.020.
	 */
	void addAccuracy(float ax, float ay, float bx, float by) {
		if (probLimit == 0) {
			accuX = ax;
			accuY = ay;
			return;
		}
		int idx = generator.nextInt();
		if (idx < 0) idx = -idx;
		idx = idx % probLimit;
		if (idx < (probLimit / 2)) {
			idx = idx - probLimit;
		}
		float dist = controller.dist(ax, ay, bx, by);
		float coff = (idx * 0.045f) / (probLimit * 1.4f);
		accuX = ax + ((by - ay) / dist) * coff;
		accuY = ay + coff * (-((bx - ax) / dist));
	}
	
	/**
	 * Permutes arr[from..to] inclusive in place by swapping each position with a strictly later
	 * one, idx in [from+1, to], so the element at from always moves; for 0..3, the first swap
	 * picks 1, 2 or 3.
	 */
	void randomizeIntArray(int[] arr, int from, int to) {
		int idx, t;
		
		while (from < to) {
			idx = generator.nextInt();
			if (idx < 0) idx = -idx;
			idx = idx % (to - from);
			idx += (from + 1);
			t = arr[from];
			arr[from] = arr[idx];
			arr[idx] = t;
			from ++;
		}
	}
	
	/**
	 * Assigns own pieces (2–10 or 11–19), the opponent's range, the eight target points and the
	 * baseline ends (xa, ya)–(xb, yb). Player 1's values mirror player 0's through the centre, so
	 * xa > xb for player 1; other ids keep the defaults.
	 */
	void calculatePiecesRange() {
		if (playerId == 0) {
			smallPiece = 2;
			largePiece = 10;
			smallPieceOpp = 11;
			largePieceOpp = 19;
			holesx = new float[] { 0.83699995f, -0.83699995f, 0.83699995f, -0.83699995f, 0.963f, -0.963f, 0.963f, -0.963f };
			holesy = new float[] { 0.83699995f, 0.83699995f, -0.83699995f, -0.83699995f, 0.963f, 0.963f, -0.963f, -0.963f };
			xa = -0.543f;
			ya = -0.619f;
			xb = 0.543f;
			yb = -0.619f;
		}
		else if (playerId == 1) {
			smallPiece = 11;
			largePiece = 19;
			smallPieceOpp = 2;
			largePieceOpp = 10;
			holesx = new float[] { -0.83699995f, 0.83699995f, -0.83699995f, 0.83699995f, -0.963f, 0.963f, -0.963f, 0.963f };
			holesy = new float[] { -0.83699995f, -0.83699995f, 0.83699995f, 0.83699995f, -0.963f, -0.963f, 0.963f, 0.963f };
			xa = 0.543f;
			ya = 0.619f;
			xb = -0.543f;
			yb = 0.619f;
		}
	}
	
	float speedx, speedy;
	/**
	 * Runs the motion backwards from start towards end: starting at initspeed, each step covers
	 * the current speed and then adds decel, until the distance is used up. speedx/speedy end up
	 * as the velocity needed at end to reach start still moving at initspeed, pointing from end to
	 * start. For example, distance 0.01, initspeed 0.0036 and decel 0.0018 leave 0.0064, then
	 * 0.001, then below zero, giving 0.009.
	 */
	void calculateBackSpeed(float startx, float starty, float initspeed, float endx, float endy, float decel) {
		float dist = controller.dist(startx, starty, endx, endy);
		float cos = (startx - endx) / dist;
		float sin = (starty - endy) / dist;
		float s = initspeed;
		float sx = s * cos;
		float sy = s * sin;
		while (dist > 0) {
			dist -= (float) Math.sqrt(sx * sx + sy * sy);
			sx += decel * cos;
			sy += decel * sin;
		}
		speedx = sx;
		speedy = sy;
	}
	
	// traces the path backwards until it first hits the border and keeps the rebound point and speed
	boolean calculateSpeedAtBoarder(float startx, float starty, float costh, float sinth, float startspeed, float decel, float radius, int idr) {
		float s = startspeed;
		float cos = costh;
		float sin = sinth;
		float sx = s * cos;
		float sy = s * sin;
		boolean reverseAt;
		// The crossing test uses ±(0.9 - radius), the same bounds as invalidPosition.
		float limit = 0.9f - radius;
		float nextx = startx;
		float nexty = starty;
		float x, y;
		do {
			x = nextx - sx;
			y = nexty - sy;
			sx += decel * cos;
			sy += decel * sin;
			reverseAt = true;
			if (x > limit) {
				nextx = limit - (x - limit);
				// Here sx is negative, so -sx + 0.01 grows its magnitude: going backwards, each
				// rebound is traced as costing that component 0.01.
				sx = -sx + 0.01f;
			}
			else if (x < -limit) {
				nextx = -limit + (-limit - x);
				sx = -sx - 0.01f;
			}
			else {
				reverseAt = false;
				nextx = x;
			}
			if (y >= limit) {
				nexty = limit - (y - limit);
				sy = -sy + 0.01f;
				reverseAt = true;
			}
			else if (y <= -limit) {
				nexty = -limit + (-limit - y);
				sy = -sy - 0.01f;
				reverseAt = true;
			}
			else {
				nexty = y;
			}
		} while (!reverseAt);

		
		// The clear-path check runs from the raw crossing point, while the mirrored point is what
		// gets stored for the next trace.
		if (!isNoInbetween(x, y, startx, starty, idr, -1, 0.063f)) return false;
		
		newx4 = nextx;
		newy4 = nexty;
		newv1 = (float) Math.sqrt(sx * sx + sy * sy);
		newcosbeta = sx / newv1;
		newsinbeta = sy / newv1;
		
		return true;
	}
	
	/**
	 * Reports whether the segment from (bx, by) to (ignorex, ignorey) is clear of every present
	 * piece 1–19 other than idc1 and idc2, where -1 excludes none. Using
	 * controller.costheta/sintheta from findangles, a piece blocks when disti*costheta falls
	 * between -radius2 and the segment end, with a margin, and |disti*sintheta| is under 0.045 +
	 * radius2 + 0.009. Piece 0 is never tested.
	 */
	boolean isNoInbetween(float bx, float by, float ignorex, float ignorey, int idc1, int idc2, float radius2) {
		float dist = controller.dist(bx, by, ignorex, ignorey);
		for (int i = 1; i < 20; i ++) {
			if (idc1 == i || idc2 == i || renderer.presents[i] != 4) continue;
			float xi = renderer.xposPieces[i];
			float yi = renderer.yposPieces[i];
				
			float disti = controller.dist(bx, by, xi, yi);
			controller.findangles(ignorex - bx, ignorey - by, xi - bx, yi - by);
			if ((!(controller.costheta * disti < -radius2) && !((disti - 0.045f - radius2 - 0.009000001f) * controller.costheta > dist)) && ((disti * controller.sintheta >= 0 ? (disti * controller.sintheta) : -(disti * controller.sintheta)) < 0.045f + radius2 + 0.009000001f)) return false;
		}
		return true;
	}
	
	/**
	 * Puts the disk centre 0.108 behind piece idx along alpha and tries cut angles 0, +1, -1, +2,
	 * -2 degrees and onward, so the disk travels at alpha minus the angle. With reflect, the path
	 * is first traced back through up to three border rebounds before the baseline is sought. The
	 * first angle giving a reachable, clear baseline spot that overlaps no piece sets diskpos* and
	 * diskspeed*.
	 */
	boolean findPlaceForDisk(float u, float cosalpha, float sinalpha, float cx1, float cy1, int idx, boolean reflect) {
		float rx1 = cx1 - cosalpha * 0.108f;
		float ry1 = cy1 - 0.108f * sinalpha;
		if (invalidPosition(rx1, ry1, 0.063f)) return false;
				
		float ang = 0;
		boolean negate = true;
		boolean found = false;
		while (!found) {
			// tries the angles 0, +1, -1, +2, -2 ... degrees around the direct line
			if (negate) ang = -ang;
			else ang = (float) (-ang + (Math.PI / 180));
			negate = !negate;

			// Stops once the angle passes 1.501 rad, about 86 degrees.
			if (ang > 1.5009831567151233) break;
			float cos = (float) Math.cos(ang);
			float sin = (float) Math.sin(ang);
			// The required contact speed grows with the cut through 1/cos; for example, u = 0.1 at
			// angle 0 gives (0.0056 + 0.00001)/0.08 ≈ 0.0701.
			float v1 = (0.56f * u * u + hitEnergyLoss) / (0.8f * u * cos);
			// These are cos and sin of (alpha - ang) by the angle-difference formulas.
			float cosbeta = sinalpha * sin + cosalpha * cos;
			float sinbeta = sinalpha * cos - sin * cosalpha;

			if (reflect) {
				newx4 = rx1;
				newy4 = ry1;
				newcosbeta = cosbeta;
				newsinbeta = sinbeta;
				newv1 = v1;
				residual = 0;
				boolean tagged = false;
				// Each pass starts from the previous mirrored point, so each later try adds one
				// more rebound; only the first leg ignores piece idx.
				for (int tries = 0; tries < 3 && !tagged; tries ++) {
					if (!calculateSpeedAtBoarder(newx4, newy4, newcosbeta, newsinbeta, newv1, 0.001f, 0.063f, tries == 0 ? idx : -1)) break;
					tagged = tagDiskPosition(newx4, newy4, newcosbeta, newsinbeta, newv1, -1);
				}
				if (!tagged) continue;
			}
			else {
				residual = 0;
				if (!tagDiskPosition(rx1, ry1, cosbeta, sinbeta, v1, idx)) continue;
			}
			// A tagged spot within 0.108 of a present piece is rejected, and the loop moves on to
			// the next angle.
			if (!invalidDiskPosition(xc, yc)) {
				diskposx = xc;
				diskposy = yc;
				diskspeedx = sspeedx;
				diskspeedy = sspeedy;
				found = true;
			}
		}
		
		return found;
	}
	
	/**
	 * Works out what the piece at (cx2, cy2) must do to send the piece at (cx1, cy1) off at speed
	 * u along alpha. At impact its centre must be 0.09 behind that piece, inside the board,
	 * reachable along a clear path, and travelling within 60 degrees of alpha (cos >= 0.5). Its
	 * required impact speed is then carried back to (cx2, cy2).
	 */
	boolean findSomeOtherPiece(float u, float cosalpha, float sinalpha, float cx1, float cy1, float cx2, float cy2, int idx, int ignoreIdx) {
		float rx1 = cx1 - cosalpha * 0.09f;
		float ry1 = cy1 - 0.09f * sinalpha;
		if (invalidPosition(rx1, ry1, 0.045f)) return false;
		if (!isNoInbetween(rx1, ry1, cx2, cy2, idx, ignoreIdx, 0.045f)) return false;
		float dist = controller.dist(rx1, ry1, cx2, cy2);
		// This is the dot product of alpha with the unit vector from (cx2, cy2) to the impact
		// point.
		float cos = -cosalpha * ((cx2 - rx1) / dist) + (sinalpha * (-(cy2 - ry1) / dist));
		if (cos < 0.5) return false;
		// For example, u = 0.05 and cos = 1 give (0.005 + 0.00001)/0.1 ≈ 0.0501.
		float v1 = (2.0f * u * u + hitEnergyLoss) / (2.0f * u * cos);
		calculateBackSpeed(rx1, ry1, v1, cx2, cy2, 0.0018f);
		float sx = speedx;
		float sy = speedy;
		float s = (float) Math.sqrt(sx * sx + sy * sy);
		newu2 = s;
		newcosalpha = sx / s;
		newsinalpha = sy / s;
		newx1 = cx2;
		newy1 = cy2;
		return true;
	}
	
	/**
	 * Extends the disk's path backwards from the contact point (x3, y3) to the line y = ya. The
	 * spot must lie behind the contact point, be inside [xa, xb], avoid two bands near the ends,
	 * have a clear path, and need no more than 0.1089. On success, xc/yc hold the spot and
	 * sspeedx/sspeedy the launch velocity; with four players the line steps are skipped and xc/yc
	 * stay 0.
	 */
	boolean tagDiskPosition(float x3, float y3, float cosbeta2, float sinbeta2, float v1, int ignoreIDX) {
		// A path with sinbeta 0 runs parallel to the baseline and never meets it.
		if (sinbeta2 == 0) return false;
		float slope = cosbeta2 / sinbeta2;
		yc = 0;
		xc = 0;
		if (engine.playerCount != 4) {
			yc = ya;
			xc = x3 - ((y3 - ya) * slope);
			float dseast = (x3 - xc) * cosbeta2 + (y3 - ya) * sinbeta2;
			if (dseast <= 0) return false;
		}
		
		if (engine.playerCount != 4) {
			// currentPlayer equals playerId here, since strategize returns early otherwise. For
			// player 0 with xb = 0.543, the band 0.444 < xc < 0.523 and its mirror near xa are
			// refused, while spots within 0.02 of an end stay allowed.
			if (engine.currentPlayer == 0) {
				if (xc > xb) return false;
				if (xc < xa) return false;
				if (xc > xb - 0.036000002f - 0.063f && xc < xb - 0.02d) return false;
				if (xc < xa + 0.036000002f + 0.063f && xc > xa + 0.02d) return false;
			}
			else {
				if (xc < xb) return false;
				if (xc > xa) return false;
				if (xc > xa - 0.036000002f - 0.063f && xc < xa - 0.02d) return false;
				if (xc < xb + 0.036000002f + 0.063f && xc > xb + 0.02d) return false;
			}
		}
		
		if (!isNoInbetween(xc, yc, x3, y3, ignoreIDX, -1, 0.063f)) return false;
		
		// Decel 0.001 matches the disk traces in findPlaceForDisk, against 0.0018 used for pieces.
		calculateBackSpeed(x3, y3, v1, xc, yc, 0.001f);
		sspeedx = speedx;
		sspeedy = speedy;
		
		sspeed = (float) Math.sqrt(sspeedx * sspeedx + sspeedy * sspeedy);
		if (sspeed > 0.108899996f) return false;
		return true;
	}
	
	boolean invalidDiskPosition(float px, float py) {
		for (int i = 1; i < 20; i ++) {
			if (renderer.presents[i] != 4) continue;
			if (controller.dist(px, py, renderer.xposPieces[i], renderer.yposPieces[i]) < 0.10800001f) return true;
		}
		return false;
	}

	int smallPiece, largePiece;
	int smallPieceOpp, largePieceOpp;
	/**
	 * Step of strategize's machine: 0 plans, 1 pauses, 2–3 move the disk, 4–5 pause, 6–7 pull
	 * back, 8–9 pause, and 10 and above shoot; reset returns it to 0.
	 */
	int state;
	float newu2, newcosalpha, newsinalpha;
	float newx1, newy1;
	float newx4, newy4;
	float newv1, newcosbeta, newsinbeta;
	float diskposx, diskposy;
	float diskspeedx, diskspeedy;
	float sspeedx, sspeedy, sspeed;
	float totalShootingX, totalShootingY;
	/**
	 * stepI and steps are shared by the pauses and both animations, so only one of them can run at
	 * a time.
	 */
	int stepI, steps = 20;
	float residual;
	float xoffset, yoffset;
	int[] candidates = new int[16];
	int candidateCount;
	float hitEnergyLoss;
	Random generator;
	int probLimit = 0;
	
	void preparePause(int max) {
		steps = max;
		stepI = 0;
	}
	/**
	 * state advances only once stepI exceeds steps, so preparePause(10) lasts 11 calls.
	 */
	void pauseIt() {
		stepI ++;
		if (stepI > steps) {
			state += 1;
		}
	}
	void prepareDiskMoveAnimation() {
		stepI = 0;
		steps = 50;
		// The move from the disk's current place to diskpos* is split into 50 equal steps.
		xoffset = (diskposx - renderer.xposPieces[0]) / steps;
		yoffset = (diskposy - renderer.yposPieces[0]) / steps;
		renderer.presents[0] = 4;
		renderer.zRaised[0] = true;
		renderer.shootingMode = false ;
	}
	void doDiskMoveAnimation() {
		stepI ++ ;
		// The final step snaps to the exact target instead of adding another offset, so rounding
		// in the offsets cannot leave the disk off its spot.
		if (stepI >= steps) {
			renderer.zRaised[0] = false;
			renderer.xposPieces[0] = diskposx;
			renderer.yposPieces[0] = diskposy;
			state += 1;
			controller.nt_diskMoved = true;
			return;
		}
		renderer.xposPieces[0] += xoffset;
		renderer.yposPieces[0] += yoffset;
		controller.nt_diskMoved = true;
	}
	
	void prepareShootingMotion() {
		stepI = 0;
		steps = 50;
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.diskMoving = true;
		renderer.aboutToCancel = false;
		
		renderer.shootingX = 0.0f;
		renderer.shootingY = 0.0f;
		float s = (float) Math.sqrt(diskspeedx * diskspeedx + diskspeedy * diskspeedy);
		// The pull-back points opposite the shot with length speed/0.33 plus 0.045; at the 0.1089
		// cap that is 0.33 + 0.045 = 0.375.
		float totalx = -diskspeedx / 0.33f - diskspeedx / s * 0.045f ;
		float totaly = -diskspeedy / 0.33f - diskspeedy / s * 0.045f ;
		totalShootingX = totalx;
		totalShootingY = totaly;
		xoffset = totalx / steps;
		yoffset = totaly / steps;
	}
	void doShootingMotion() {
		stepI ++;
		if (stepI >= steps) {
			renderer.shootingX = totalShootingX;
			renderer.shootingY = totalShootingY;
			state += 1;
			controller.nt_shootingMoved = true;
			return;
		}
		renderer.shootingX += xoffset;
		renderer.shootingY += yoffset;
		controller.nt_shootingMoved = true;
	}
	/**
	 * Runs on every call from state 10 onward until reset sets state back to 0.
	 */
	void doShooting() {
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.diskMoving = false;
	}
	/**
	 * True when the centre lies outside the square of half-width 0.9 - radius, for example beyond
	 * ±0.837 for radius 0.063.
	 */
	boolean invalidPosition(float x, float y, float radius) {
		float limit = 0.9f - radius;
		if (x > limit || x < -limit || y > limit || y < -limit) return true;
		return false;
	}
}
