/*
 * Adds one grain per unpaused frame at a random spot, pushes every grain by the summed pull of the
 * attractors, and plots its new position without clearing the screen, so paths build up as faint
 * white trails. reset clears the canvas and both lists and builds new circular attractors. The
 * shared mode field decides how a grain's velocity carries over between frames. The pause flag
 * gates draw, which the mouse handler also calls directly to fast-forward.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class s036_among_the_stars extends PApplet {



	ArrayList<SandGrain> sandGrains = new ArrayList<SandGrain>();
	ArrayList<Attractor> attractors = new ArrayList<Attractor>();
	boolean pause;
	/**
	 * 1 keeps velocity, 2 multiplies it by the grain's decay each step, 3 zeroes it so a grain
	 * moves only by the current frame's pull.
	 */
	int mode;

	public void setup() {
		// Alpha 100 makes each point semi-transparent, so pixels visited repeatedly grow brighter.
		stroke(255f, 255f, 255f, 100f);
		reset();
		mode = 1;
	}

	public void keyPressed() {
		if (key == '1') {
			mode = 1;
			println("Velocity mode");
		}
		else if (key == '2') {
			mode = 2;
			println("Mixed mode");
		}
		else if (key == '3') {
			mode = 3;
			println("Position mode");
		}
	}

	public void mouseClicked() {
		if (mouseButton == LEFT) {
			reset();
		}
		else if (mouseButton == CENTER) {
			pause = false;
			// Runs 1000 frames at once, unpausing first because draw returns early when paused,
			// then leaves the sketch paused.
			for (int i = 0; i < 1000; i++) {
				draw();
			}
			pause = true;
		}
		else if (mouseButton == RIGHT) {
			pause = !pause;
		}
	}

	public void reset() {
		background(0);
		sandGrains.clear();
		attractors.clear();
		// random(2, 5) yields a float in [2, 5), so the cast gives 2, 3 or 4 attractors.
		int attractorCount = (int) random(2, 5);
		for (int i = 0; i < attractorCount; i++) {
			attractors.add(new AttractorCircle());
		}
		pause = false;
	}

	public void draw() {
		if (pause) return;
		// The list is never trimmed, so per-frame work grows with every frame until reset.
		sandGrains.add(new SandGrain());
		for (SandGrain sandGrain : sandGrains) {
			for (Attractor attractor : attractors) {
				// Forces are added straight into velocity, not acceleration, so pulls accumulate
				// across frames unless mode resets them.
				sandGrain.velocity.add(attractor.attract(sandGrain.position));
			}
			sandGrain.draw();
		}
	}

	class SandGrain {
		PVector position;
		PVector previousPosition;
		PVector acceleration;
		PVector velocity;
		float decay;

		SandGrain() {
			position = new PVector(random(0, width), random(0, height));
			previousPosition = new PVector(position.x, position.y);
			acceleration = new PVector();
			velocity = new PVector();
			// Raising a uniform value to the fifth power keeps most results near 0, so decay is
			// mostly close to 1; for example 0.5^5 ≈ 0.031 gives decay ≈ 0.969.
			decay = 1 - pow(random(0, 1), 5);
		}

		public void draw() {
			position.add(velocity);
			if (mode == 2) {
				velocity.mult(decay);
			}
			else if (mode == 3) {
				velocity.x = 0f;
				velocity.y = 0f;
			}
			point(position.x, position.y);
			previousPosition.x = position.x;
			previousPosition.y = position.y;
		}
	}

	class AttractorLine implements Attractor {
		PVector positionA;
		PVector positionB;
		float attractionRadius;
		float attractionRadiusSq;
		float attraction;
		float noiseOffset;
		boolean inverted;

		AttractorLine() {
			positionA = new PVector(random(0, width), random(0, height));
			do {
				positionB = new PVector(random(0, width), random(0, height));
			} while (positionA.x == positionB.x && positionA.y == positionB.y);
			attraction = random(0, 10);
			attractionRadius = random(1, 500);
			attractionRadiusSq = attractionRadius * attractionRadius;
			noiseOffset = random(0, 100000);
			inverted = random(0, 1) > 0.9f;
		}

		public PVector attract(PVector element) {
			// distance between closest point on the line and sand grain
			PVector closestPointOnLine = closestPointOnLine(positionA, positionB, element);
			PVector delta = PVector.sub(closestPointOnLine, element);
			float distanceSq = delta.magSq();
			
			if (distanceSq >= attractionRadiusSq) {
				return new PVector();
			}
			
			// The falloff below rises with the square of distance over radius, so a grain at half
			// the radius gets a quarter of attraction and one on the line gets none.
			float distance = sqrt(distanceSq);
			
			// normalize falloff
			float strength = attraction * pow(map(distance, 0, attractionRadius, 0, 1), 2f);
			// The random noise offset gives each attractor its own smoothly varying strength over time.
			strength *= noise(noiseOffset + frameCount * 0.01f);
			if (inverted) {
				strength *= -1;
			}
			delta.normalize();
			delta.mult(strength);
			return delta;
		}

		public PVector closestPointOnLine(PVector vA, PVector vB, PVector vPoint)
		{
			PVector vToPoint = PVector.sub(vPoint, vA);
			PVector vDirection = PVector.sub(vB, vA).normalize();
		  
			float d = PVector.dist(vA, vB);
			// t is how far the point projects along the segment; values outside [0, d] clamp to
			// the nearer endpoint.
			float t = PVector.dot(vDirection, vToPoint);
		  
			if (t <= 0) {
				return vA;
			} else if (t >= d) {
				return vB;
			}
		  
			PVector vProjection = PVector.mult(vDirection, t);
		  
			return PVector.add(vA, vProjection);
		}
	}

	class AttractorCircle implements Attractor {
		PVector position;
		float radiusTarget;
		float innerAttraction, innerAttractionRadius, innerAttractionRadiusSq, outerAttraction, outerAttractionRadius, outerAttractionRadiusSq;
		float noiseOffset;
		boolean inverted;

		AttractorCircle() {
			position = new PVector(random(0, width), random(0, height));
			radiusTarget = random(0, 500);
			innerAttraction = random(0, 10);
			innerAttractionRadius = radiusTarget * random(0, 1);
			outerAttraction = random(0, 10);
			outerAttractionRadius = radiusTarget + random(0, 500);
			innerAttractionRadiusSq = innerAttractionRadius * innerAttractionRadius;
			outerAttractionRadiusSq = outerAttractionRadius * outerAttractionRadius;
			noiseOffset = random(0, 100000);
			inverted = random(0, 1) > 0.9f;
		}

		public PVector attract(PVector element) {
			// distance between midpoint and sand grain
			PVector delta = PVector.sub(position, element);
			float distanceSq = delta.magSq();
			
			// Together with the next check, force acts only in the ring between the inner and
			// outer radii.
			if (distanceSq >= outerAttractionRadiusSq) {
				return new PVector();
			}
			if (distanceSq <= innerAttractionRadiusSq) {
				return new PVector();
			}
			
			float distance = sqrt(distanceSq);
			
			// normalize falloff
			float strength;
			// Inside radiusTarget the direction flips to push outward, strongest at the inner
			// radius and zero at radiusTarget; outside it pulls inward, rising from zero to full
			// at the outer radius, so grains gather at radiusTarget. With radiusTarget 200, outer
			// 400 and distance 300, strength is 0.5^2, a quarter of outerAttraction.
			if (distance < radiusTarget) {
				delta.mult(-1);
				strength = innerAttraction * pow(map(distance, innerAttractionRadius, radiusTarget, 1, 0), 2f);
			}
			else {
				strength = outerAttraction * pow(map(distance, radiusTarget, outerAttractionRadius, 0, 1), 2f);
			}
			// Noise in [0, 1], sampled at a slowly advancing offset, scales strength smoothly over
			// frames.
			strength *= noise(noiseOffset + frameCount * 0.01f);
			if (inverted) {
				strength *= -1;
			}
			delta.normalize();
			delta.mult(strength);
			return delta;
		}
	}

	interface Attractor {
		PVector attract(PVector element);
	}


	public void settings() {
		// Processing calls settings before setup, and size must be set here when the sketch runs
		// outside the editor.
		size(768, 768, P3D);
	}
	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "s036_among_the_stars" };
		// Appends any command-line arguments after the sketch name.
		if (passedArgs != null) {
		PApplet.main(concat(appletArgs, passedArgs));
		} else {
		PApplet.main(appletArgs);
		}
	}
}
