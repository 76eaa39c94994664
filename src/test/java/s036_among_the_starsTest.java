/*
 * JUnit tests that drive a running Processing sketch from its own animation thread. A registered
 * "draw" hook runs one queued task per frame, and inFrames queues tasks and blocks on each in
 * turn. Tests post mouse and key events, then check grain counts, mode, pause and attractors in
 * later frames. The sketch and queue are static and shared, so state carries from one test to the
 * next, and the first test is ordered first because it needs the state left by startup.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.*;

/** Runs the sketch in its P3D window as main() does; events go through Processing's queue to the animation thread. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class s036_among_the_starsTest {
	static s036_among_the_stars sketch = new s036_among_the_stars();
	static Frames frames = new Frames();

	/** The sketch's "draw" method: runs one task a frame, after draw() and that frame's events. */
	public static class Frames {
		/**
		 * Concurrent because the test thread adds tasks while the animation thread polls them.
		 */
		Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

		public void draw() {
			// Only one task per frame, so tasks handed over together run in consecutive frames; an
			// empty queue leaves the frame alone.
			Runnable task = tasks.poll();
			if (task != null) {
				task.run();
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		sketch.registerMethod("draw", frames);
		PApplet.runSketch(new String[] { "s036_among_the_stars" }, sketch);
		// The empty task returns only once a frame has drawn, so no test starts before setup is
		// finished.
		inFrames(() -> {});
	}

	/** Runs the tasks in frames that follow each other, and rethrows what they throw. */
	static void inFrames(Runnable... tasks) throws Exception {
		List<FutureTask<Object>> futures = new ArrayList<FutureTask<Object>>();
		for (Runnable task : tasks) {
			futures.add(new FutureTask<Object>(task, null));
		}
		frames.tasks.addAll(futures);
		for (FutureTask<Object> future : futures) {
			// get rethrows a task's failure wrapped in ExecutionException; waiting in queue order
			// matches the order the tasks run.
			future.get(60, TimeUnit.SECONDS);
		}
	}

	static Runnable click(int button) {
		// An event posted inside a task is handled in a later frame, so any check of its effect
		// must go in a following task.
		return () -> sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 100, 100, button, 1));
	}

	static int grains() {
		return sketch.sandGrains.size();
	}

	static void assertNewCircles(List<Object> old) {
		// Each reset must make between 2 and 4 circles.
		assertTrue(sketch.attractors.size() >= 2 && sketch.attractors.size() <= 4);
		for (Object attractor : sketch.attractors) {
			assertInstanceOf(s036_among_the_stars.AttractorCircle.class, attractor);
			assertFalse(old.contains(attractor));
		}
	}

	@Test
	@Order(1)
	void startDrawsOneGrainMoreEachFrame() throws Exception {
		int[] before = new int[1];
		// The value is read in one frame, and the next frame's draw adds exactly one grain.
		inFrames(() -> before[0] = grains(), () -> assertEquals(before[0] + 1, grains()));
		assertEquals(1, sketch.mode);
		assertFalse(sketch.pause);
		assertNewCircles(List.of());
	}

	@Test
	void keysPickTheModeAndPrintItsName() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// 'x' is not a mode key, so the mode stays 2 and nothing is printed for it.
			for (char key : "2x31".toCharArray()) {
				inFrames(() -> sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key)),
						() -> assertEquals(key == 'x' ? 2 : key - '0', sketch.mode));
			}
		}
		finally {
			System.setOut(out);
		}
		assertEquals(List.of("Mixed mode", "Position mode", "Velocity mode"), printed.toString().lines().toList());
	}

	@Test
	void leftClickClearsGrainsAndMakesNewAttractors() throws Exception {
		List<Object> old = new ArrayList<Object>(sketch.attractors);
		// Pause is set first so the check below shows that the left click clears it.
		inFrames(() -> sketch.pause = true, click(LEFT), () -> assertEquals(0, grains()));
		assertFalse(sketch.pause);
		assertNewCircles(old);
	}

	@Test
	void rightClickPausesAndResumes() throws Exception {
		int[] paused = new int[1];
		// Traced by frame: the first right click pauses, so the next two reads match; the second
		// resumes, and only the frame after it adds a grain.
		inFrames(() -> sketch.pause = false, click(RIGHT), () -> paused[0] = grains(),
				() -> assertEquals(paused[0], grains()), click(RIGHT),
				() -> assertEquals(paused[0], grains()), () -> assertEquals(paused[0] + 1, grains()));
	}

	@Test
	void middleClickRuns1000StepsAndLeavesItPaused() throws Exception {
		// After the left click one frame draws one grain, then the middle click runs.
		inFrames(click(LEFT), click(CENTER), () -> assertEquals(1001, grains()), () -> assertEquals(1001, grains()));
		assertTrue(sketch.pause);
	}

	@Test
	void circlePushesOutInsideItsTargetAndPullsInOutsideIt() {
		s036_among_the_stars.AttractorCircle circle = sketch.new AttractorCircle();
		circle.position = new PVector(0, 0);
		circle.radiusTarget = 50;
		circle.innerAttractionRadius = 20;
		circle.innerAttractionRadiusSq = 20 * 20;
		circle.outerAttractionRadius = 80;
		circle.outerAttractionRadiusSq = 80 * 80;
		circle.innerAttraction = 5;
		circle.outerAttraction = 5;
		circle.inverted = false;
		// Distance 10 is inside the inner radius 20 and 90 is beyond the outer 80, so both get
		// zero force.
		assertEquals(new PVector(), circle.attract(new PVector(10, 0)));
		assertEquals(new PVector(), circle.attract(new PVector(90, 0)));
		// 35 lies between 20 and the target 50 and is pushed outward (+x); 65 lies between 50 and
		// 80 and is pulled back (-x).
		assertTrue(circle.attract(new PVector(35, 0)).x > 0);
		assertTrue(circle.attract(new PVector(65, 0)).x < 0);
	}

	@Test
	void grainKeepsDecaysOrDropsItsVelocityByMode() throws Exception {
		s036_among_the_stars.SandGrain grain = sketch.new SandGrain();
		PVector[] velocities = new PVector[3];
		inFrames(() -> {
			for (int mode = 1; mode <= 3; mode++) {
				sketch.mode = mode;
				grain.velocity.set(4, 3);
				grain.draw();
				velocities[mode - 1] = grain.velocity.copy();
			}
			// Mode is reset to 1 so later tests start in the default mode.
			sketch.mode = 1;
		});
		// Mode 1 keeps the velocity, mode 2 scales it by decay, and mode 3 zeroes it.
		assertEquals(new PVector(4, 3), velocities[0]);
		assertEquals(new PVector(4 * grain.decay, 3 * grain.decay), velocities[1]);
		assertEquals(new PVector(), velocities[2]);
	}
}
