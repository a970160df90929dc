/*
 * Builds a finger model and stores it in four direct float buffers on the given TuteRenderer. One
 * running index fills the side arrays: a half-ellipsoid tip, two walls running out to x=LENGTH,
 * and a cap at that end. A second index fills the top arrays: a fan over the cut-off tip and a
 * flat strip along the top at height tipY. Every quad becomes two triangles, v1-v4-v3 and
 * v1-v2-v4, whose uv corners map the whole texture onto it.
 */
package com.evvabex.carrom3d;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TuteMeshData {
	/**
	 * Length along x of the straight part of the finger, from the tip at 0 to the end cap.
	 */
	static final float LENGTH=9.0f;
	static final float RADIUS=1.0f;
	static final int CIRC_SEGMENTS=32;
	/**
	 * Fraction of PI swept in latitude, so the shape is cut off at height sin(PI/6) = 0.5.
	 */
	static final float FINGER_CIRCLE_PORTION=2.0f/3;
	
	public static void initData(TuteRenderer parent) {
		// Sizes are exact counts. The tip has 32*32 quads, the walls 2*32 and the end cap 32, so
		// 1120 quads of 18 floats give 20160, and of 12 uv floats give 13440. Top holds 32 fan
		// triangles of 9 floats plus one 18-float quad, 306, and 192+12 = 204 uv floats.
		float side[]=new float[20160];
		float sideUv[]=new float[13440];
		float top[]=new float[306];
		float topUv[]=new float[204];
		
		// Longitude step: 32 steps from PI/2 sweep PI, so cos(angle) is at or below 0 and the tip
		// is the half shell on the negative x side.
		float seg=(float)Math.PI/CIRC_SEGMENTS;
		// Latitude climbs from -PI/2 to PI/6 over 32 steps.
		float latSeg=(float)Math.PI*FINGER_CIRCLE_PORTION/CIRC_SEGMENTS;
		float angle=(float)Math.PI/2;
		// Set from the tip's final ring: tipY = sin(PI/6) = 0.5 and tipR = cos(PI/6), about 0.866.
		float tipY=0, tipR=0;
		int j=0, k=0, j2=0, k2=0;
	
		// FINGER TIP
		for (int i=0; i<CIRC_SEGMENTS; i++) {
			float lastX1=0, lastZ1=0, lastX2=0, lastZ2=0;
			float angle3=-(float)Math.PI/2;
			for (int i2=0; i2<CIRC_SEGMENTS; i2++) {
				float y1=(float)Math.sin(angle3)*RADIUS;
				float r1=(float)Math.cos(angle3)*RADIUS;
				// x is stretched by 1.4, so at the equator the tip reaches x = -1.4 while z keeps
				// radius 1.
				float x1=(float)Math.cos(angle)*r1*1.4f;
				float z1=(float)Math.sin(angle)*r1;
				float x2=(float)Math.cos(angle+seg)*r1*1.4f;
				float z2=r1*(float)Math.sin(angle+seg);
				angle3+=latSeg;
				float y2=(float)Math.sin(angle3)*RADIUS;
				float r2=(float)Math.cos(angle3)*RADIUS;
				// These upper-ring points survive the inner loop as the rim at latitude PI/6 that
				// the fan below closes.
				lastX1=(float)Math.cos(angle)*r2*1.4f;
				lastZ1=(float)Math.sin(angle)*r2;
				lastX2=(float)Math.cos(angle+seg)*r2*1.4f;
				lastZ2=r2*(float)Math.sin(angle+seg);
				side[j++]=x1; // v1
				side[j++]=y1;
				side[j++]=-z1;
				side[j++]=lastX2; // v4
				side[j++]=y2;
				side[j++]=-lastZ2;
				side[j++]=lastX1; // v3
				side[j++]=y2;
				side[j++]=-lastZ1;
				side[j++]=x1; // v1
				side[j++]=y1;
				side[j++]=-z1;
				side[j++]=x2; // v2
				side[j++]=y1;
				side[j++]=-z2;
				side[j++]=lastX2; // v4
				side[j++]=y2;
				side[j++]=-lastZ2;
				
				//uv
				sideUv[k++]=0;
				// The uv values give v1 (0,1), v2 (1,1), v3 (0,0) and v4 (1,0), the same for every
				// quad.
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=0;
				sideUv[k++]=0;
				sideUv[k++]=0;
				sideUv[k++]=0;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=0;
			}
			// Recomputed for each slice, but always from the same final latitude, PI/6.
			tipY=RADIUS*(float)Math.sin(angle3);
			tipR=RADIUS*(float)Math.cos(angle3);
			angle+=seg;
			
			// Fan triangle from the axis point (0, tipY, 0) to this slice's rim edge v3-v4,
			// closing the opening above the tip.
			top[j2++]=0; // center
			top[j2++]=tipY;
			top[j2++]=0;
			top[j2++]=lastX1; // v3
			top[j2++]=tipY;
			top[j2++]=-lastZ1;
			top[j2++]=lastX2; // v4
			top[j2++]=tipY;
			top[j2++]=-lastZ2;
			
			topUv[k2++]=0;
			topUv[k2++]=1;
			topUv[k2++]=1;
			topUv[k2++]=0;
			topUv[k2++]=0;
			topUv[k2++]=0;
		}		
		
		// FINGER SIDES
		for (int side2=0; side2<2; side2++) {
			float factor1, factor3;
			float y1, y2, y3, y4;
			// The y-named values are x coordinates here. Each wall runs from x=0, where its
			// half-width cos(lat) matches the tip's z radius, to x=LENGTH, where it is
			// 1.2cos(lat). side2=0 builds the +z wall and side2=1 its mirror on -z.
			if (side2==1) {
				factor1=1.2f;
				factor3=1;
				y1=LENGTH;
				y2=0;
				y3=LENGTH;
				y4=0;
			} else {
				factor1=-1;
				factor3=-1.2f;
				y1=0;
				y2=LENGTH;
				y3=0;
				y4=LENGTH;
			}
			// Same latitude range as the tip, -PI/2 to PI/6, so each wall row lines up with a tip
			// ring.
			float angleCurve=-(float)Math.PI/2;
			for (int i=0; i<CIRC_SEGMENTS; i++) {
				float h1=(float)Math.sin(angleCurve)*RADIUS;
				float x1=(float)Math.cos(angleCurve)*factor1;
				float x2=(float)Math.cos(angleCurve)*factor3;
				angleCurve+=latSeg;
				float h2=(float)Math.sin(angleCurve)*RADIUS;
				float x3=(float)Math.cos(angleCurve)*factor1;
				float x4=(float)Math.cos(angleCurve)*factor3;

				side[j++]=y1; // v1
				side[j++]=h1;
				side[j++]=-x1;
				side[j++]=y2; // v4
				side[j++]=h2;
				side[j++]=-x4;
				side[j++]=y3; // v3
				side[j++]=h2;
				side[j++]=-x3;
				side[j++]=y1; // v1
				side[j++]=h1;
				side[j++]=-x1;
				side[j++]=y4; // v2
				side[j++]=h1;
				side[j++]=-x2;
				side[j++]=y2; // v4
				side[j++]=h2;
				side[j++]=-x4;
				
				//uv
				sideUv[k++]=0;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=0;
				sideUv[k++]=0;
				sideUv[k++]=0;
				sideUv[k++]=0;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=1;
				sideUv[k++]=0;
			}
		}// SIDE2
		
		// FINGER TOP
		float topEdge=tipR+0.2f;
		// The top strip widens from ±tipR at x=0 to ±(tipR+0.2), about ±1.066, at x=LENGTH.
		top[j2++]=0; // v1
		top[j2++]=tipY;
		top[j2++]=tipR;
		top[j2++]=LENGTH; // v4
		top[j2++]=tipY;
		top[j2++]=-topEdge;
		top[j2++]=0; // v3
		top[j2++]=tipY;
		top[j2++]=-tipR;
		top[j2++]=0; // v1
		top[j2++]=tipY;
		top[j2++]=tipR;
		top[j2++]=LENGTH; // v2
		top[j2++]=tipY;
		top[j2++]=topEdge;
		top[j2++]=LENGTH; // v4
		top[j2++]=tipY;
		top[j2++]=-topEdge;
		
		topUv[k2++]=0;
		topUv[k2++]=1;
		topUv[k2++]=1;
		topUv[k2++]=0;
		topUv[k2++]=0;
		topUv[k2++]=0;
		topUv[k2++]=0;
		topUv[k2++]=1;
		topUv[k2++]=1;
		topUv[k2++]=1;
		topUv[k2++]=1;
		topUv[k2++]=0;		
		
		// FINGER FLAT
		float sAngle=-(float)Math.PI/2;
		// End cap at x=LENGTH: each latitude row is a horizontal band spanning z = ±1.2cos(lat),
		// the width the walls reach there.
		for (int i=0; i<CIRC_SEGMENTS; i++) {
			float h1=(float)Math.sin(sAngle)*RADIUS;
			float vz1=(float)Math.cos(sAngle)*-1.2f;
			sAngle+=latSeg;
			float h2=(float)Math.sin(sAngle)*RADIUS;
			float vz2=(float)Math.cos(sAngle)*-1.2f;
			
			side[j++]=LENGTH; // v1
			side[j++]=h2;
			side[j++]=vz1;
			side[j++]=LENGTH; // v3
			side[j++]=h1;
			side[j++]=-vz2;
			side[j++]=LENGTH; // v2
			side[j++]=h1;
			side[j++]=vz2;
			side[j++]=LENGTH; // v1
			side[j++]=h2;
			side[j++]=vz1;
			side[j++]=LENGTH; // v4
			side[j++]=h2;
			side[j++]=-vz1;
			side[j++]=LENGTH; // v3
			side[j++]=h1;
			side[j++]=-vz2;
			
			//uv
			sideUv[k++]=0;
			sideUv[k++]=1;
			sideUv[k++]=1;
			sideUv[k++]=0;
			sideUv[k++]=0;
			sideUv[k++]=0;
			sideUv[k++]=0;
			sideUv[k++]=1;
			sideUv[k++]=1;
			sideUv[k++]=1;
			sideUv[k++]=1;
			sideUv[k++]=0;
		}
		// Each buffer is direct, takes 4 bytes per float in native byte order, and is rewound to
		// position 0 after put so reading starts at the first value.
		parent.mSidePositions = ByteBuffer.allocateDirect(side.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) parent.mSidePositions.put(side)).position(0);
        parent.mSideTextureCoordinates = ByteBuffer.allocateDirect(sideUv.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) parent.mSideTextureCoordinates.put(sideUv)).position(0);
        parent.mTopPositions = ByteBuffer.allocateDirect(top.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) parent.mTopPositions.put(top)).position(0);
        parent.mTopTextureCoordinates = ByteBuffer.allocateDirect(topUv.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) parent.mTopTextureCoordinates.put(topUv)).position(0);
	}
	
}
