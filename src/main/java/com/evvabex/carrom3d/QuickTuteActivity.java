/*
 * Hosts a short tips screen built on the tutorial fragment from TuteActivity. The fragment starts
 * the tutorial engine at step 3 and relabels the shared buttons, so Previous replays and Next
 * switches to the full tutorial. When revertView leaves step 3, the buttons get back their
 * tutorial labels and the parent's step-by-step behaviour.
 */
package com.evvabex.carrom3d;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

public class QuickTuteActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quicktute);
	}

	public static class PlaceholderFragment extends com.evvabex.carrom3d.TuteActivity.PlaceholderFragment{
		// my buttons	
		Button replayButton,prevButton,nextButton, skipButton;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView=super.onCreateView(inflater, container, savedInstanceState);
			// Routes prev and next clicks to this subclass's onClick, so the step-3 overrides
			// below take effect.
			rootView.findViewById(R.id.button_prev).setOnClickListener(this);
			rootView.findViewById(R.id.button_next).setOnClickListener(this);
			return rootView;
		}
		
		@Override
		public void onClick(View v){
			if(v.getId()==R.id.button_prev)
				onClickPrev(v);
			else if( v.getId()==R.id.button_next)
				onClickNext(v);
			else
				super.onClick(v);
		}
		
		@Override
		public void onResume(){
			// The views are adjusted before the engine starts at step 3.
			super.secondaryOnResume();
			adjustView();
			this.tuteEngine.step=3;
			this.tuteEngine.start();
		}

		void adjustView(){
			replayButton=(Button)getView().findViewById(R.id.button_restart);
			prevButton=(Button)getView().findViewById(R.id.button_prev);
			nextButton=(Button)getView().findViewById(R.id.button_next);
			skipButton=(Button)getView().findViewById(R.id.button_skip);
			this.moreText.setVisibility(View.INVISIBLE);
			this.replayButton.setVisibility(View.INVISIBLE);
			this.prevButton.setText("Replay");
			this.titleText.setText("Quick Tips for Beginners");
			this.skipButton.setText("Skip...");
			this.nextButton.setText("Full Tutorial");
		}

		@Override
		public void onClickPrev(View v){
			// At step 3 Previous acts as Replay; on every other step it keeps the tutorial
			// behaviour.
			if(tuteEngine.step==3)
				super.onClickReplay(v);
			else
				super.onClickPrev(v);
		}
		
		@Override
		public void onClickNext(View v){
			// At step 3 Next leaves the quick tips for the full tutorial instead of advancing.
			if(tuteEngine.step==3)
				revertView();
			else
				super.onClickNext(v);
		}
		
		/**
		 * Restores the tutorial labels and hidden views, then advances from step -1 so the full
		 * tutorial begins at step 0.
		 */
		void revertView(){
			this.moreText.setVisibility(View.VISIBLE);
			this.replayButton.setVisibility(View.VISIBLE);
			this.prevButton.setText("< Previous");
			this.skipButton.setText("Quit");
			this.nextButton.setText("Next >");
			this.tuteEngine.step=-1;// before the step 0
			this.showAlert=false;// in order to make the tuteEngine to force the step update with the step 0
			super.onClickNext(null);
		}
		
	}
}
