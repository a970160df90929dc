/*
 * Drives one carrom game. It turns touch and pinch input into board coordinates and tap, drag and
 * double-tap flags, owns the per-piece speeds and the turn and score state, and starts and stops a
 * GameController thread over that state. Piece positions and on-board flags live in the renderer's
 * arrays, which the methods here read and write directly. start must run first: it stops any
 * earlier controller, resets state, restores a saved board from the database, builds the player
 * list and only then starts the controller. stop or unsaveStop joins the thread before the board
 * is saved or invalidated, and the board can also be flattened to comma-separated text for a
 * remote peer and restored from it.
 */
package com.evvabex.carrom3d;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Date;

public class GameEngine {
	/**
	 * Database key under which savePieces writes the whole board as one comma-separated string and
	 * unsavePieces writes the marker "0".
	 */
	final static String DB_PIECES_KEY = "carromPieces";
	/**
	 * Player type that marks a remote network player; types from 1 up to but excluding this value
	 * get an AutoPlayer, and any other value gets no automatic player.
	 */
	final static int NETWORK_PLAYER_TYPE = 4;
	
	float startX;
	float startY;
	float diffX;
	float diffY;
	float currentX;
	float currentY;

	float density;
	CarromDbAdapter dbAdapter;
	GameConfig gameConfig;
	
	/**
	 * Velocity of each of the 20 pieces, indexed like the renderer's position arrays; a present
	 * piece counts as moving when its squared speed exceeds 0.001.
	 */
	float speedx[];
	float speedy[];
	
	
	
	int currentPlayer = 0;
	int playerCount = 2;
	boolean shootingProgress = false;
	
	boolean changeTurn = true;
	int redPotState = 0;
	int currentTurnWhites = 0;
	int currentTurnBlacks = 0;
	int dueWhites = 0;
	int dueBlacks = 0;
	int pocketedWhites = 0;
	int pocketedBlacks = 0;
	boolean notPlayed = true;
	int breakAtempts = 3;
	boolean strokeHitSomewhere = false;
	/**
	 * 0 while playing; 1 means player 0 won, and any other non-zero value means player 1 won, as
	 * read by showGameFinished and recordGameFinished.
	 */
	int gameFinished = 0;
	boolean automatic = false; //Current player whether computer or not
	
	boolean piecesMoving = false;
	boolean fixCamera = true;
	int fixCameraSide = 0;
	
	
	//Main 3d view 
	GameRenderer renderer;
	SoundThread soundThread;
	
	float diskAbsX; //Transient saving of Disk toch coords
	float diskAbsY;
	
	//Movement and animation 
	boolean moving = false;
	boolean startMoving = false;
	boolean diskTouched = false;
	boolean diskMoving = false;
	float diskStartX;
	float diskStartY;
	float diskCurrentX;
	float diskCurrentY;
	
	/**
	 * Double-tap progress on the striker: 0 idle, 1 first press, 2 first release within 500 ms, 3
	 * second press within 500 ms of the first press; state 3 is not cleared by the touch methods.
	 */
	int doubleTapState = 0;
	long timeStamp = 0; //for double tap on disk
	
	boolean middleTouched = false;
	boolean rotateTouched = false; //middle left of right
	boolean rightFromMiddle = false;
	
	/**
	 * Same progression for taps on the board, but the second tap must also land within squared
	 * distance 0.1 of the first.
	 */
	int boardDoubleTapState = 0;
	long boardTimestap = 0; //for double tap on board
	float boardTapx = 0; //for double tap on board
	float boardTapy = 0; //for double tap on board
	
	float lastLandedDiskX;
	float lastLandedDiskY;
	float placingDiskx;
	float placingDisky;
	boolean placingDisk = false;

	//Scaling
	float scaleFactor = 0.0f;
	boolean scaling = false;
	float lastScaleFactor = 1.0f;
	
	/**
	 * Scratch buffers reused by unproject, so a touch allocates no new arrays.
	 */
	float modelMatrix[] = new float[16];
	float[] invertedMatrix = new float[16];
	float[] transformMatrix = new float[16];
	float[] normalizedInPoint = new float[4];
	float[] outPoint = new float[4];
	/**
	 * Output of getWorldCoords and unproject; callers read the result from these fields instead of
	 * from a return value.
	 */
	float rayX = 0;
	float rayY = 0;
	float rayZ = 0;
	
	//Cache last camera setting for player
	float[] lastPlayedDiskPosx;
	float[] lastPlayedDiskPosy;
	float[] lastPlayedCameraAnglex;
	float[] lastPlayedCameraAngley;
	float[] lastPlayedCameraScale;
	float[] lastPlayedCameraDisp;
	
	/**
	 * Indexed by player; a null entry means no automatic player drives that slot.
	 */
	CarromPlayer[] autoPlayers;
	int[] playerTypes;
	NetworkPlayer networkPlayer;
	
	GameController controller;
	
	final static int MOUSE_MOVE_LIMIT = 3;
	
	ScoreUpadater updator = new ScoreUpadater(this);
	ToastDisplay toastDisplay = new ToastDisplay(this);
	GameActivity.PlaceholderFragment gameFragment;
	GameFinishDisplay finishDisplay;
	
	
	final static float COS30 = 0.8660254f;
	final static float SIN30 = 0.5f;
	
	
	/**
	 * Only allocates arrays and helpers; nothing is loaded and no thread runs until start is
	 * called.
	 */
	public GameEngine(  GameActivity.PlaceholderFragment gameFragment,  
				GameRenderer renderer, 
				float density, 
				CarromDbAdapter dbAdapter, 
				GameConfig gameConfig,
				SoundThread soundThread) {
		
		this.gameFragment = gameFragment;
		this.renderer = renderer;
		this.density = density;
		this.dbAdapter = dbAdapter;
		this.gameConfig = gameConfig;
		speedx = new float[20];
		speedy = new float[20];
		
		finishDisplay = new GameFinishDisplay(this);
		
		lastPlayedDiskPosx = new float[4];
		lastPlayedDiskPosy = new float[4];
		lastPlayedCameraAnglex = new float[4];
		lastPlayedCameraAngley = new float[4];
		lastPlayedCameraScale = new float[4];
		lastPlayedCameraDisp = new float[4];
		
		autoPlayers = new CarromPlayer[4];
		playerTypes = new int[4];
		this.soundThread = soundThread;
		
	}
	/**
	 * Joining the old controller first keeps two threads from driving the same fields, and the new
	 * controller starts last so it never sees half-loaded state; exceptions from join are ignored.
	 */
	public void start() {
		//Before start Stop last instance of engine thread if any
		if ( controller != null ) {
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {}
		}
		//Stop all the animation
		scaling = false;
		moving = false;
		// The reset must come before loadPieces, so values not restored from the save keep their
		// start values.
		initBeforeLoad(true);
		loadPieces();
		controller = new GameController(this);
		initAfterLoad(true);
		renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
		controller.start();
	}
	/**
	 * Puts every turn, rule and touch value back to its start value and marks all 20 pieces as
	 * present (4); cameraToo also resets the renderer's view.
	 */
	void initBeforeLoad(boolean cameraToo) {
		if ( cameraToo)
			renderer.initView();
		initValues();
		currentPlayer = 0;
		shootingProgress = false;
		renderer.shootingMode = false;
		notPlayed = true;
		renderer.showArcs = false;
		changeTurn = true;
		redPotState = 0;
		currentTurnBlacks = 0;
		currentTurnWhites = 0;
		dueBlacks = 0;
		dueWhites = 0;
		placingDisk = false;
		strokeHitSomewhere = false;
		breakAtempts = 3;
		gameFinished = 0;
		renderer.shootingX = 0;
		renderer.shootingY = 0;
		fixCamera = true;
		piecesMoving = false;
		
		for ( int i = 0; i < 20; i++) {
			speedx[i] = 0;
			speedy[i] = 0;
			renderer.presents[i] = 4;
		}
		if ( playerCount == 4 ) {
			lastPlayedDiskPosx[0] = 0;
			lastPlayedDiskPosy[0] = -0.619f;
			lastPlayedDiskPosx[1] = 0.619f;
			lastPlayedDiskPosy[1] = 0;
			lastPlayedDiskPosx[2] = 0;
			lastPlayedDiskPosy[2] = 0.619f;
			lastPlayedDiskPosx[3] = -0.619f;
			lastPlayedDiskPosy[3] = 0;
		} else {
			// Two-player default: the players face each other at y -0.619 and 0.619, with camera
			// tilts of -30 and 30.
			lastPlayedDiskPosx[0] = 0;
			lastPlayedDiskPosy[0] = -0.619f;
			lastPlayedDiskPosx[1] = 0;
			lastPlayedDiskPosy[1] = 0.619f;
			lastPlayedCameraAnglex[0] = -30;
			lastPlayedCameraAngley[0] = 0;
			lastPlayedCameraScale[0] = 1;
			lastPlayedCameraDisp[0] = 0;
			lastPlayedCameraAnglex[1] = 30;
			lastPlayedCameraAngley[1] = 0;
			lastPlayedCameraScale[1] = 1;
			lastPlayedCameraDisp[1] = 0;
		}
	}
	/**
	 * Derives counts and flags from the loaded state, and when playersToo is set also builds the
	 * player objects and picks the camera side.
	 */
	void initAfterLoad(boolean playersToo) {
		renderer.arrowWidth = gameConfig.guidingWidth/1000.0f;
		//First count pocketed pieces for special treatment
		pocketedWhites = 0;
		// Pieces 2 to 10 are counted as whites and 11 to 19 as blacks, nine each, with presence 0
		// meaning pocketed; index 0 is the striker disk and index 1 is in neither count.
		for ( int i = 2; i < 11; i++ ) {
			if ( renderer.presents[i] == 0) {
				pocketedWhites++;
			}
		}
		pocketedBlacks = 0;
		for ( int i = 11; i < 20; i++ ) {
			if ( renderer.presents[i] == 0)
				pocketedBlacks++;
		}
		//Check if any piece is moving
		for ( int i = 0; i < 20; i++ ) {
			// Only pieces still marked present (4) with squared speed above 0.001 count, and the
			// loop stops at the first one.
			if ( renderer.presents[i] == 4 && (speedx[i]*speedx[i] + speedy[i]*speedy[i] > 0.001)) {
				piecesMoving = true;
				break;
			}
		}
		gameFragment.updateScorePanelIndirect();
		if ( !playersToo)
			return;
		
		// Only the first playerCount slots are rebuilt; networkPlayer keeps the last network slot
		// found.
		for ( int i = 0; i < playerCount; i++ ) {
			playerTypes[i] = gameConfig.getPlayerType(i);
			if ( playerTypes[i] == NETWORK_PLAYER_TYPE ) {
				networkPlayer = new NetworkPlayer(this, i, playerTypes[i]);
				autoPlayers[i] = networkPlayer;
			} else if ( playerTypes[i] > 0 && playerTypes[i] < NETWORK_PLAYER_TYPE ) {
				autoPlayers[i] = new AutoPlayer(this, i, playerTypes[i]);
			} else {
				autoPlayers[i] = null;
			}
		}
		gameConfig.gameInProgress = true;
		//Board may be finished while loading; shown once the player types are known
		if ( gameFinished != 0) {
			showGameFinished(false);
		}
		
		updateAutoPlayerChange();
		
		
		// Order matters here: the config value is the default, a two-human game unfixes the
		// camera, table-top mode forces it on toward frontPlayer, and a network game finally
		// points it at the non-network side.
		fixCamera = gameConfig.cameraFixability;
		
		if ( playerTypes[0] == 0 && playerTypes[1] == 0 ) {// HUMAN_HUMAN game
			fixCamera = false;
		} else {
			if ( playerTypes[1] == 0 ) //Human player
				fixCameraSide = 1; 
			else
				fixCameraSide = 0;
		}
		//*If it is table top
		if ( gameConfig.tableTop ) {
			fixCamera = true;
			fixCameraSide = gameConfig.frontPlayer;
			lastPlayedCameraAnglex[0] = 0;
			lastPlayedCameraAnglex[1] = 0;
		}
			
		//*If it is online network player
		if ( gameConfig.isPlayingNetwok ) {
			if ( playerTypes[0] == NETWORK_PLAYER_TYPE ) {
				fixCameraSide = 1;
			} else if ( playerTypes[1] == NETWORK_PLAYER_TYPE ) {
				fixCameraSide = 0;
			}
		}
		
		renderer.showArrows = !gameConfig.hideArrow;
	}
	/**
	 * Any positive type counts as automatic, network players included, and this changes how onDown
	 * and onMove treat touches.
	 */
	void updateAutoPlayerChange() {
		//Set automatic or not
		if ( playerTypes[currentPlayer] > 0 )
			automatic = true;
		else
			automatic = false;
	}
	/**
	 * Joins the controller before saving so the board is not changed while it is written, then
	 * hides any finish screen.
	 */
	public void stop() {
		if ( controller != null ) {
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {}
		}
		savePieces();
		finishDisplay.hide();
		controller = null;
	}
	/**
	 * Same shutdown as stop, but writes the "0" marker so the next loadPieces starts a fresh
	 * board.
	 */
	public void unsaveStop() {
		if ( controller != null ) {
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {}
		}
		unsavePieces();
		finishDisplay.hide();
		controller = null;		
	}
	/**
	 * Clears touch, scale and turn flags; this also resets playerCount to 2, which loadPieces may
	 * then overwrite.
	 */
	void initValues() {
			
		diskTouched = false;
		diskMoving = false;
		
		doubleTapState = 0;
		timeStamp = 0;
		
		middleTouched = false;
		rotateTouched = false;
		rightFromMiddle = false;
		
		boardDoubleTapState = 0;
		boardTimestap = 0;
		boardTapx = 0; 
		boardTapy = 0; 
		
		placingDisk = false;
		
		scaleFactor = 0.0f;
		scaling = false;
		lastScaleFactor = 1.0f;
		
		breakAtempts = 3;
		strokeHitSomewhere = false;
		gameFinished = 0;
		
		automatic = false;
		piecesMoving = false;
		
		currentPlayer = 0;
		playerCount = 2;
		
		renderer.readyToShoot = false;
		renderer.showArrows = true;
	}
	//
	// Unified player helping public methods
	//
	//
	// Single Touch helper routines
	//	
	public void onDown(float x, float y ) {
		getWorldCoords(x,y);
		// The striker is hit when the squared distance from its centre is at most 0.031751998.
		// This test is skipped while a human player is ready to shoot, so such presses fall to the
		// board branch.
		if ( !( renderer.readyToShoot && !automatic ) && ((rayX-renderer.xposPieces[0])*(rayX-renderer.xposPieces[0])+(rayY-renderer.yposPieces[0])*(rayY-renderer.yposPieces[0])) <= 0.031751998f ) {
			diskStartX = rayX;
			diskStartY = rayY;
			diskAbsX = x;
			diskAbsY = y;
			// A computer player's press records coordinates and tap timing but never starts a drag
			// of the disk.
			if ( !automatic )
				diskTouched = true;
			//Check double tap
			if ( doubleTapState == 2 ) {
				// The 500 ms window is measured from the first press, so the press, the release
				// and the second press must all fit inside it.
				if ( System.currentTimeMillis() - timeStamp < 500 ) {
					doubleTapState = 3; 
				} else {
					doubleTapState = 0;
				}
			}
			if ( doubleTapState == 0 ) {
				timeStamp = System.currentTimeMillis();
				doubleTapState = 1;
			}
			
		} else {
			
			//Check double tap
			if ( boardDoubleTapState == 2 ) {
				if ( System.currentTimeMillis() - boardTimestap < 500 ) {
					// Example: a first tap at (0.1, 0.1) and a second at (0.3, 0.1) within 500 ms
					// give squared distance 0.04, below 0.1, so the state becomes 3.
					if ( ( (rayX - boardTapx)*(rayX - boardTapx) + (rayY - boardTapy)*(rayY - boardTapy) ) < 0.1 )
						boardDoubleTapState = 3; 
					else
						boardDoubleTapState = 0;
				} else {
					boardDoubleTapState = 0;
				}
			}
			if ( boardDoubleTapState == 0 ) {
				boardTapx = rayX;
				boardTapy = rayY;
				boardTimestap = System.currentTimeMillis();
				boardDoubleTapState = 1;
			}
			
			// A completed board double tap starts no drag and no ring touch.
			if ( boardDoubleTapState != 3 ) {
				// Squared distance from the board centre: up to 0.041006256 is the middle, and
				// before the first shot up to 0.14630626 is the rotate ring. Example: a tap at
				// (0.3, 0) gives 0.09, so it is a ring touch with rightFromMiddle set.
				if ( (rayX*rayX+rayY*rayY) <= 0.041006256f ) {
					middleTouched = true;
				} else if ( notPlayed && (rayX*rayX+rayY*rayY) <= 0.14630626f ) {
					if ( rayX > 0 )
						rightFromMiddle = true;
					else
						rightFromMiddle = false;
					rotateTouched = true;
				}
				startX = x;
				startY = y;
				startMoving = true;
			}
		}
	}
	public void onMove( float x, float y, int pointerId ) {
		// Pointer 0 drives the board drag before the shot and pointer 1 while readyToShoot, and an
		// automatic player's moves always pass.
		if ( ( pointerId == 0 && !renderer.readyToShoot ) || ( pointerId == 1 && renderer.readyToShoot ) || automatic ) {
			// A drag registers only after the finger leaves a box of density*3 pixels around the
			// press, for example 6 px at density 2.
			if ( startMoving && ( Math.abs(x - startX) > density*3 || Math.abs(y - startY) > density*3) ) {
				diffX = x - startX;
				diffY = y - startY;
				currentX = x;
				currentY = y;
				
				if (!moving )
					moving = true;
				// The side is recomputed on each move, so dragging across the centre line switches
				// the rotation direction.
				if ( rotateTouched ) {
					getWorldCoords(x,y);
					if ( rayX > 0 )
						rightFromMiddle = true;
					else
						rightFromMiddle = false;
				}
			}
		} 
		// Disk dragging follows pointer 0 in world coordinates, whatever the gate above decided.
		if ( pointerId == 0 ) {
			if ( diskTouched ) {
				getWorldCoords(x,y);
				diskCurrentX = rayX;
				diskCurrentY = rayY;
				if ( !automatic )
					diskMoving = true;
			}
		}
	}
	/**
	 * Ends drags and advances the double-tap states. A tap that did not move and did not hit the
	 * disk becomes a request to place the disk at the tapped point, unless shooting mode is on or
	 * the release was outside.
	 */
	public void onUp( float x, float y, int pointerId, boolean inside ) {
		if ( startMoving) {
			if ( pointerId == 0 && !moving && !diskTouched && !renderer.shootingMode && inside ) {
				getWorldCoords(x,y);
				placingDiskx = rayX;
				placingDisky = rayY;
				placingDisk = true;
			}
			startMoving = false;
			moving = false;
			middleTouched = false;
			rotateTouched = false;
		} 
		if ( pointerId == 0 && diskTouched ) {
			diskTouched = false;
			diskMoving = false;
			// A release within 500 ms of the first press moves to state 2; a later release resets
			// to 0.
			if ( doubleTapState == 1 ) {
				if ( System.currentTimeMillis() - timeStamp < 500 )
					doubleTapState = 2;
				else
					doubleTapState = 0;
			}
		}
		
		if ( boardDoubleTapState == 1 ) {
			if ( System.currentTimeMillis() - boardTimestap < 500 )
				boardDoubleTapState = 2;
			else
				boardDoubleTapState = 0;
		}
	}
	// 
	// Scale helper public methods
	//
	public void startScale() {
		// Each pinch starts from factor 1.
		scaleFactor = 1.0f;
		lastScaleFactor = 1.0f;
		scaling = true;
	}
	/**
	 * Both fields end up holding the latest factor from the gesture.
	 */
	public void onScale(float factor) {
		if ( (lastScaleFactor < 1.0f && factor > 1.0f) || (lastScaleFactor > 1.0f && factor < 1.0f) ) {
			lastScaleFactor = 1.0f;
		}
		scaleFactor = factor;
		lastScaleFactor = factor;
	}
	public void stopScale() {
		scaling = false;
	}
	
	//
	// Engine internal methods
	//
	void resetPieces() {
		float[] xposPieces = renderer.xposPieces;
		float[] yposPieces = renderer.yposPieces;
		// Carrom initial Positions
		xposPieces[0] = 0;
		yposPieces[0] = -0.619f;
		yposPieces[1] = 0;
		xposPieces[1] = 0;
		xposPieces[2] = 0.09f;
		yposPieces[2] = 0;
		xposPieces[3] = 0.18f;
		yposPieces[3] = 0;
		xposPieces[4] = -0.045f;
		yposPieces[4] = 0.07794229f;
		xposPieces[5] = -0.09f;
		yposPieces[5] = 0.15588458f;
		xposPieces[6] = -0.045f;
		yposPieces[6] = -0.07794229f;
		xposPieces[7] = -0.09f;
		yposPieces[7] = -0.15588458f;
		xposPieces[8] = -0.18f;
		yposPieces[8] = 0;
		xposPieces[9] = 0.09f;
		yposPieces[9] = -0.15588458f;
		xposPieces[10] = 0.09f;
		yposPieces[10] = 0.15588458f;
		xposPieces[11] = 0;
		yposPieces[11] = 0.15588458f;
		xposPieces[12] = 0.045f;
		yposPieces[12] = 0.07794229f;
		xposPieces[13] = 0.135f;
		yposPieces[13] = 0.07794229f;
		xposPieces[14] = 0;
		yposPieces[14] = -0.15588458f;
		xposPieces[15] = 0.045f;
		yposPieces[15] = -0.07794229f;
		xposPieces[16] = 0.135f;
		yposPieces[16] = -0.07794229f;
		xposPieces[17] = -0.135f;
		yposPieces[17] = 0.07794229f;
		xposPieces[18] = -0.09f;
		yposPieces[18] = 0;
		xposPieces[19] = -0.135f;
		yposPieces[19] = -0.07794229f;
	}
	/**
	 * Casts a ray from the touch pixel. Unprojecting at depth 0 and depth 1 gives two world
	 * points; the line through them is cut at world height y = 0.11 with t = (0.11 - y0) / (y1 -
	 * y0), and the hit's world x and negated world z become board x and y in rayX and rayY.
	 */
	void getWorldCoords(float xpos, float ypos) {
		rayX = xpos;
		rayY = ypos;
		rayZ = 0;
		unproject();
		float aBoardOrigx = rayX;
		float aBoardOrigy = rayY;
		float aBoardOrigz = rayZ;
		
		rayX = xpos;
		rayY = ypos;
		rayZ = 1;
		unproject();
		float aOrigOrigx = rayX;
		float aOrigOrigy = rayY;
		float aOrigOrigz = rayZ;
		
		rayY = 0.11f;
		rayX = aBoardOrigx + ( rayY - aBoardOrigy ) / ( aOrigOrigy - aBoardOrigy ) * ( aOrigOrigx - aBoardOrigx );
		rayZ = aBoardOrigz + ( rayY - aBoardOrigy ) / ( aOrigOrigy - aBoardOrigy ) * ( aOrigOrigz - aBoardOrigz ); 
		rayY = -rayZ;		
	}

	/**
	 * Maps the pixel in rayX and rayY, with depth in rayZ, back to world space through the inverse
	 * of projection times view, and writes the result over the same fields.
	 */
	public void unproject() {
		float h = renderer.screenHeight;
		float w = renderer.screenWidth;

		float x = rayX;
		// Screen y grows downward, so it is flipped before mapping. Example: on a 1080x1920
		// screen, pixel (540, 960) maps to normalized (0, 0).
		float yinvert = renderer.screenHeight-rayY;
		float z = rayZ;
		
		// transform the screen point to homogenous space
		normalizedInPoint[0] = (2.0f * x) / w - 1.0f;
		normalizedInPoint[1] = (2.0f * yinvert) / h - 1.0f;
		// Depth 0..1 maps to -1..1.
		normalizedInPoint[2] = 2.0f * z - 1.0f;
		normalizedInPoint[3] = 1.0f;

		// obtain the normalized 3D coordinates
		Matrix.multiplyMM(transformMatrix, 0, renderer.mViewMatrix, 0, modelMatrix , 0);
		Matrix.multiplyMM(transformMatrix, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
		Matrix.invertM(invertedMatrix, 0, transformMatrix, 0);
		
		Matrix.multiplyMV(outPoint, 0, invertedMatrix, 0, normalizedInPoint, 0);
		
		if (outPoint[3] == 0.0) {
			Log.e ("World coords", "ERROR!");
		}
		// Dividing by the w component undoes the perspective.
		rayX = outPoint[0] / outPoint[3];
		rayY = outPoint[1] / outPoint[3];
		rayZ = outPoint[2] / outPoint[3];
	}
	/**
	 * Restores the board written by savePieces. A missing, empty or "0" value, or a read that
	 * throws, falls back to resetPieces.
	 */
	void loadPieces() {
		//Load saved pieces positions
		String value = "";
		try {
			value = dbAdapter.getValue(DB_PIECES_KEY);
		}catch(Exception e) {}
		
		if (value != null && !"".equals(value) && !"0".equals(value)) {
			String[] tokens = value.split(",");
			// The expected count is 139: the marker, 40 positions, 40 speeds, 4 flags and counts,
			// 16 camera values, notPlayed, 8 disk positions, 20 presence flags and 9 board-state
			// values. Only the count is checked; a token that fails to parse throws out of this
			// method.
			if ( tokens.length != (1+20*2+20*2+4+4*4+1+4*2+20+9) ) {
				resetPieces();
				return;
			}
			// Token 0 is the leading marker and is skipped.
			int k = 1;
			for (int i = 0; i < 20; i++) {
				renderer.xposPieces[i] = Float.parseFloat(tokens[k++]);
				renderer.yposPieces[i] = Float.parseFloat(tokens[k++]);
			}
			for ( int i = 0; i < 20; i++) {
				speedx[i] = Float.parseFloat(tokens[k++]);
				speedy[i] = Float.parseFloat(tokens[k++]);
			}
			
			// Flags are true only for "1"; any other token reads as false.
			shootingProgress = "1".equals(tokens[k++]);
			currentPlayer = Integer.parseInt(tokens[k++]);
			playerCount = Integer.parseInt(tokens[k++]);
			
			renderer.shootingMode = "1".equals(tokens[k++]);
			for ( int i = 0; i < 4; i++) {
				lastPlayedCameraAnglex[i] = Float.parseFloat(tokens[k++]);
				lastPlayedCameraAngley[i] = Float.parseFloat(tokens[k++]);
				lastPlayedCameraScale[i] = Float.parseFloat(tokens[k++]);
				lastPlayedCameraDisp[i] = Float.parseFloat(tokens[k++]);
			}
			notPlayed = "1".equals(tokens[k++]);
			for ( int i = 0; i < 4; i++) {
				lastPlayedDiskPosx[i] = Float.parseFloat(tokens[k++]);
				lastPlayedDiskPosy[i] = Float.parseFloat(tokens[k++]);
			}
			for ( int i = 0; i < 20; i++) {
				renderer.presents[i] = Integer.parseInt(tokens[k++]);
			}
			//Board states now
			changeTurn = "1".equals(tokens[k++]);
			redPotState = Integer.parseInt(tokens[k++]);
			currentTurnWhites = Integer.parseInt(tokens[k++]);
			currentTurnBlacks = Integer.parseInt(tokens[k++]);
			dueWhites = Integer.parseInt(tokens[k++]);
			dueBlacks = Integer.parseInt(tokens[k++]);
			breakAtempts = Integer.parseInt(tokens[k++]);
			strokeHitSomewhere = "1".equals(tokens[k++]);
			gameFinished = Integer.parseInt(tokens[k++]);
		} else {
			resetPieces();
		}
	}
	/**
	 * Writes fields in exactly the order loadPieces reads them; any field added here needs the
	 * same slot there and a matching expected count.
	 */
	void savePieces() {
		//Remember the positions and save to database
		String value = "1";
		
		// Runs first so the current camera and a dragged disk are settled before they are written.
		savePreprocessing();
	
		for (int i = 0; i < 20; i++) {
			value += ",";
			value += renderer.xposPieces[i]; 
			value += ",";
			value += renderer.yposPieces[i];
			
		}
		
		for ( int i = 0; i < 20; i++) {
			value += ",";
			value += speedx[i]; 
			value += ",";
			value += speedy[i];
		}
		
		value += ",";
		value += shootingProgress ? "1" : "0";
		value += ",";
		value += currentPlayer;
		value += ",";
		value += playerCount;
		
		value += ",";
		value += renderer.shootingMode ? "1" : "0";
		for ( int i = 0; i < 4; i++) {
			value += ",";
			value += lastPlayedCameraAnglex[i];
			value += ",";
			value += lastPlayedCameraAngley[i];
			value += ",";
			value += lastPlayedCameraScale[i];
			value += ",";
			value += lastPlayedCameraDisp[i];
		}
		value += ",";
		value += notPlayed ? "1" : "0";
		for ( int i = 0; i < 4; i++ ) {
			value += ",";
			value += lastPlayedDiskPosx[i];
			value += ",";
			value += lastPlayedDiskPosy[i];
		}
		for ( int i = 0; i < 20; i++) {
			value += ",";
			value += renderer.presents[i];
		}
		//Board states now
		value += ",";
		value += changeTurn ? "1" : "0";
		value += ",";
		value += redPotState;
		value += ",";
		value += currentTurnWhites;
		value += ",";
		value += currentTurnBlacks;
		value += ",";
		value += dueWhites;
		value += ",";
		value += dueBlacks;
		value += ",";
		value += breakAtempts;
		value += ",";
		value += strokeHitSomewhere ? "1" : "0";
		value += ",";
		value += gameFinished;
		
		dbAdapter.addValue(DB_PIECES_KEY, value);
	}
	/**
	 * Only the current player's camera slot is refreshed; the other slots keep what they last
	 * held.
	 */
	void savePreprocessing() {
		//Store engine variables needed to store now
		lastPlayedCameraAnglex[currentPlayer] = renderer.xangle;
		lastPlayedCameraAngley[currentPlayer] = renderer.yangle;
		lastPlayedCameraScale[currentPlayer] = renderer.scale;
		lastPlayedCameraDisp[currentPlayer] = renderer.eyedisp;
		//If not in shooting mode and the disk is being dragged, put it back to the last landed position.
		if ( !renderer.shootingMode && diskMoving ) {
			renderer.xposPieces[0] = lastLandedDiskX;
			renderer.yposPieces[0] = lastLandedDiskY;
		}
	}
	
	void unsavePieces() {
		//Invalidate saved pieces
		dbAdapter.addValue(DB_PIECES_KEY, "0");
		gameConfig.gameInProgress = false;
	}
	/**
	 * Score panel updates run on the UI thread; nothing is posted when no fragment is attached.
	 */
	void updateScorePanel() {
		if ( gameFragment != null )
			gameFragment.getActivity().runOnUiThread(updator);
	}
	void showToast(String toast) {
		// The shared toastDisplay gets its text before it is posted, so the UI thread shows
		// whatever text is set when it runs.
		toastDisplay.setText(toast);
		if ( gameFragment != null )
			gameFragment.getActivity().runOnUiThread(toastDisplay);
	}
	/**
	 * With nextRoundAuto the finish display runs on the calling thread; otherwise it is posted to
	 * the UI thread. gameFinished 1 names player 0 the winner, and any other value names player 1.
	 */
	void showGameFinished(boolean nextRoundAuto) {
		String finishMessage = null;
		int winnerPlayerType;
		if ( gameFinished == 1 ) {
			finishMessage = gameConfig.getPlayerName(0);
			winnerPlayerType = playerTypes[0];
		} else {
			finishMessage = gameConfig.getPlayerName(1);
			winnerPlayerType = playerTypes[1];
		}
		finishDisplay.setWinner(finishMessage, winnerPlayerType);
		if ( nextRoundAuto ) {
			finishDisplay.run();
		} else {
			gameFragment.getActivity().runOnUiThread(finishDisplay);
		}
		gameConfig.gameInProgress = false;
	}
	/**
	 * Swaps the player ids and running scores together so each score stays with its player, then
	 * flips which side sits in front.
	 */
	void swapPlayers() {
		int tmp = gameConfig.player[0];
		gameConfig.player[0] = gameConfig.player[1]; 
		gameConfig.player[1] = tmp;
		
		tmp = gameConfig.score1;
		gameConfig.score1 = gameConfig.score2;
		gameConfig.score2 = tmp;
		
		if ( gameConfig.frontPlayer == 0)
			gameConfig.frontPlayer = 1;
		else
			gameConfig.frontPlayer = 0;
	}
	/**
	 * Adds the win to the running score and writes the match row with the leader first. It then
	 * adds the result to the competition record unless both slots hold the same player id.
	 */
	void recordGameFinished() {
		int player1id;
		int player2id;
		// gameId -1 means no row exists yet, so the running score starts from zero and a new row
		// is created.
		if (gameConfig.gameId == -1 ) {
			gameConfig.score1 = 0;
			gameConfig.score2 = 0;
		}	
		if ( gameFinished == 1 ) {
			gameConfig.score1++;
		} else {
			gameConfig.score2++;
		}
		player1id = gameConfig.player[0]; 
		player2id = gameConfig.player[1];
		String name1 = gameConfig.getPlayerName(0);
		String name2 = gameConfig.getPlayerName(1);
		int maxScore = gameConfig.score1;
		int minScore = gameConfig.score2;
		
		// Example: scores 2 and 3 store player 1's name with 3 first and player 0's name with 2; a
		// tie keeps player 0 first.
		if ( maxScore < minScore ) {
			maxScore = gameConfig.score2;
			minScore = gameConfig.score1;
			name1 = gameConfig.getPlayerName(1);
			name2 = gameConfig.getPlayerName(0);
		}
		
		try {
			Date currentDate = new Date();
			if (gameConfig.gameId == -1 ) {
				gameFragment.scoreDbAdapter.createEntry( currentDate, currentDate, name1, name2, maxScore, minScore);
				// The new row's id is taken as the largest id in the table.
				gameConfig.gameId = gameFragment.scoreDbAdapter.getMaxId();
			}	
			else
				gameFragment.scoreDbAdapter.updateKey(gameConfig.gameId, currentDate, name1, name2, maxScore, minScore);
		}catch ( Exception e ) {
			// A database failure only shows a toast; the competition record is still added.
			showToast("Failed to save the game board record...");
		}
		
		//add final scores for competition
		if ( player1id == player2id  ) return;
		int specialState;
		// redPotState 3 and 13 select special states 0 and 1; every other value gives 2.
		if ( redPotState == 3 )
			specialState = 0;
		else if ( redPotState == 13 )
			specialState = 1;
		else
			specialState = 2;
		gameConfig.addGame(player1id, player2id, gameFinished == 1, specialState );
	}
	/**
	 * Text for the remote peer: the prefix "0#", seven turn values, then x, y and presence for
	 * each of the 20 pieces, giving 67 comma-separated fields after the prefix.
	 */
	String remoteDump() {
		String state = "0#";
		state += currentPlayer;
		state += ",";
		state += notPlayed ? "1" : "0";
		state += ",";
		state += redPotState;
		state += ",";
		state += dueWhites;
		state += ",";
		state += dueBlacks;
		state += ",";
		state += breakAtempts;
		state += ",";
		state += gameFinished;
		for ( int i = 0; i < 20; i++ ) {
			state += ",";
			state += renderer.xposPieces[i];
			state += ",";
			state += renderer.yposPieces[i];
			state += ",";
			state += renderer.presents[i];
		}
		return state;
	}
	/**
	 * Reads the 67 fields in remoteDump's order, without its "0#" prefix. Too few fields, or a
	 * player index outside playerCount or playerTypes, leaves every field unchanged. A field that
	 * fails to parse throws, possibly after earlier fields were already set.
	 */
	void remoteRestoe(String message) {
		String[] tokens = message.split(",");
		if ( tokens.length < 7 + 20*3 )
			return;
		int k = 0;
		int player = Integer.parseInt(tokens[k++]);
		if ( player < 0 || player >= playerCount || player >= playerTypes.length )
			return;
		currentPlayer = player;

		notPlayed = "1".equals(tokens[k++]);
		redPotState = Integer.parseInt(tokens[k++]);
		dueWhites = Integer.parseInt(tokens[k++]);
		dueBlacks = Integer.parseInt(tokens[k++]);
		breakAtempts = Integer.parseInt(tokens[k++]);
		gameFinished = Integer.parseInt(tokens[k++]);
		for ( int i = 0; i < 20; i++ ) {
			renderer.xposPieces[i] = Float.parseFloat(tokens[k++]);
			renderer.yposPieces[i] = Float.parseFloat(tokens[k++]);
			renderer.presents[i] = Integer.parseInt(tokens[k++]);
		}
	}
	
}
