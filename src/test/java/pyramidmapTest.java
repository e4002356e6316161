/*
 * JUnit tests for the Processing sketch pyramidmap. One test runs the sketch in a live window and
 * polls frameCount to check the loaded places, textures and pyramid geometry, and the switch into
 * and out of idle. The other tests build the sketch without running it, set Processing's key and
 * mouse fields by hand and call its handlers directly. The shared helper waitFor does the polling,
 * and press sets the key fields before calling keyPressed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

public class pyramidmapTest {

	/**
	 * Checks the condition every 20 ms and fails with "timed out" once millis have passed; a
	 * condition already true returns without sleeping.
	 */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Sets key and keyCode first because keyPressed reads those fields rather than taking
	 * arguments; casting to char lets PApplet.CODED pass through.
	 */
	static void press(pyramidmap sketch, int key, int keyCode) {
		sketch.key = (char) key;
		sketch.keyCode = keyCode;
		sketch.keyPressed();
	}

	@Test
	public void startLoadsDataDrawsAndGoesIdleAcrossTheMinute() throws Exception {
		pyramidmap sketch = new pyramidmap();
		PApplet.runSketch(new String[] { "pyramidmap" }, sketch);
		// Waiting for more than three frames gives setup time to load the place data and textures,
		// with up to 60 seconds for a slow start.
		waitFor(() -> sketch.frameCount > 3, 60000);
		for (pyramidmap.Place place : pyramidmap.places) {
			assertNotNull(place);
		}
		assertEquals("Afghanistan", pyramidmap.places[0].country);
		assertEquals(260, pyramidmap.places[0].longitude);
		assertEquals(-264, pyramidmap.places[0].latitude);
		for (int t = 0; t < 17; t++) {
			assertEquals(200, sketch.pyramidtx[t][0].width);
			assertEquals(20, pyramidmap.pyramids[t][0].x3);
			assertEquals(20, pyramidmap.pyramids[t][0].y3);
		}
		// 4,000,000 visitors make 61 of the largest icon, more than the 64 jitter offsets hold.
		pyramidmap.pc[0] = sketch.new Pyramidcount(4000000);
		int drawn = sketch.frameCount;
		// Two more frames make sure draw has run with the oversized count.
		waitFor(() -> sketch.frameCount > drawn + 2, 10000);
		// The last input came 50 seconds ago, across a minute boundary.
		sketch.temp_timer = (PApplet.second() + 10) % 60;
		int frame = sketch.frameCount;
		waitFor(() -> sketch.frameCount > frame + 1, 10000);
		assertTrue(sketch.idle);
		// The posted event is handled on the animation thread, so the test waits for idle to clear
		// instead of asserting at once.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, 'x', 0));
		waitFor(() -> !sketch.idle, 10000);
		// Stops the draw loop so the window stops redrawing after the test.
		sketch.noLoop();
	}

	@Test
	public void splitTakesTheLargestIconsFirst() {
		pyramidmap sketch = new pyramidmap();
		// Pyramidcount is an inner class, so each one needs a sketch instance to be built.
		pyramidmap.Pyramidcount count = sketch.new Pyramidcount(100);
		// Icon k is the texture _2^k_.png: 64, 32 and 4.
		assertArrayEquals(new int[] { 6, 5, 2, 0 }, count.storage_icons);
		assertArrayEquals(new int[] { 1, 1, 1, 0 }, count.storage_nof_pyramids);
		count = sketch.new Pyramidcount(200000);
		assertArrayEquals(new int[] { 16, 11, 10, 8, 6, 0 }, count.storage_icons);
		assertArrayEquals(new int[] { 3, 1, 1, 1, 1, 0 }, count.storage_nof_pyramids);
		count = sketch.new Pyramidcount(3);
		assertArrayEquals(new int[] { 0 }, count.storage_icons);
		assertArrayEquals(new int[] { 0 }, count.storage_nof_pyramids);
	}

	@Test
	public void placeTransformsCoordinatesAndSizesByVisitors() {
		pyramidmap.Place place = new pyramidmap().new Place(10, 30, 0, "X", 1000);
		assertEquals(120, place.longitude);
		assertEquals(-80, place.latitude);
		place.setSize();
		assertEquals(46.7, place.size, 0.05);
	}

	@Test
	public void keysPanZoomToggleAndWake() {
		pyramidmap sketch = new pyramidmap();
		sketch.idle = true;
		press(sketch, PApplet.CODED, PApplet.UP);
		assertFalse(sketch.idle);
		assertEquals(-10, sketch.move_y);
		press(sketch, PApplet.CODED, PApplet.DOWN);
		assertEquals(0, sketch.move_y);
		press(sketch, PApplet.CODED, PApplet.LEFT);
		press(sketch, PApplet.CODED, PApplet.RIGHT);
		assertEquals(-10, sketch.move_x);
		sketch.slideMove();
		assertEquals(9, sketch.force_x);
		assertEquals(-1, sketch.move_x);
		press(sketch, ' ', 0);
		// After the space key, 100 calls to updateCamera let move_z settle at 412.
		for (int i = 0; i < 100; i++) {
			sketch.updateCamera();
		}
		assertEquals(412, sketch.move_z);
		// Each of w and s shifts move_z by 50 from that settled value.
		press(sketch, 'w', 0);
		assertEquals(362, sketch.move_z);
		press(sketch, 's', 0);
		assertEquals(412, sketch.move_z);
		press(sketch, 'a', 0);
		assertEquals(1, sketch.toggle_ellipses);
		press(sketch, 'a', 0);
		assertEquals(0, sketch.toggle_ellipses);
		// confineMovement clamps move_x to ±1512 on both sides.
		sketch.move_x = 2000;
		sketch.confineMovement();
		assertEquals(1512, sketch.move_x);
		sketch.move_x = -2000;
		sketch.confineMovement();
		assertEquals(-1512, sketch.move_x);
	}

	@Test
	public void mouseDragsTogglesAndWakes() {
		pyramidmap sketch = new pyramidmap();
		sketch.pmouseX = 10;
		sketch.pmouseY = 10;
		// With the mouse at 0, the drag takes pmouse minus mouse, 10, as the force and adds it to
		// move. The next drag gives 10 − 20 = −10, so move returns to 0.
		sketch.mouseDragged();
		assertEquals(10, sketch.move_x);
		assertEquals(10, sketch.force_x);
		assertEquals(10, sketch.move_y);
		assertEquals(10, sketch.force_y);
		sketch.mouseX = 20;
		sketch.mouseY = 20;
		sketch.mouseDragged();
		assertEquals(0, sketch.move_x);
		assertEquals(-10, sketch.force_x);
		assertEquals(0, sketch.move_y);
		assertEquals(-10, sketch.force_y);
		// A left click leaves toggle_ellipses at 0, while a right click sets both toggles to 1.
		sketch.mousePressed = true;
		sketch.mouseButton = PApplet.LEFT;
		sketch.mousePressed();
		assertEquals(0, sketch.toggle_ellipses);
		sketch.mouseButton = PApplet.RIGHT;
		sketch.mousePressed();
		assertEquals(1, sketch.toggle_ellipses);
		assertEquals(1, sketch.zoom_toggle);
		sketch.idle = true;
		sketch.mouseMoved();
		assertFalse(sketch.idle);
	}
}
