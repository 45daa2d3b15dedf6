/*
 * Tests SdwUtil's triangle filler, sine tables and random generator inside MicroEmulator's
 * headless host. Triangles are drawn on a fresh white 40x40 image and read back as grays, after
 * SetupEdgeList picks the rows DrawTriangle may touch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class SdwUtilTest {

	@BeforeClass
	public static void host() {
		// Starts the host with no arguments; Image.createImage needs its device.
		Headless.main(new String[0]); // images need the host's device
	}

	/** draws one black triangle on a white 40x40 image and returns its grays */
	int[] triangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Image img = Image.createImage(40, 40);
		Graphics g = img.getGraphics();
		g.setGrayScale(0);
		SdwUtil.DrawTriangle(g, x1, y1, x2, y2, x3, y3);
		int[] px = new int[40 * 40];
		img.getRGB(px, 0, 40, 0, 0, 40, 40);
		// Grays have equal channels, so the low byte is the gray level: 0 black, 255 white.
		for (int i = 0; i < px.length; i++)
			px[i] &= 255;
		return px;
	}

	@Test
	public void triangleCoversItsInsideOnlyInAnyOrder() {
		SdwUtil.SetupEdgeList(0, 40);
		int[] px = triangle(5, 5, 30, 5, 5, 30); // inside: x >= 5, y >= 5, x + y <= 35
		assertEquals(0, px[10 * 40 + 10]);
		assertEquals(0, px[18 * 40 + 15]);
		assertEquals(0, px[29 * 40 + 5]);
		assertEquals(255, px[20 * 40 + 20]);
		assertEquals(255, px[10 * 40 + 4]);
		assertEquals(255, px[4 * 40 + 10]);
		assertEquals(255, px[31 * 40 + 5]);
		// The filler keeps each row's smallest and largest edge x, so vertex order and winding
		// must not change a pixel.
		assertArrayEquals(px, triangle(30, 5, 5, 5, 5, 30));
		assertArrayEquals(px, triangle(5, 30, 30, 5, 5, 5));
		assertArrayEquals(px, triangle(5, 5, 5, 30, 30, 5));
		// a flat one is a single span
		px = triangle(5, 10, 30, 10, 20, 10);
		assertEquals(0, px[10 * 40 + 5]);
		assertEquals(0, px[10 * 40 + 30]);
		assertEquals(255, px[9 * 40 + 20]);
		assertEquals(255, px[11 * 40 + 20]);
	}

	@Test
	public void onlyEdgeListRowsAreDrawn() {
		SdwUtil.SetupEdgeList(10, 10);
		// Only rows 10..19 exist, so ScanEdge and DrawTriangle clamp to them; drawLine clips x to
		// the image.
		int[] px = triangle(-50, -50, 100, 15, -50, 100); // far off the image
		assertEquals(0, px[10 * 40]);
		assertEquals(0, px[19 * 40 + 39]);
		assertEquals(255, px[9 * 40]);
		assertEquals(255, px[20 * 40]);
	}

	@Test
	public void anglesWrapAndTablesHoldSines() {
		for (int i = 0; i < 1024; i++) {
			// One unit of tolerance absorbs rounding in the recurrence.
			assertEquals(65536 * Math.sin(i * Math.PI / 512), SdwUtil.sinTab[i], 1);
			assertEquals(65536 * Math.cos(i * Math.PI / 512), SdwUtil.cosTab[i], 1);
		}
		assertEquals(16384, SdwUtil.SinCalc(16384, 256));
		assertEquals(16384, SdwUtil.SinCalc(16384, 256 + 5 * 1024));
		// -768 & 1023 = 256, a quarter turn.
		assertEquals(16384, SdwUtil.SinCalc(16384, -768));
		assertEquals(-16384, SdwUtil.CosCalc(16384, -512));
		assertEquals(-256, SdwUtil.CosCalc(SdwUtil.SinCalc(256, 256), 512)); // nested
	}

	@Test
	public void seedRepeatsRand() {
		SdwUtil.Seed(4659);
		int a = SdwUtil.Rand(), b = SdwUtil.Rand();
		int max = 0;
		for (int i = 0; i < 1000; i++) {
			int r = SdwUtil.Rand();
			// Rand shifts the seed right by 8 without sign, so it can never go negative.
			assertTrue(r >= 0);
			max = Math.max(max, r);
		}
		assertTrue(max > 500000);
		SdwUtil.Seed(4659);
		assertEquals(a, SdwUtil.Rand());
		assertEquals(b, SdwUtil.Rand());
		assertTrue(a != b);
	}
}
