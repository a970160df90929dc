/*
 * Counts zero entries of the renderer's presents array in slots 2–10 and 11–19 into the engine's
 * white and black totals, then refreshes the score panel; any exception is ignored.
 */
package com.evvabex.carrom3d;

class ScoreUpadater implements Runnable
{
	GameEngine engine;
	
	public ScoreUpadater(GameEngine engine)
	{
		this.engine = engine;
	}
	public void run() {
		try 
		{
			// Calculate and update scores
			engine.pocketedWhites = 0;
			for(int i=2;i<11;i++) 
			{
				if(engine.renderer.presents[i]==0)
					engine.pocketedWhites++;
			}
			engine.pocketedBlacks = 0;
			for(int i=11;i<20;i++) 
			{
				if(engine.renderer.presents[i]==0)
					engine.pocketedBlacks++;
			}
			engine.gameFragment.updateScorePanel();
		} catch (Exception e) { }
	}
}
