import javax.microedition.lcdui.Graphics;

/**
 * SdwUtil holds the fixed-point sine tables, the random numbers and the
 * triangle filler.
 */
class SdwUtil {

	static int sinTab[] = new int[1024]; // sine, 1024 to a turn, 65536 = 1.0
	static int cosTab[] = new int[1024]; // cosine, same units

	static int randSeed = 12345; // the city is built before anyone calls Seed

	static int edgeY0; // first screen row of the edge list
	static int edgeMin[]; // smallest x per row
	static int edgeMax[]; // largest x per row

	static {
		// sin(n+1) = 2cos(1)sin(n) - sin(n-1), in 2.30 fixed point; one quarter, mirrored
		long s0 = 0, s1 = 6588356;
		for (int i = 0; i <= 256; i++) {
			int s = (int) ((s0 + 8192) >> 14);
			sinTab[i] = s;
			sinTab[512 - i] = s;
			sinTab[(512 + i) & 1023] = -s;
			sinTab[(1024 - i) & 1023] = -s;
			long s2 = ((2147443222L * s1 + (1 << 29)) >> 30) - s0;
			s0 = s1;
			s1 = s2;
		}
		for (int i = 0; i < 1024; i++)
			cosTab[i] = sinTab[(i + 256) & 1023];
	}

	/**
	 * @return radius * sin(angle), angle in 1024ths of a turn
	 */
	static int SinCalc(int radius, int angle) {
		return (radius * sinTab[angle & 1023]) >> 16;
	}

	/**
	 * @return radius * cos(angle), angle in 1024ths of a turn
	 */
	static int CosCalc(int radius, int angle) {
		return (radius * cosTab[angle & 1023]) >> 16;
	}

	static void Seed(int seed) {
		randSeed = seed;
	}

	/**
	 * linear congruential generator
	 * 
	 * @return 0..16777215
	 */
	static int Rand() {
		randSeed = randSeed * 1103515245 + 12345;
		return randSeed >>> 8; // the low bits repeat too soon
	}

	/**
	 * prepares the edge lists for the rows y0..y0+height-1, the only rows
	 * DrawTriangle draws
	 */
	static void SetupEdgeList(int y0, int height) {
		edgeY0 = y0;
		edgeMin = new int[height];
		edgeMax = new int[height];
	}

	/**
	 * sets the edge's x on each row of the edge list it crosses
	 */
	private static void ScanEdge(int x1, int y1, int x2, int y2) {
		if (y1 > y2) {
			int t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		int ys = y1 < edgeY0 ? edgeY0 : y1;
		int ye = y2 >= edgeY0 + edgeMin.length ? edgeY0 + edgeMin.length - 1 : y2;
		for (int y = ys; y <= ye; y++) {
			int x = y2 == y1 ? x1 : x1 + (x2 - x1) * (y - y1) / (y2 - y1);
			if (x < edgeMin[y - edgeY0]) edgeMin[y - edgeY0] = x;
			if (x > edgeMax[y - edgeY0]) edgeMax[y - edgeY0] = x;
		}
	}

	/**
	 * fills a triangle in the current color, one horizontal span per row
	 */
	static void DrawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int ys = Math.min(y1, Math.min(y2, y3));
		int ye = Math.max(y1, Math.max(y2, y3));
		if (ys < edgeY0) ys = edgeY0;
		if (ye >= edgeY0 + edgeMin.length) ye = edgeY0 + edgeMin.length - 1;
		for (int y = ys; y <= ye; y++) {
			edgeMin[y - edgeY0] = Integer.MAX_VALUE;
			edgeMax[y - edgeY0] = Integer.MIN_VALUE;
		}
		ScanEdge(x1, y1, x2, y2);
		ScanEdge(x2, y2, x3, y3);
		ScanEdge(x3, y3, x1, y1);
		for (int y = ys; y <= ye; y++) {
			if (edgeMin[y - edgeY0] <= edgeMax[y - edgeY0])
				g.drawLine(edgeMin[y - edgeY0], y, edgeMax[y - edgeY0], y);
		}
	}
}
