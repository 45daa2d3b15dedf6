/*
 * Plays a timed, self-running grayscale animation on a MIDP canvas, then asks the MIDlet to exit.
 * A background thread started by startAnimation keeps requesting repaints and records the elapsed
 * milliseconds in totalTime. paint reads that clock, finds the current part from the cumulative
 * end times in partTime, and calls that part's drawing routines, whose motion depends only on
 * totalTime. Drawing uses a fixed-point scale in which 65536 units span the width of a centred
 * 16:9 view, so models, rectangles and clips resize with the screen. Key presses toggle an FPS
 * readout and a software back buffer that paint draws through before copying to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the Runnable for the animation thread and as the listener for its own Exit
 * command.
 */
class ProjectLCDCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Durations in milliseconds of each part, in playing order. The constructor sums them into
	 * partTime, so changing one shifts every later part.
	 */
	private static final int TIME_INTROEND = 12500;
	private static final int TIME_LINES = 12500;
	private static final int TIME_TWISTER = 15000;
	private static final int TIME_MOVIE = 17000;
	private static final int TIME_ARC = 12000;
	private static final int TIME_CITY = 16000;
	private static final int TIME_END = 1000;
	
	/**
	 * Edge choices for FadeClip. CLIP_UP and CLIP_DOWN reuse the values of CLIP_LEFT and
	 * CLIP_RIGHT, which works because they are only compared inside the vertical switch.
	 */
	private static final int CLIP_NONE = 0;
	private static final int CLIP_MIDDLE = 1;
	private static final int CLIP_LEFT = 2;
	private static final int CLIP_RIGHT = 3;
	private static final int CLIP_UP = 2;
	private static final int CLIP_DOWN = 3;
	
	/**
	 * Static, so it is shared by all instances. paint clears the whole canvas to black once while
	 * it is set, and keyPressed sets it again whenever the drawing target changes.
	 */
	private static boolean firstPaint = true;
	
	private final ProjectLCD midlet;
	private final Display display;
	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	/**
	 * width and height are the 16:9 view in pixels; xpos and ypos are its top-left offset within
	 * the canvas.
	 */
	private int width, height, xpos, ypos;
	/**
	 * Milliseconds since run started, written by the animation thread and read by paint. deltaTime
	 * holds the last frame's length, and bufTime the milliseconds left for the buffer-mode
	 * message.
	 */
	private int totalTime = 0;
	private int deltaTime;
	private int bufTime;
	/**
	 * volatile so that the loop in run sees a new value or null from another thread.
	 */
	private volatile Thread animationThread = null;
	private Object3D spikeObj;
	private Object3D cityObj;
	private Object3D tetraObj;
	private Object3D octaObj;
	private Object3D cubeObj;
	private boolean showFPS = false;
	/**
	 * Non-null only while drawing goes through a software back buffer.
	 */
	private Image offscreen;
	private Font myFont;
	/**
	 * fontW is the fixed cell width per character, fontH the font height, and fontS the left
	 * margin that centres a ten-cell line.
	 */
	private int fontW, fontH, fontS;
	/**
	 * Cumulative end times: entry k is the sum of the first k+1 durations, giving 12500, 25000,
	 * 40000, 57000, 69000, 85000 and 86000 ms. Only entries 0 to 6 are filled.
	 */
	private int[] partTime = new int[10];
	
	/**
	 * Sizes the view, picks a font and builds every 3D model once, so paint only transforms and
	 * draws them.
	 */
	public ProjectLCDCanvas(ProjectLCD midlet, Display display) {
		partTime[0] = TIME_INTROEND;
		partTime[1] = partTime[0] + TIME_LINES;
		partTime[2] = partTime[1] + TIME_TWISTER;
		partTime[3] = partTime[2] + TIME_MOVIE;
		partTime[4] = partTime[3] + TIME_ARC;
		partTime[5] = partTime[4] + TIME_CITY;
		partTime[6] = partTime[5] + TIME_END;
		
		this.midlet = midlet;
		this.display = display;

		setCommandListener(this);
		addCommand(exitCommand);

		width = getWidth();
		height = getHeight();
		// Fits the largest 16:9 rectangle in the canvas. On a 240x320 screen, 320*16/9 = 568
		// exceeds 240, so height becomes 240*9/16 = 135 and width stays 240.
		if ((height * 16) / 9 > width) height = (width * 9) / 16; else width = (height * 16) / 9;
		// Centres the view. Continuing the example, xpos = 0 and ypos = (320-135)/2 = 92.
		if (getWidth() > width) xpos = (getWidth() - width) / 2; else xpos = 0;
		if (getHeight() > height) ypos = (getHeight() - height) / 2; else ypos = 0;
		// Receives the final ypos and height, so it must come after the view is fitted.
		SdwUtil.SetupEdgeList(ypos, height);

		// Steps down from large to medium to small until ten 'W' widths fit, because the longest
		// intro line, ProjectLCD, has ten characters. If even the small font is too wide, fontW is
		// clamped to width/10 so the ten cells still fit.
		myFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		if ((10 * myFont.charWidth('W')) > width) myFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		if ((10 * myFont.charWidth('W')) > width) myFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontW = myFont.charWidth('W');
		if ((fontW * 10) > width) fontW = width / 10;
		fontH = myFont.getHeight();
		fontS = (width - (10 * fontW)) / 2;

		// Builds 64 line segments as 128 points. Each pass writes a start point at opi and an end
		// point at opi+1, and VectorLineEffect joins point 2p to 2p+1. The first 32 passes use ang
		// 0 and 256+a = 384 for the end point; the last 32 use ang 256 and 256+a = 128.
		spikeObj = new Object3D(128, 0);
		int opi = 0;
		for (int i = 0; i < 64; i++) {
			int ang = 0;
			int a = 256;
			if (i < 32) {
				ang = 0;
				a = 128;
			} else {
				ang = 256;
				a = -128;
			}
			int ang2 = i * 32;
			spikeObj.x[opi] = 1800 * SdwUtil.CosCalc(SdwUtil.SinCalc(256, ang2), ang);
			spikeObj.y[opi] = 1800 * SdwUtil.SinCalc(SdwUtil.SinCalc(256, ang2), ang);
			spikeObj.z[opi] = 1800 * SdwUtil.CosCalc(256, ang2);
			spikeObj.x[opi + 1] = 1800 * SdwUtil.CosCalc(SdwUtil.SinCalc(256 + a, ang2), ang);
			spikeObj.y[opi + 1] = 1800 * SdwUtil.SinCalc(SdwUtil.SinCalc(256 + a, ang2), ang);
			spikeObj.z[opi + 1] = 1800 * SdwUtil.CosCalc(256 + a, ang2);
			opi += 2;
		}

		// Nine houses on a 3x3 grid 500000 apart, each position jittered by SdwUtil.Rand. Each
		// house is four points, the corners of a square of half-side wid at height -hei.
		// CityEffect hands these to DrawHouse in groups of four.
		cityObj = new Object3D(36, 0);
		int opi2 = 0;
		for (int xa = -1; xa <= 1; xa++)
			for (int za = -1; za <= 1; za++) {
				int xp = xa * 500000;
				int zp = za * 500000;
				xp += SdwUtil.Rand() % 100000 - 50000;
				zp += SdwUtil.Rand() % 100000 - 50000;
				int wid = 100000 + (SdwUtil.Rand() % 25000);
				int hei = (SdwUtil.Rand() % 500000) - 100000;
				cityObj.x[opi2] = xp - wid;
				cityObj.y[opi2] = -hei;
				cityObj.z[opi2] = zp - wid;
				cityObj.x[opi2 + 1] = xp + wid;
				cityObj.y[opi2 + 1] = -hei;
				cityObj.z[opi2 + 1] = zp - wid;
				cityObj.x[opi2 + 2] = xp + wid;
				cityObj.y[opi2 + 2] = -hei;
				cityObj.z[opi2 + 2] = zp + wid;
				cityObj.x[opi2 + 3] = xp - wid;
				cityObj.y[opi2 + 3] = -hei;
				cityObj.z[opi2 + 3] = zp + wid;
				opi2 += 4;
			}

		// The face list holds groups of four entries, a 3 followed by three vertex indices, ending
		// with -1. The four faces use 16 slots, and the terminator fills the 17th.
		tetraObj = new Object3D(4, 17);
		tetraObj.x[0] = 664000;
		tetraObj.y[0] = 0;
		tetraObj.z[0] = -469000;
		tetraObj.x[1] = 0;
		tetraObj.y[1] = -664000;
		tetraObj.z[1] = 469000;
		tetraObj.x[2] = 0;
		tetraObj.y[2] = 664000;
		tetraObj.z[2] = 469000;
		tetraObj.x[3] = -664000;
		tetraObj.y[3] = 0;
		tetraObj.z[3] = -469000;
		int tef = 0;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 2;
		tetraObj.faceList[tef++] = 1;
		tetraObj.faceList[tef++] = 0;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 0;
		tetraObj.faceList[tef++] = 1;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 2;
		tetraObj.faceList[tef++] = 0;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 3;
		tetraObj.faceList[tef++] = 1;
		tetraObj.faceList[tef++] = 2;
		tetraObj.faceList[tef++] = -1;

		// Eight faces of four entries plus the -1 terminator fill all 33 slots.
		octaObj = new Object3D(6, 33);
		octaObj.x[0] = 0;
		octaObj.y[0] = -575000;
		octaObj.z[0] = 575000;
		octaObj.x[1] = 0;
		octaObj.y[1] = -575000;
		octaObj.z[1] = -575000;
		octaObj.x[2] = 0;
		octaObj.y[2] = 575000;
		octaObj.z[2] = 575000;
		octaObj.x[3] = 813000;
		octaObj.y[3] = 0;
		octaObj.z[3] = 0;
		octaObj.x[4] = -813000;
		octaObj.y[4] = 0;
		octaObj.z[4] = 0;
		octaObj.x[5] = 0;
		octaObj.y[5] = 575000;
		octaObj.z[5] = -575000;
		int oef = 0;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 2;
		octaObj.faceList[oef++] = 0;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 1;
		octaObj.faceList[oef++] = 5;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 0;
		octaObj.faceList[oef++] = 1;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 5;
		octaObj.faceList[oef++] = 2;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 5;
		octaObj.faceList[oef++] = 4;
		octaObj.faceList[oef++] = 2;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 1;
		octaObj.faceList[oef++] = 0;
		octaObj.faceList[oef++] = 4;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 4;
		octaObj.faceList[oef++] = 5;
		octaObj.faceList[oef++] = 1;
		octaObj.faceList[oef++] = 3;
		octaObj.faceList[oef++] = 0;
		octaObj.faceList[oef++] = 2;
		octaObj.faceList[oef++] = 4;
		octaObj.faceList[oef++] = -1;

		// Twelve triangles, two per side, use 49 of the 62 slots; the -1 marks where the list
		// ends.
		cubeObj = new Object3D(8, 62);
		cubeObj.x[0] = -983040;
		cubeObj.y[0] = -983040;
		cubeObj.z[0] = -983040;
		cubeObj.x[1] = 983040;
		cubeObj.y[1] = -983040;
		cubeObj.z[1] = -983040;
		cubeObj.x[2] = 983040;
		cubeObj.y[2] = 983040;
		cubeObj.z[2] = -983040;
		cubeObj.x[3] = -983040;
		cubeObj.y[3] = 983040;
		cubeObj.z[3] = -983040;
		cubeObj.x[4] = -983040;
		cubeObj.y[4] = -983040;
		cubeObj.z[4] = 983040;
		cubeObj.x[5] = 983040;
		cubeObj.y[5] = -983040;
		cubeObj.z[5] = 983040;
		cubeObj.x[6] = 983040;
		cubeObj.y[6] = 983040;
		cubeObj.z[6] = 983040;
		cubeObj.x[7] = -983040;
		cubeObj.y[7] = 983040;
		cubeObj.z[7] = 983040;
		int cef = 0;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 2;
		cubeObj.faceList[cef++] = 0;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 2;
		cubeObj.faceList[cef++] = 1;
		cubeObj.faceList[cef++] = 0;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 4;
		cubeObj.faceList[cef++] = 5;
		cubeObj.faceList[cef++] = 7;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 5;
		cubeObj.faceList[cef++] = 6;
		cubeObj.faceList[cef++] = 7;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 5;
		cubeObj.faceList[cef++] = 1;
		cubeObj.faceList[cef++] = 6;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 1;
		cubeObj.faceList[cef++] = 2;
		cubeObj.faceList[cef++] = 6;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 0;
		cubeObj.faceList[cef++] = 4;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 4;
		cubeObj.faceList[cef++] = 7;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 0;
		cubeObj.faceList[cef++] = 1;
		cubeObj.faceList[cef++] = 4;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 1;
		cubeObj.faceList[cef++] = 5;
		cubeObj.faceList[cef++] = 4;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 2;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 6;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 3;
		cubeObj.faceList[cef++] = 7;
		cubeObj.faceList[cef++] = 6;
		cubeObj.faceList[cef++] = -1;

		// A back buffer is created up front only when the platform does not double-buffer;
		// keyPressed can toggle it later.
		if (!isDoubleBuffered()) offscreen = Image.createImage(getWidth(), getHeight());
	}

	/**
	 * Each call starts a new thread and stores it as the current one, so any older thread sees the
	 * changed field and leaves its loop.
	 */
	void startAnimation() {
		animationThread = new Thread(this);
		animationThread.start();
	}

	/**
	 * Does not interrupt; the running loop finishes its current frame and then ends because the
	 * field no longer points at it.
	 */
	void stopAnimation() {
		animationThread = null;
	}
	
	public void run() {
		int sleepTime = 10;
		Thread currentThread = Thread.currentThread();
		long startTime = System.currentTimeMillis();
		totalTime = 0;
		try {
			while (currentThread == animationThread) {
				long timeSpent = System.currentTimeMillis();
				repaint(0, 0, getWidth(), getHeight());
				// Blocks until paint has run, so totalTime, which this thread updates below, does
				// not change while a frame is being drawn.
				serviceRepaints();
				timeSpent = System.currentTimeMillis() - timeSpent;
				// Pads short frames up to sleepTime, so a 4 ms paint waits 6 ms more. wait
				// requires holding this object's monitor, hence the synchronized block; slower
				// frames only yield.
				if (timeSpent < sleepTime) {
					synchronized (this) {
						this.wait(sleepTime - timeSpent);
					}
				} else
					Thread.yield();
				int oldTime = totalTime;
				totalTime = (int) (System.currentTimeMillis() - startTime);
				// The frame length includes the wait; a 10 ms frame is shown by paint as 100 fps.
				deltaTime = totalTime - oldTime;
			}
		} catch (InterruptedException ie) {
		}
	}
	
	/**
	 * Draws two rows of ten blocks, the top row sliding left and the bottom row sliding right, 16
	 * units per ms. The mask wraps after 16384 units, which is two block spacings and matches the
	 * two-column height pattern (3072 or 7168 by parity), so the loop has no jump. y2 puts the
	 * lower row against the bottom edge, since 9*4096 = 36864 is the view height in width units.
	 */
	public void SquaresBackground(Graphics g) {
		for (int y = 0; y < 10; y++) {
			int x1 = ((y << 13) - ((totalTime << 4) & 16383));
			int x2 = (-16384 + (y << 13)) + ((totalTime << 4) & 16383);
			int y1 = 0;
			int wid = 8192;
			int hei = 3 * 1024 + 4096 * (y & 1);
			int y2 = 9 * 4096 - hei;
			g.setGrayScale(192);
			g.fillRect(xpos + ((x1 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16),
					1 + ((hei * width) >> 16));
			g.setGrayScale(128);
			g.fillRect(xpos + ((x2 * width) >> 16), ypos + ((y2 * width) >> 16), 1 + ((wid * width) >> 16),
					1 + ((hei * width) >> 16));
		}
	}
	
	/**
	 * Rotates the spike model by angles that grow with time at three rates, projects it, and draws
	 * its 64 segments around a point one third across and halfway down the view.
	 */
	void VectorLineEffect(Graphics g) {
		g.setGrayScale(0);
		spikeObj.RotateMatrix(totalTime / 8, totalTime / 5, totalTime / 10);
		spikeObj.RotateObject();
		spikeObj.ProjectObject(64, 10000, width, width);
		for (int p = 0; p < 64; p++) {
			g.drawLine(xpos + width / 3 + spikeObj.prx[p * 2], ypos + height / 2 + spikeObj.pry[p * 2],
					xpos + width / 3 + spikeObj.prx[p * 2 + 1], ypos + height / 2 + spikeObj.pry[p * 2 + 1]);
		}
	}
	
	/**
	 * Draws a column of eight black blocks centred on xp, climbing 4 units per ms. Heights
	 * alternate 1792 and 4608, widths are 1.5 times that, and rows sit 6144 apart, so the 12288
	 * wrap is exactly two rows and the alternation repeats seamlessly.
	 */
	void ScrollSquares(Graphics g, int xp) {
		g.setGrayScale(0);
		for (int l = 0; l < 8; l++) {
			int hei;
			if ((l & 1) == 1) hei = 4608; else hei = 1792;
			int wid = (3 * hei) >> 1;
			int x1 = xp - (wid / 2);
			int y1 = l * 6144 - ((totalTime << 2) % 12288) - (hei / 2);
			g.fillRect(xpos + ((x1 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16),
					1 + ((hei * width) >> 16));
		}
	}
	
	/**
	 * A static 6x9 grid of 3072-unit squares on a 4096 pitch, shaded (x+1)*(14-y)*8. The top-left
	 * square gets 112. Squares at 255 or more are skipped and leave the white background; for
	 * example x=5, y=8 gives 288.
	 */
	void RandomSquares(Graphics g) {
		SdwUtil.Seed(4659);
		int wid = 3072;
		int hei = 3072;
		for (int x = 0; x < 6; x++) {
			int x1 = x * 4096;
			for (int y = 0; y < 9; y++) {
				int col = (x + 1) * (14 - y) * 8;
				if (col < 255) {
					g.setGrayScale(col);
					g.fillRect(xpos + ((x1 * width) >> 16), ypos + (((y * 4096) * width) >> 16),
							1 + ((wid * width) >> 16), 1 + ((hei * width) >> 16));
				}
			}
		}
	}
	
	/**
	 * Draws a square spiral from seven bars on a 7x7 grid of thick-sized cells with its corner at
	 * xp,yp: top row, right column and bottom row, then shorter bars turning inward. The caller
	 * sets the colour.
	 */
	void SpiralBackground(Graphics g, int xp, int yp, int thick) {
		g.fillRect(xpos + (((xp + thick * 0) * width) >> 16), ypos + (((yp + thick * 0) * width) >> 16),
				1 + ((thick * 7 * width) >> 16), 1 + ((thick * 1 * width) >> 16));
		g.fillRect(xpos + (((xp + thick * 6) * width) >> 16), ypos + (((yp + thick * 1) * width) >> 16),
				1 + ((thick * 1 * width) >> 16), 1 + ((thick * 6 * width) >> 16));
		g.fillRect(xpos + (((xp + thick * 0) * width) >> 16), ypos + (((yp + thick * 6) * width) >> 16),
				1 + ((thick * 6 * width) >> 16), 1 + ((thick * 1 * width) >> 16));
		g.fillRect(xpos + (((xp + thick * 0) * width) >> 16), ypos + (((yp + thick * 2) * width) >> 16),
				1 + ((thick * 1 * width) >> 16), 1 + ((thick * 4 * width) >> 16));
		g.fillRect(xpos + (((xp + thick * 1) * width) >> 16), ypos + (((yp + thick * 2) * width) >> 16),
				1 + ((thick * 4 * width) >> 16), 1 + ((thick * 1 * width) >> 16));
		g.fillRect(xpos + (((xp + thick * 4) * width) >> 16), ypos + (((yp + thick * 3) * width) >> 16),
				1 + ((thick * 1 * width) >> 16), 1 + ((thick * 2 * width) >> 16));
		g.fillRect(xpos + (((xp + thick * 2) * width) >> 16), ypos + (((yp + thick * 4) * width) >> 16),
				1 + ((thick * 2 * width) >> 16), 1 + ((thick * 1 * width) >> 16));
	}
	
	/**
	 * Shows three title screens in turn, fading each letter separately against the white view.
	 */
	void IntroText(Graphics g) {
		g.setFont(myFont);
		if (totalTime < 6000) {
			String str1 = "Zephyr at";
			for (int i = 0; i < str1.length(); i++) {
				int col;
				// Before 3500 ms the shade starts above 255 (clamped to white) and falls 1 per 4
				// ms. Letter i reaches black at 2048+40i ms, so letters appear left to right 40 ms
				// apart. After that the shade rises again, and letter i is white by 4520+40i ms.
				if (totalTime < 3500) {
					col = 512 + (i * 10) - (totalTime >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				} else {
					col = (-i * 10) + ((totalTime - 3500) >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				}
				g.setGrayScale(col);
				// Each character gets its own fontW cell, so a proportional font still lines up;
				// the fontW/2 shift centres these nine characters within ten cells.
				g.drawString("" + str1.charAt(i), xpos + fontS + (fontW / 2) + i * fontW,
						((ypos + height / 3) - (fontH / 2)), Graphics.TOP | Graphics.LEFT);
			}
			String str2 = "Quill";
			for (int i = 0; i < str2.length(); i++) {
				int col;
				if (totalTime < 3500) {
					// Starting from 768 delays this line by 1024 ms (black at 3072+40i). Its
					// fade-out counts from 4500, so it stays black until then.
					col = 768 + (i * 10) - (totalTime >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				} else {
					col = (-i * 10) + ((totalTime - 4500) >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				}
				g.setGrayScale(col);
				// A shift of 5*fontW/2 centres five characters in ten cells.
				g.drawString("" + str2.charAt(i), xpos + fontS + (5 * fontW / 2) + i * fontW,
						(ypos + (2 * height) / 3) - (fontH / 2), Graphics.TOP | Graphics.LEFT);
			}
		} else if (totalTime < 9000) {
			String str1 = "presents";
			for (int i = 0; i < str1.length(); i++) {
				int col;
				if (totalTime < 7500) {
					// The same ramps, shifted to 5000 and 7500 ms. At 6000 ms the shade is still
					// 262+10i, so the word only appears after this branch takes over.
					col = 512 + (i * 10) - ((totalTime - 5000) >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				} else {
					col = (-i * 10) + ((totalTime - 7500) >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				}
				g.setGrayScale(col);
				// A one-cell shift centres eight characters.
				g.drawString("" + str1.charAt(i), xpos + fontS + fontW + i * fontW,
						(ypos + height / 2) - (fontH / 2), Graphics.TOP | Graphics.LEFT);
			}
		} else {
			String str1 = "ProjectLCD";
			for (int i = 0; i < str1.length(); i++) {
				int col;
				// Fades in from 8000 ms and out from 11000 ms; the last letter is white again by
				// 12380 ms, before the part ends at 12500.
				if (totalTime < 11000) {
					col = 512 + (i * 10) - ((totalTime - 8000) >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				} else {
					col = (-i * 10) + ((totalTime - 11000) >> 2);
					if (col > 255) col = 255;
					if (col < 0) col = 0;
				}
				g.setGrayScale(col);
				g.drawString("" + str1.charAt(i), xpos + fontS + i * fontW,
						(ypos + height / 2) - (fontH / 2), Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * For each scanline, draws a band 16383 units wide (a quarter of the view), split at u into
	 * two segments with opposite shading, u/64 mapping 0..16383 to gray 0..255. angl runs from 0
	 * to 36864 down the view. Masking v1 to 14 bits makes the split wrap as time advances, while
	 * v2 sways the band around the centre using two waves.
	 */
	void TwisterEffect(Graphics g) {
		for (int y = this.ypos; y < this.ypos + height; y++) {
			int angl = ((y - this.ypos) * 36864) / height;
			int v1 = 8192 + SdwUtil.SinCalc(16384, (angl >> 8) + (totalTime >> 3)) + totalTime;
			int u = v1 & 16383;
			int v2 = 32768 + SdwUtil.CosCalc(8192, (angl >> 7) + (totalTime >> 3)) +
					SdwUtil.SinCalc(3072, (angl >> 6) + (totalTime >> 2));
			g.setGrayScale(u / 64);
			g.drawLine(xpos + ((v2 * width) >> 16), y, xpos + (((u + v2) * width) >> 16), y);
			g.setGrayScale((16383 - u) / 64);
			g.drawLine(xpos + (((u + v2) * width) >> 16), y, xpos + (((v2 + 16383) * width) >> 16), y);
		}
	}
	
	/**
	 * Fills a house silhouette from four projected roof corners down to the bottom of the view.
	 * The leftmost and rightmost corners become xmin and xmax; strict comparisons keep the first
	 * corner on ties.
	 */
	void DrawHouse(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int xb = 65535;
		int yb = 65535;
		int xmin = x1;
		int ymin = y1;
		int xmax = x1;
		int ymax = y1;
		if (x2 < xmin) {
			xmin = x2;
			ymin = y2;
		}
		if (x3 < xmin) {
			xmin = x3;
			ymin = y3;
		}
		if (x4 < xmin) {
			xmin = x4;
			ymin = y4;
		}
		if (x2 > xmax) {
			xmax = x2;
			ymax = y2;
		}
		if (x3 > xmax) {
			xmax = x3;
			ymax = y3;
		}
		if (x4 > xmax) {
			xmax = x4;
			ymax = y4;
		}
		// Among the remaining corners, the one with the smallest y (highest on screen) becomes the
		// apex xb,yb. The <= test lets a later corner win a tie, and 65535 means none was found,
		// in which case corner 1 is used.
		if (y1 <= yb && (x1 != xmin || y1 != ymin) && (x1 != xmax || y1 != ymax)) {
			xb = x1;
			yb = y1;
		}
		if (y2 <= yb && (x2 != xmin || y2 != ymin) && (x2 != xmax || y2 != ymax)) {
			xb = x2;
			yb = y2;
		}
		if (y3 <= yb && (x3 != xmin || y3 != ymin) && (x3 != xmax || y3 != ymax)) {
			xb = x3;
			yb = y3;
		}
		if (y4 <= yb && (x4 != xmin || y4 != ymin) && (x4 != xmax || y4 != ymax)) {
			xb = x4;
			yb = y4;
		}
		if (xb == 65535) {
			xb = x1;
			yb = y1;
		}
		// Draws the roof triangle, then a right triangle between the sloped edge and the lower
		// extreme corner, then a rectangle from that corner's row to ypos+height. Example: (10,50)
		// and (40,40) give ymin > ymax, so the triangle (10,50),(40,40),(40,50) is filled and the
		// rectangle starts at row 50.
		SdwUtil.DrawTriangle(g, xb, yb, xmin, ymin, xmax, ymax);
		if (ymin > ymax) {
			SdwUtil.DrawTriangle(g, xmin, ymin, xmax, ymax, xmax, ymin);
			g.fillRect(xmin, ymin, xmax - xmin, height - (ymin - ypos));
		} else {
			SdwUtil.DrawTriangle(g, xmin, ymin, xmax, ymax, xmin, ymax);
			g.fillRect(xmin, ymax, xmax - xmin, height - (ymax - ypos));
		}
	}
	
	/**
	 * Shades the top half of the view line by line from 128 upward in 16.16 fixed point. With
	 * height 135 there are 67 rows, the step is 8388608/67 = 125203, and the last row gets shade
	 * 254.
	 */
	void SkylineBackground(Graphics g) {
		int ofs = 128 * 65536;
		int ofs2 = (128 * 65536) / (height / 2);
		for (int y = this.ypos; y < this.ypos + height / 2; y++) {
			int col = ofs >> 16;
			ofs += ofs2;
			g.setGrayScale(col);
			g.drawLine(xpos, y, xpos + width, y);
		}
	}
	
	/**
	 * Spins the city about the vertical axis only, projects it, shifts each house's four points to
	 * the view centre and passes them to DrawHouse.
	 */
	void CityEffect(Graphics g) {
		g.setGrayScale(0);
		cityObj.RotateMatrix(0, totalTime / 15, 0);
		cityObj.RotateObject();
		cityObj.ProjectObject(384, 10000, width, width);
		for (int i = 0; i < 9; i++) {
			DrawHouse(g, xpos + width / 2 + cityObj.prx[i * 4 + 0], ypos + height / 2 + cityObj.pry[i * 4 + 0],
					xpos + width / 2 + cityObj.prx[i * 4 + 1], ypos + height / 2 + cityObj.pry[i * 4 + 1],
					xpos + width / 2 + cityObj.prx[i * 4 + 2], ypos + height / 2 + cityObj.pry[i * 4 + 2],
					xpos + width / 2 + cityObj.prx[i * 4 + 3], ypos + height / 2 + cityObj.pry[i * 4 + 3]);
		}
	}
	
	/**
	 * Draws a scrolling film strip: a gray frame area from 15872 to 49664 with black borders,
	 * frame lines every 24576 units and white sprocket holes every 6144, all climbing 4 units per
	 * ms. Three solid models then rise through the strip.
	 */
	void MovieEffect(Graphics g) {
		g.setGrayScale(128);
		g.fillRect(xpos + ((15872 * width) >> 16), ypos + ((0 * width) >> 16), 1 + ((33792 * width) >> 16),
				1 + ((36864 * width) >> 16));
		g.setGrayScale(0);
		int x1 = 12800;
		int y1 = 0;
		int wid = 3072;
		int hei = 36864;
		g.fillRect(xpos + ((x1 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16),
				1 + ((hei * width) >> 16));
		g.fillRect(xpos + ((49664 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16),
				1 + ((hei * width) >> 16));
		x1 = 15872;
		wid = 33792;
		hei = 512;
		for (int s = 0; s < 3; s++) {
			y1 = s * 24576 - ((totalTime << 2) % 24576);
			g.fillRect(xpos + ((x1 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16), 1 + ((hei * width) >> 16));
		}
		g.setGrayScale(255);
		wid = 1536;
		hei = 1024;
		for (int hole = 0; hole < 8; hole++) {
			x1 = 13568;
			y1 = hole * 6144 - ((totalTime << 2) % 6144);
			g.fillRect(xpos + ((x1 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16), 1 + ((hei * width) >> 16));
			g.fillRect(xpos + ((50432 * width) >> 16), ypos + ((y1 * width) >> 16), 1 + ((wid * width) >> 16), 1 + ((hei * width) >> 16));
		}
		tetraObj.RotateMatrix(totalTime / 8, totalTime / 5, totalTime / 10);
		tetraObj.RotateObject();
		tetraObj.ProjectObject(64, 20000, width, width);
		// Each model's y runs from 61440 down to -12288 and restarts, a cycle of 73728 units or
		// 18432 ms. The offsets 24576 and 49152 (a third and two thirds of the cycle) keep the
		// three models evenly spaced.
		int oy = 61440 - ((totalTime << 2) % (65536 + 8192));
		tetraObj.DrawSolidShaded(g, xpos + ((32768 * width) >> 16), ypos + ((oy * width) >> 16));
		octaObj.RotateMatrix(totalTime / 6, totalTime / 9, totalTime / 7);
		octaObj.RotateObject();
		octaObj.ProjectObject(64, 21000, width, width);
		oy = 61440 - (((totalTime << 2) + 24576) % (65536 + 8192));
		octaObj.DrawSolidShaded(g, xpos + ((32768 * width) >> 16), ypos + ((oy * width) >> 16));
		cubeObj.RotateMatrix(totalTime / 12, totalTime / 9, totalTime / 5);
		cubeObj.RotateObject();
		cubeObj.ProjectObject(64, 38000, width, width);
		oy = 61440 - (((totalTime << 2) + 49152) % (65536 + 8192));
		cubeObj.DrawSolidShaded(g, xpos + ((32768 * width) >> 16), ypos + ((oy * width) >> 16));
	}
	
	/**
	 * Draws ten 18-degree slices, one every 36 degrees, in a circle of diameter 28672-w2. Even
	 * slices use a cosine and odd slices a sine of time, so the two sets pulse out of step. Adding
	 * w2/2 to the corner keeps the centre at base+14336 whatever w2 is, while that base drifts on
	 * a slow ellipse.
	 */
	void ArcEffect(Graphics g) {
		g.setGrayScale(0);
		for (int l = 0; l < 10; l++) {
			int w2;
			if ((l & 1) == 1) w2 = SdwUtil.SinCalc(12288, totalTime >> 1);
			else w2 = SdwUtil.CosCalc(12288, totalTime >> 1);
			int x2 = 10240 + SdwUtil.CosCalc(8192, totalTime >> 3) + (w2 >> 1);
			int y2 = 4096 + SdwUtil.SinCalc(6144, totalTime >> 3) + (w2 >> 1);
			int wid = 28672 - w2;
			g.fillArc(xpos + ((x2 * width) >> 16), ypos + ((y2 * width) >> 16), 1 + ((wid * width) >> 16),
					1 + ((wid * width) >> 16), ((l * 36 + SdwUtil.SinCalc(90, totalTime >> 2)) % 360), 18);
		}
	}
	
	/**
	 * Clips drawing to a window that grows with percentage, from 0 (nothing) to 1000 (the whole
	 * view). Callers count it up when a part starts and down when it ends.
	 */
	public void FadeClip(Graphics g, int sideX, int sideY, int percentage) {
		int xp, yp, xs, ys;
		xp = 0;
		yp = 0;
		xs = 0;
		ys = 0;
		// Each step adds 66 units across or 38 down, so 1000 gives 66000 and 38000, which are
		// clamped to 65536 by 36864. MIDDLE grows from the centre (at 500, xs = 33000 from xp =
		// 16268), LEFT/UP grows from the near edge, RIGHT/DOWN from the far edge, and NONE leaves
		// that axis fully open.
		switch (sideX) {
			case CLIP_MIDDLE:
				xp = 32768 - (percentage * 33);
				xs = percentage * 66;
				break;
			case CLIP_LEFT:
				xp = 0;
				xs = percentage * 66;
				break;
			case CLIP_RIGHT:
				xp = 65536 - (percentage * 66);
				xs = percentage * 66;
				break;
			case CLIP_NONE:
				xp = 0;
				xs = 65536;
				break;
		}
		switch (sideY) {
			case CLIP_MIDDLE:
				yp = 18432 - (percentage * 19);
				ys = percentage * 38;
				break;
			case CLIP_UP:
				yp = 0;
				ys = percentage * 38;
				break;
			case CLIP_DOWN:
				yp = 36864 - (percentage * 38);
				ys = percentage * 38;
				break;
			case CLIP_NONE:
				yp = 0;
				ys = 36864;
				break;
		}
		if (xp < 0) xp = 0;
		if (yp < 0) yp = 0;
		if (xp > 65536) xp = 65536;
		if (yp > 36864) yp = 36864;
		if (xs < 0) xs = 0;
		if (ys < 0) ys = 0;
		if (ys > 36864) ys = 36864;
		if (xs > 65536) xs = 65536;
		// Vertical values are scaled by width as well, since 36864 is the view height measured in
		// width units.
		g.setClip(xpos + ((xp * width) >> 16), ypos + ((yp * width) >> 16), ((xs * width) >> 16), ((ys * width) >> 16));
	}
	
	/**
	 * Each frame fills the view white and draws the part chosen by totalTime, fading it in and out
	 * through FadeClip. It then overlays any status text and copies the back buffer, if there is
	 * one, to the screen.
	 */
	public void paint(Graphics g1) {
		// When buffering, all drawing goes to the offscreen image and reaches the screen only
		// through the drawImage at the end.
		Graphics g = offscreen == null ? g1 : offscreen.getGraphics();
		// Paints the bars outside the 16:9 view black once per drawing target; later frames touch
		// only the view.
		if (firstPaint) {
			g.setGrayScale(0);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
			firstPaint = false;
		}
		g.setGrayScale(255);
		g.setClip(xpos, ypos, width, height);
		g.fillRect(xpos, ypos, width, height);
		if (totalTime < partTime[0]) {
			IntroText(g);
		} else if (totalTime < partTime[1]) {
			// (totalTime - start)/2 counts from 0 to 1000 over the first 2000 ms; the exit ramp
			// counts from 1000 down to 0 over the last 2000 ms.
			if (totalTime < partTime[0] + 2000) {
				FadeClip(g, CLIP_MIDDLE, CLIP_MIDDLE, (totalTime - partTime[0]) / 2);
			} else if (totalTime > partTime[1] - 2000) {
				FadeClip(g, CLIP_MIDDLE, CLIP_MIDDLE, (1000 - ((totalTime - (partTime[1] - 2000)) / 2)));
			} else {
				g.setClip(xpos, ypos, width, height);
			}
			SquaresBackground(g);
			VectorLineEffect(g);
			ScrollSquares(g, 53248);
		} else if (totalTime < partTime[2]) {
			if (totalTime < partTime[1] + 2000) {
				FadeClip(g, CLIP_NONE, CLIP_UP, (totalTime - partTime[1]) / 2);
			} else if (totalTime > partTime[2] - 2000) {
				FadeClip(g, CLIP_NONE, CLIP_DOWN, (1000 - ((totalTime - (partTime[2] - 2000)) / 2)));
			} else {
				g.setClip(xpos, ypos, width, height);
			}
			RandomSquares(g);
			TwisterEffect(g);
		} else if (totalTime < partTime[3]) {
			// The film part ramps over 4000 ms, hence the division by 4.
			if (totalTime < partTime[2] + 4000) {
				FadeClip(g, CLIP_MIDDLE, CLIP_NONE, (totalTime - partTime[2]) / 4);
			} else if (totalTime > partTime[3] - 4000) {
				FadeClip(g, CLIP_MIDDLE, CLIP_NONE, (1000 - ((totalTime - (partTime[3] - 4000)) / 4)));
			} else {
				g.setClip(xpos, ypos, width, height);
			}
			MovieEffect(g);
		} else if (totalTime < partTime[4]) {
			if (totalTime < partTime[3] + 2000) {
				FadeClip(g, CLIP_LEFT, CLIP_LEFT, (totalTime - partTime[3]) / 2);
			} else if (totalTime > partTime[4] - 2000) {
				FadeClip(g, CLIP_RIGHT, CLIP_RIGHT, (1000 - ((totalTime - (partTime[4] - 2000)) / 2)));
			} else {
				g.setClip(xpos, ypos, width, height);
			}
			g.setGrayScale(128);
			SpiralBackground(g, 19456, 5120, 4096);
			g.setGrayScale(192);
			SpiralBackground(g, 17408, 3072, 4096);
			ArcEffect(g);
		} else if (totalTime < partTime[5]) {
			if (totalTime < partTime[4] + 2000) {
				FadeClip(g, CLIP_MIDDLE, CLIP_NONE, (totalTime - partTime[4]) / 2);
			} else if (totalTime > partTime[5] - 2000) {
				FadeClip(g, CLIP_MIDDLE, CLIP_NONE, (1000 - ((totalTime - (partTime[5] - 2000)) / 2)));
			}
			// Between the fades, the clip set before the white fill still covers the whole view,
			// so no reset is needed here.
			SkylineBackground(g);
			CityEffect(g);
		} else if (totalTime >= partTime[6]) {
			stopAnimation();
			midlet.exitRequested();
		}
		// For 1000 ms after a buffer toggle, the mode is shown, counting down by each frame's
		// length; otherwise the FPS readout appears if enabled. The clip is reset so a fade window
		// does not cut the text.
		if (bufTime > 0) {
			bufTime -= deltaTime;
			g.setClip(xpos, ypos, width, height);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.setGrayScale(0);
			if (offscreen == null) g.drawString("SW Buf: OFF", xpos, ypos, Graphics.TOP | Graphics.LEFT);
			else g.drawString("SW Buf: ON", xpos, ypos, Graphics.TOP | Graphics.LEFT);
		} else if (deltaTime > 0 && showFPS) {
			g.setClip(xpos, ypos, width, height);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.setGrayScale(0);
			// The deltaTime > 0 test guards this division; a 25 ms frame shows 40 fps.
			g.drawString("" + (1000 / deltaTime) + " fps", xpos, ypos, Graphics.TOP | Graphics.LEFT);
		}
		if (offscreen != null) g1.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * 0 toggles the FPS readout. * switches between drawing straight to the screen and drawing
	 * through a new offscreen image, re-arming both the one-time black clear for the new target
	 * and the 1000 ms mode message.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == Canvas.KEY_NUM0) showFPS = !showFPS;
		if (keyCode == Canvas.KEY_STAR) {
			if (offscreen == null) {
				offscreen = Image.createImage(getWidth(), getHeight());
				firstPaint = true;
				bufTime = 1000;
			} else {
				offscreen = null;
				firstPaint = true;
				bufTime = 1000;
			}
		}
	}
	
	/**
	 * Stops the animation thread and asks the MIDlet to exit; any other command is ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			stopAnimation();
			midlet.exitRequested();
		}
	}
}
