import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;

import static org.junit.Assert.*;

/**
 * The demo's jobs, run in MicroEmulator's headless host. Its default device
 * gives a 176x176 canvas: the scene box is 176x99 at row 38.
 */
public class ProjectLCDTest {

	static final int W = 176, Y0 = 38, H = 99;

	ProjectLCD midlet;
	ProjectLCDCanvas canvas;
	int[] px = new int[W * W];

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	int time() throws Exception {
		return field(ProjectLCDCanvas.class, "totalTime").getInt(canvas);
	}

	@Before
	public void start() throws Exception {
		field(ProjectLCDCanvas.class, "firstPaint").setBoolean(null, true); // as on a fresh class load
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ProjectLCD" });
		midlet = (ProjectLCD) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 250 && !(Display.getDisplay(midlet).getCurrent() instanceof ProjectLCDCanvas); i++)
			Thread.sleep(20);
		canvas = (ProjectLCDCanvas) Display.getDisplay(midlet).getCurrent();
		for (int i = 0; i < 250 && time() < 100; i++)
			Thread.sleep(20);
	}

	@After
	public void end() {
		if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.exitRequested();
	}

	/** stops the animation and paints the frame at time t into px */
	void frame(int t) throws Exception {
		if (field(ProjectLCDCanvas.class, "animationThread").get(canvas) != null) {
			canvas.stopAnimation();
			Thread.sleep(200); // the last frame finishes
		}
		field(ProjectLCDCanvas.class, "totalTime").setInt(canvas, t);
		Image img = Image.createImage(W, W);
		canvas.paint(img.getGraphics());
		img.getRGB(px, 0, W, 0, 0, W, W);
	}

	/** gray at x, y in the scene box */
	int gray(int x, int y) {
		return px[(Y0 + y) * W + x] & 255;
	}

	/** pixels in the scene box x0..x1-1, y0..y1-1 whose gray is lo..hi */
	int count(int x0, int y0, int x1, int y1, int lo, int hi) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (gray(x, y) >= lo && gray(x, y) <= hi) n++;
		return n;
	}

	/** rightmost dark column of the readout at the top left */
	int right() {
		int r = -1;
		for (int x = 0; x < W; x++)
			if (count(x, 0, x + 1, 20, 0, 127) > 0) r = x;
		return r;
	}

	Command exit() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector v = (Vector) m.invoke(canvas);
		assertEquals(1, v.size());
		return (Command) v.elementAt(0);
	}

	boolean gone() throws Exception {
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(20);
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	@Test
	public void startShowsCanvasWithExitInLetterbox() throws Exception {
		assertEquals("Exit", exit().getLabel());
		assertEquals(Command.EXIT, exit().getCommandType());
		// the host's screen, read down one column: black bar, white scene, black bar
		Image screen = ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage();
		int[] col = new int[screen.getHeight()];
		screen.getRGB(col, 0, 1, 1, 0, 1, col.length);
		String runs = "";
		for (int y = 0, n = 1; y < col.length; y++, n++)
			if (y == col.length - 1 || col[y] != col[y + 1]) {
				runs += " " + n + "x" + Integer.toHexString(col[y] & 0xffffff);
				n = 0;
			}
		assertTrue(runs, runs.contains(" 38x0 99xffffff 39x0 "));
	}

	@Test
	public void introWritesItsLinesInTurn() throws Exception {
		frame(2100); // "Zephyr at" dark, "Quill" not yet
		assertTrue(count(0, 0, W, 50, 0, 127) > 20);
		assertEquals(0, count(0, 50, W, H, 0, 127));
		frame(4300); // "Quill"
		assertTrue(count(0, 50, W, H, 0, 127) > 20);
		frame(7000); // "presents"
		int presents = count(0, 30, W, 70, 0, 127);
		frame(10000); // "ProjectLCD", two letters more
		assertTrue(presents > 20 && count(0, 30, W, 70, 0, 127) > presents);
		frame(12400); // faded out
		assertEquals(0, count(0, 0, W, H, 0, 254));
	}

	@Test
	public void linesPartDrawsSquaresSpikesAndScrollerInItsClip() throws Exception {
		frame(18000);
		assertEquals(192, gray(20, 0)); // squares background
		assertEquals(128, gray(20, H - 1));
		assertTrue(count(30, 20, 90, 80, 0, 0) > 30); // spikes round width/3
		Object3D spike = (Object3D) field(ProjectLCDCanvas.class, "spikeObj").get(canvas);
		for (int p = 0; p < 128; p += 2) { // each line points away from the centre
			int ax = spike.prx[p], ay = spike.pry[p], bx = spike.prx[p + 1], by = spike.pry[p + 1];
			assertTrue(Math.abs(ax * by - ay * bx) <= Math.abs(ax) + Math.abs(ay) + Math.abs(bx) + Math.abs(by));
		}
		assertTrue(count(130, 0, 156, H, 0, 0) > 200); // scrolling squares
		frame(13000); // the middle clip opens
		assertEquals(255, gray(20, 0));
		assertTrue(count(60, 30, 110, 70, 0, 0) > 0);
		frame(24900); // and closes
		assertEquals(0, count(0, 0, W, H, 0, 254));
	}

	@Test
	public void twisterPartDrawsRandomSquaresAndTwisterInItsClip() throws Exception {
		frame(32000);
		assertEquals(112, gray(4, 4)); // (0+1)*(14-0)*8
		assertEquals(48, gray(4, 92)); // (0+1)*(14-8)*8
		assertEquals(255, gray(26, 4)); // 336 is skipped
		assertTrue(count(57, 50, W, 51, 0, 254) > 20); // twister
		frame(25500); // opens from the top
		assertEquals(112, gray(4, 4));
		assertEquals(255, gray(4, 92));
		frame(39500); // closes to the bottom
		assertEquals(255, gray(4, 4));
		assertEquals(48, gray(4, 92));
	}

	@Test
	public void moviePartDrawsFilmStripWithShadedSolids() throws Exception {
		frame(48000);
		assertEquals(0, gray(35, 50)); // strip border
		assertEquals(255, gray(10, 50));
		// faces in grays other than the strip's 128 and its black bars
		assertTrue(count(43, 0, 133, H, 1, 127) + count(43, 0, 133, H, 129, 255) > 300);
		frame(40500); // the middle clip opens
		assertEquals(255, gray(35, 50));
		assertTrue(count(77, 0, 99, H, 0, 254) > 1000);
	}

	@Test
	public void arcPartDrawsShadowedSpiralAndWedges() throws Exception {
		frame(63000);
		assertTrue(count(0, 0, W, H, 192, 192) > 300); // spiral
		assertTrue(count(0, 77, W, H, 128, 128) > 100); // its shadow
		assertTrue(count(0, 0, W, H, 0, 0) > 300); // wedges
		frame(58500); // opens from the top left
		assertTrue(count(0, 0, W, H, 0, 254) > 1000);
		assertEquals(0, count(0, 77, W, H, 0, 254));
	}

	@Test
	public void cityPartDrawsSkyAndBuildings() throws Exception {
		frame(77000);
		assertTrue(count(0, 0, W, 1, 128, 130) > 0); // sky, from gray 128 at the top
		assertTrue(count(0, 48, W, 49, 250, 254) > 0);
		assertTrue(count(0, 0, W, H, 0, 0) > 2000); // buildings
		assertTrue(count(0, H - 1, W, H, 0, 0) > 20); // walls down to the bottom
		frame(69500); // the middle clip opens
		assertEquals(0, count(0, 0, 60, H, 0, 254));
	}

	@Test
	public void endDestroysTheMIDlet() throws Exception {
		frame(85500); // the last second stays white
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		frame(86000);
		assertTrue(gone());
	}

	@Test
	public void key0TogglesFps() throws Exception {
		frame(100);
		assertEquals(-1, right());
		canvas.keyPressed(Canvas.KEY_NUM0);
		frame(100);
		assertTrue(right() > 20);
		canvas.keyPressed(Canvas.KEY_NUM0);
		frame(100);
		assertEquals(-1, right());
	}

	@Test
	public void keyStarTogglesSoftwareBufferForASecond() throws Exception {
		canvas.keyPressed(Canvas.KEY_STAR);
		frame(100);
		assertEquals(0, gray(88, -1)); // the bars are cleared again
		int on = right();
		canvas.keyPressed(Canvas.KEY_STAR);
		frame(100);
		assertEquals(0, gray(88, -1));
		assertTrue(right() > on); // "SW Buf: OFF" is a letter longer than "SW Buf: ON"
		int delta = field(ProjectLCDCanvas.class, "deltaTime").getInt(canvas);
		for (int t = 0; t < 1000; t += delta)
			frame(100);
		assertEquals(-1, right());
	}

	@Test
	public void exitCommandEndsTheMIDlet() throws Exception {
		canvas.commandAction(exit(), canvas);
		assertTrue(gone());
		assertNull(field(ProjectLCDCanvas.class, "animationThread").get(canvas));
	}

	@Test
	public void pauseStopsAndStartAppResumesTheAnimation() throws Exception {
		midlet.pauseApp();
		Thread.sleep(200);
		int t = time();
		Thread.sleep(200);
		assertEquals(t, time());
		midlet.startApp();
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		Thread.sleep(200);
		t = time();
		Thread.sleep(200);
		assertTrue(time() > t);
	}

	/** clip box that FadeClip sets: x, y, width, height */
	int[] clip(int sideX, int sideY, int percentage) {
		Graphics g = Image.createImage(W, W).getGraphics();
		canvas.FadeClip(g, sideX, sideY, percentage);
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
	}

	@Test
	public void fadeClipBoxes() {
		// 0 none, 1 middle, 2 left or up, 3 right or down
		assertArrayEquals(new int[] { 0, Y0, W, H }, clip(0, 0, 0));
		assertArrayEquals(new int[] { 0, Y0, W, H }, clip(1, 1, 1000)); // overshoot clamped
		assertArrayEquals(new int[] { 43, Y0 + 23, 88, 51 }, clip(1, 1, 500));
		assertArrayEquals(new int[] { 0, Y0, 44, 25 }, clip(2, 2, 250));
		assertArrayEquals(new int[] { 131, Y0 + 73, 44, 25 }, clip(3, 3, 250));
	}

	@Test
	public void drawHouseFillsRoofAndWallToTheSceneBottom() throws Exception {
		Image img = Image.createImage(W, W);
		Graphics g = img.getGraphics();
		g.setGrayScale(0);
		// left corner lower than the right one
		canvas.DrawHouse(g, 40, Y0 + 32, 90, Y0 + 12, 130, Y0 + 22, 80, Y0 + 42);
		img.getRGB(px, 0, W, 0, 0, W, W);
		assertEquals(0, gray(90, 13)); // roof up to the topmost other corner
		assertEquals(255, gray(90, 10));
		assertEquals(0, gray(128, 25)); // filled down to the left corner's level
		assertEquals(0, gray(40, H - 1)); // wall
		assertEquals(255, gray(40, H));
		assertEquals(255, gray(30, 60));
		assertEquals(255, gray(131, 60));
		// right corner lower than the left one
		img = Image.createImage(W, W);
		g = img.getGraphics();
		canvas.DrawHouse(g, 40, Y0 + 22, 90, Y0 + 12, 130, Y0 + 32, 80, Y0 + 42);
		img.getRGB(px, 0, W, 0, 0, W, W);
		assertEquals(0, gray(42, 30));
		assertEquals(0, gray(129, H - 1));
	}
}
