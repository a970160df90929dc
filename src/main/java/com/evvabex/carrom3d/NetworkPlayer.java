/*
 * Replays a remote opponent's moves on the local board from text messages of the form "code#data",
 * where the data field holds comma-separated numbers. processInput handles control codes 0, 20 and
 * 30 at once and queues the rest in a 32-slot ring buffer. strategize, called while this player's
 * turn is active, takes one queued message per call through doNextAction and then advances
 * whichever animation state is set by one frame. The prepare methods set the frame count and
 * per-frame increments shared in limit, frameCount, diskXInc and diskYInc, and the step methods
 * consume them until state returns to 0.
 */
package com.evvabex.carrom3d;

public class NetworkPlayer implements CarromPlayer {
	
	final float PIE=(float) Math.PI;
	/**
	 * Set by the prepare methods and put back to 0 by the step methods once frameCount reaches
	 * limit, or by resetQueue.
	 */
	int state=0; //0=idle, 1=rotating, 2=diskMoving, 3=shootingMove, 
	/**
	 * While true, sleepMe returns at once, so the blocking animation loops run without pausing;
	 * processInput holds it true while it handles codes 0, 10 and 20.
	 */
	boolean bequick=false;
	GameEngine engine;
	GameController controller;
	GameRenderer renderer;
	float[] xposPieces, yposPieces;
	/**
	 * Stored squared so handleOverlapping can compare it directly with controller.distsq without a
	 * square root.
	 */
	float diskPlusPieceradius;
	
	final int LIMIT=32;
	int rindex=0, windex=0, count=0;
	/**
	 * processInput writes at windex and doNextAction reads at rindex, both wrapping modulo LIMIT;
	 * count tells a full buffer from an empty one when the two indexes are equal.
	 */
	String buffer[]=new String[LIMIT];

	public NetworkPlayer(GameEngine engine, int playerId, int playerType){
		diskPlusPieceradius=0.10800001f;
		diskPlusPieceradius*=diskPlusPieceradius;
		this.engine=engine;
		this.controller=engine.controller;
		this.renderer=engine.renderer;
		this.playerId=playerId;
		this.playerType=playerType;
		state=0;
		xposPieces=renderer.xposPieces;
		yposPieces=renderer.yposPieces;
		rindex=0;
		windex=0;
		count=0;
		bequick=false;
	}

	
	@Override
	public void strategize() {
		// Queued messages wait until it is this player's turn.
		if(engine.currentPlayer!=playerId)
			return;
		try{
			doNextAction();
		}catch(Exception e){}
		//handle current performing tasks
		if(state==1)
			rotate();
		else if( state==2)
			diskMove();
		else if( state==3)
			shootingMove();
	}
	
	@Override
	public void reset() {
		state=0;
	}
	
	/**
	 * Adds the message into the queue
	 * @param inputString
	 */
	void processInput(String inputString){
		String[] cmdstr=inputString.split("#");
		// Restore holds the engine lock and waits until no shot or piece motion is in progress
		// before it loads the state in cmdstr[1] and restarts the engine.
		if("0".equals(cmdstr[0])){
			//restore game
			bequick=true;
			resetQueue();
			synchronized(engine){
				while(engine.shootingProgress || (engine.controller!=null && engine.piecesMoving == true))
					engine.gameFragment.sleepRandomeTime();
				engine.unsaveStop();
				engine.remoteRestoe(cmdstr[1]);
				engine.stop();
				engine.start();
			}
			bequick=false;
			return;
		}else if("10".equals(cmdstr[0])){
			//strike
			bequick=true;
			// A strike drops earlier pending moves and, since this branch does not return, is then
			// queued itself for doNextAction to replay.
			resetQueue();
			bequick=false;
		}else if("20".equals(cmdstr[0])){
			//play again
			bequick=true;
			resetQueue();
			boolean playerChanged=true;
			// If cmdstr[1] is missing or not a number, the exception is swallowed and
			// playerChanged stays true, so players are still swapped; they are kept only when the
			// loser is not a network player.
			try{
				int loser=Integer.parseInt(cmdstr[1]);
				if(engine.gameConfig.getPlayerType(loser)!=GameEngine.NETWORK_PLAYER_TYPE)
					playerChanged=false;
			}catch(Exception ex){}
			if(playerChanged)
				engine.swapPlayers();
			engine.gameFragment.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					engine.gameFragment.initPlayerLabels();
				}
			});
			engine.unsaveStop();
			engine.start();
			System.gc();
			bequick=false;
			engine.gameFragment.showToastLong("The network player requested you to play another game.");
			engine.gameFragment.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					engine.finishDisplay.hide();
				}
			});
			engine.gameFragment.showProgressDialog();
			engine.gameFragment.hideProgressDialog();
			return;
		}else if("30".equals(cmdstr[0])){
			//player quit the game
			engine.gameFragment.doneSockets=true;
			engine.gameFragment.showNetworkClosedDialog();
			return;
		}
		// Blocks the receiving thread until doNextAction frees a slot, so a queued message is not
		// overwritten.
		while(isfull()==true)
			engine.gameFragment.sleepRandomeTime();
		if("0".equals(cmdstr[0]))
			return;
		buffer[windex]=inputString;
		// The slot is filled before count is raised, so doNextAction never reads a slot that has
		// not been written.
		synchronized(this){
			windex=(windex+1)%LIMIT;
			count++;
		}
	}
	
	boolean isfull(){
		synchronized(this){
			return count==LIMIT;
		}
	}
	
	boolean isempty(){
		synchronized(this){
			return count==0;
		}
	}
	
	boolean doNextAction(){
		//check pending messages; checked and taken in one lock, so resetQueue cannot come between
		String message;
		synchronized(this){
			if(count==0)
				return false;
			message=buffer[rindex];
			rindex=(rindex+1)%LIMIT;
			--count;
		}
		synchronized(engine){
			String[]cmdstr=message.split("#");
			// cmdstr[1] is split for every queued code.
			String[]data=cmdstr[1].split(",");
			if("1".equals(cmdstr[0])){
				//rotate
				prepareRotation(Float.parseFloat(data[0]), Float.parseFloat(data[1]));
				return true;
			}else if("2".equals(cmdstr[0])){
				//disk move
				float dx=Float.parseFloat(data[0]);
				float dy=Float.parseFloat(data[1]);
				// finishCurrentTasks first completes a running animation of the other kind, so a
				// disk move never starts while the aim is mid-way.
				finishCurrentTasks(2);
				prepareDiskMove(dx, dy);
				return true;
			}else if("3".equals(cmdstr[0])){
				//shooting mode
				float dx=Float.parseFloat(data[0]);
				float dy=Float.parseFloat(data[1]);
				finishCurrentTasks(3);
				prepareShootingMove(dx, dy);
				return true;
			}else if("10".equals(cmdstr[0])){
				//shoot
				doShooting(Float.parseFloat(data[0]),
						Float.parseFloat(data[1]),
						Float.parseFloat(data[2]),
						Float.parseFloat(data[3]),
						cmdstr[3]
						);
			}
			// Code 10 reaches this point only after doShooting has finished its blocking loops;
			// unknown codes are consumed and ignored.
			return true;// for 10 and otherwise
		}
	}
	
	/**
	 * Drops pending messages and stops the current animation; the buffer slots keep their strings
	 * until later writes replace them.
	 */
	void resetQueue(){
		synchronized(this){
			rindex=0;
			windex=0;
			count=0;
			state=0;
		}
	}
	
	/**
	 * A disk move in progress is played out frame by frame before aiming starts. An aim in
	 * progress is animated back to (0,0) before a disk move, with aboutToCancel set once it is
	 * within 0.045 of the centre. A move of the same kind is simply replaced by the next prepare
	 * call.
	 */
	void finishCurrentTasks(int stateTask){
		if(stateTask==3){
			if(state==2){
				while(state!=0){
					diskMove();
					sleepMe();
				}
			}
		}else if(stateTask==2){
			if(state==3){
				prepareShootingMove(0.0f, 0.0f);
				while(state!=0){
					shootingMove();
					controller.readyArrows();
					float dist=(float)Math.sqrt(renderer.shootingX*renderer.shootingX+renderer.shootingY*renderer.shootingY);
					if(dist<0.045f)
						renderer.aboutToCancel=true;
					sleepMe();
				}
				renderer.arrowReady=false;
			}
		}
		
	}
	
	/**
	 * Pauses 20 through controller.sleepMe between frames of the blocking loops.
	 */
	void sleepMe(){
		if(bequick==true)
			return;
		controller.sleepMe(20);
	}
	
	int bound=120, limit=0, frameCount=0;
	float angleInc=0f;
	/**
	 * The signed angle runs from piece 19's direction to the target, with both divided by piece
	 * 19's radius. asin of the cross product lies in -π/2..π/2, and a negative dot product moves
	 * it to the obtuse side: asin 0.5 with a negative dot gives π-π/6. The angle is spread at one
	 * frame per π/120, so a half turn takes 120 frames and a quarter turn 60, with a minimum of 1.
	 */
	void prepareRotation(float tx, float ty){
		// Rotation is replayed only while engine.notPlayed is true.
		if (engine.notPlayed==false)
			return;
		float radius=(float)Math.sqrt(xposPieces[19]*xposPieces[19]+yposPieces[19]*yposPieces[19]);
		// Piece 19 at the origin gives no direction, so the command is ignored.
		if(radius==0)
			return;
		float ux0=xposPieces[19]/radius;
		float uy0=yposPieces[19]/radius;
		tx/=radius;
		ty/=radius;
		float crossProd=ux0*ty-tx*uy0;
		float rot=(float) Math.asin(crossProd);
		float dotProd=ux0*tx+uy0*ty;
		if(dotProd<0)
			rot= (rot>=0)?(PIE-rot):(-(rot+PIE));
		limit=(int)(bound*Math.abs(rot)/PIE);
		if(limit>bound)
			limit=bound;
		else if(limit==0)
			limit=1;
		frameCount=0;
		angleInc=rot/limit;
		//setup state
		state=1;
		// A one-frame rotation is applied at once instead of waiting for strategize.
		if(limit==1)
			rotate();
	}

	void rotate(){
		if (engine.notPlayed==false)
			return;
		// Turns entries 2 to 19 about the origin by angleInc each frame. Pieces within 0.045 of
		// the centre stay put, and a zero radius makes ux NaN, so the length test fails and that
		// piece is skipped.
		for(int i=2;i<20;i++){
			float radius=(float)Math.sqrt(xposPieces[i]*xposPieces[i]+yposPieces[i]*yposPieces[i]);
			float ux0=xposPieces[i]/radius;
			float uy0=yposPieces[i]/radius;
			float cos=(float)Math.cos(angleInc);
			float sin=(float)Math.sin(angleInc);
			float ux=ux0*cos-uy0*sin;
			float uy=ux0*sin+uy0*cos;
			if(ux*ux+uy*uy>0.9 && radius > 0.045f){
				xposPieces[i]=ux*radius;
				yposPieces[i]=uy*radius;
			}
		}
		if(++frameCount>=limit){
			state=0;
		}
	}

	float diskXInc=0.0f, diskYInc=0.0f;
	void prepareDiskMove(float tx, float ty){
		float dx=xposPieces[0];
		float dy=yposPieces[0];
		final float TLIMIT=120;
		// Frame count depends only on the x distance, at 120 frames per 2 units: x from -0.5 to
		// 0.5 gives 60 frames, clamped to 1..120. y moves in the same number of steps.
		limit=(int)(TLIMIT*Math.abs(dx-tx)/2.0f);
		if(limit>TLIMIT)
			limit=(int)TLIMIT;
		else if(limit==0)
			limit=1;
		frameCount=0;
		diskXInc=(tx-dx)/limit;
		diskYInc=(ty-dy)/limit;
		renderer.shootingMode=false;//in the transfer of being shooting to diskmove
		renderer.aboutToCancel=false;
		engine.diskMoving=true;
		//make readyToshoot and shootingMode false
		renderer.shootingMode=false;
		renderer.readyToShoot=false;
		renderer.shootingX=0.0f;
		renderer.shootingY=0.0f;
		//start immediatly
		state=2;
		if(limit==1)
			diskMove();
	}

	void diskMove(){
		xposPieces[0]+=diskXInc;
		yposPieces[0]+=diskYInc;
		//raise the disk if it overlaps a piece
		handleOverlapping();
		if(++frameCount>=limit)
			state=0;
	}
	
	/**
	 * zRaised[0] is set as soon as the disk is closer than the threshold to any piece whose
	 * presents value is 4, and cleared when none is.
	 */
	void handleOverlapping(){
		for(int i=1;i<20;i++)
			if(renderer.presents[i]==4){
				if( controller.distsq(xposPieces[0], yposPieces[0], xposPieces[i], yposPieces[i])<diskPlusPieceradius){
					renderer.zRaised[0]=true;
					return;
				}
			}
		renderer.zRaised[0]=false;
	}
	
	/**
	 * 
	 * @param tx
	 * @param ty
	 */
	void prepareShootingMove(float tx, float ty){
		float dx=renderer.shootingX;
		float dy=renderer.shootingY;
		renderer.zRaised[0]=false;//in case
		final float TLIMIT=30;
		// The aim animation takes 30 frames per 0.375 of summed x and y distance, clamped to
		// 1..30: moving the aim by (0.1, 0.0875) gives 15 frames.
		limit=(int)(TLIMIT*(Math.abs(dx-tx)+Math.abs(dy-ty))/0.375f);
		if(limit>TLIMIT)
			limit=(int)TLIMIT;
		else if(limit==0)
			limit=1;
		frameCount=0;
		diskXInc=(tx-dx)/limit;
		diskYInc=(ty-dy)/limit;
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		controller.diskEscapedThreashold=false;
		engine.diskMoving=true;
		renderer.aboutToCancel=false;
		state=3;
		if(limit==1)
			shootingMove();
	}

	void shootingMove(){
		renderer.shootingX+=diskXInc;
		renderer.shootingY+=diskYInc;
		if(++frameCount>=limit)
			state=0;
	}
	
	void doShooting(float dx,float dy,float tx,float ty,String rdata){
		// The disk is first slid to the sent position only when it is more than 0.3 away; smaller
		// gaps are not animated.
		if(controller.dist(dx, dy, xposPieces[0], yposPieces[0])>0.3){
			prepareDiskMove(dx, dy);
			while(state!=0){
				diskMove();
				sleepMe();
			}
		}
		engine.remoteRestoe(rdata);
		prepareShootingMove(tx, ty);
		while(state!=0){
			shootingMove();
			controller.readyArrows();
			sleepMe();
		}
		renderer.shootingX=tx; renderer.shootingY=ty; // the sum of the steps may miss the sent aim by a rounding
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.diskMoving=false;
	}
	
	int playerId;
	int playerType;
	
}
