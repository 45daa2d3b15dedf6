import javax.microedition.lcdui.Graphics;

/**
 * Object3D represents a virtual object, with edges/faces and transformation
 * matrixes.
 */
class Object3D {

	int x[]; // x point coordinates
	int y[]; // y point coordinates
	int z[]; // z point coordinates

	int rx[]; // rotated x point coordinates
	int ry[]; // rotated y point coordinates
	int rz[]; // rotated z point coordinates

	int prx[]; // x point to screen coordinates projections
	int pry[]; // y point to screen coordinates projections

	int faceList[]; // vertex/edge relations
	int faceColor[]; // colors

	int nrPoints; // number of points

	// transformation matrix.
	int m00, m01, m02;
	int m10, m11, m12;
	int m20, m21, m22;

	/**
	 * constructor, allocates the arrays, and prepares them for use
	 * 
	 * @param np
	 *            number of points
	 * @param nfi
	 *            number of face indexes
	 */
	public Object3D(int np, int nfi) {
		nrPoints = np;
		x = new int[np];
		y = new int[np];
		z = new int[np];
		rx = new int[np];
		ry = new int[np];
		rz = new int[np];
		prx = new int[np];
		pry = new int[np];
		faceList = new int[nfi];
	}

	/**
	 * generates a new rotation matrix
	 * 
	 * @param ax
	 *            x axis rotation angle
	 * @param ay
	 *            y axis rotation angle
	 * @param az
	 *            z axis rotation angle
	 */
	void RotateMatrix(int ax, int ay, int az) {
		// Tables are indexed 0..1023, so masking wraps any angle, including negative ones, onto a
		// full turn.
		ax &= 1023; // limit the angles to 0-1023
		ay &= 1023;
		az &= 1023;
		// Halving both factors keeps the product within int range; the >>14 then restores the net
		// >>16 of a fixed-point multiply.
		m00 = ((SdwUtil.cosTab[ay] >> 1) * (SdwUtil.cosTab[az] >> 1)) >> 14;
		m01 = ((SdwUtil.cosTab[ay] >> 1) * (SdwUtil.sinTab[az] >> 1)) >> 14;
		m02 = -SdwUtil.sinTab[ay];
		m10 = ((SdwUtil.sinTab[ax] >> 1) * (SdwUtil.sinTab[ay] >> 1)) >> 14;
		// Three-factor terms halve the partial result again so the second multiply also stays
		// within int range.
		m10 = ((m10 >> 1) * (SdwUtil.cosTab[az] >> 1)) >> 14;
		m10 -= ((SdwUtil.cosTab[ax] >> 1) * (SdwUtil.sinTab[az] >> 1)) >> 14;
		m11 = ((SdwUtil.sinTab[ax] >> 1) * (SdwUtil.sinTab[ay] >> 1)) >> 14;
		m11 = ((m11 >> 1) * (SdwUtil.sinTab[az] >> 1)) >> 14;
		m11 += ((SdwUtil.cosTab[ax] >> 1) * (SdwUtil.cosTab[az] >> 1)) >> 14;
		m12 = ((SdwUtil.sinTab[ax] >> 1) * (SdwUtil.cosTab[ay] >> 1)) >> 14;
		m20 = ((SdwUtil.cosTab[ax] >> 1) * (SdwUtil.sinTab[ay] >> 1)) >> 14;
		m20 = ((m20 >> 1) * (SdwUtil.cosTab[az] >> 1)) >> 14;
		m20 += ((SdwUtil.sinTab[ax] >> 1) * (SdwUtil.sinTab[az] >> 1)) >> 14;
		m21 = ((SdwUtil.cosTab[ax] >> 1) * (SdwUtil.sinTab[ay] >> 1)) >> 14;
		m21 = ((m21 >> 1) * (SdwUtil.sinTab[az] >> 1)) >> 14;
		m21 -= ((SdwUtil.sinTab[ax] >> 1) * (SdwUtil.cosTab[az] >> 1)) >> 14;
		m22 = ((SdwUtil.cosTab[ax] >> 1) * (SdwUtil.cosTab[ay] >> 1)) >> 14;
	}

	/**
	 * apply the transormation matrix to the object
	 */
	void RotateObject() {
		for (int i = 0; i < nrPoints; i++) {
			int ax = x[i];
			int ay = y[i];
			int az = z[i];
			// Coordinates are shifted down by 8 before multiplying so the three products and their
			// sum do not overflow int.
			rx[i] = (ax >> 8) * m00 + (ay >> 8) * m01 + (az >> 8) * m02 >> 8;
			ry[i] = (ax >> 8) * m10 + (ay >> 8) * m11 + (az >> 8) * m12 >> 8;
			rz[i] = (ax >> 8) * m20 + (ay >> 8) * m21 + (az >> 8) * m22 >> 8;
		}
	}

	/**
	 * project the object to the screen using basic projection
	 */
	void ProjectObject(int speed, int fov, int ScreenXScale, int ScreenYScale) {
		int zt;
		for (int i = 0; i < nrPoints; i++) {
			// The divisor zt must never be 0, or the division throws ArithmeticException.
			zt = fov + (rz[i] * speed >> 16);
			prx[i] = ScreenXScale * rx[i] / zt >> 8;
			pry[i] = ScreenYScale * ry[i] / zt >> 8;
			// These shifts must come after the projection, which needs full precision;
			// SurfaceNormal and SurfaceHidden then work on the reduced values.
			rx[i] >>= 16;
			ry[i] >>= 16;
			rz[i] >>= 16;
		}
	}

	/**
	 * calculate whether a surface is visible or invisible (back/front)
	 * 
	 * @param pa
	 *            point index in the x,y,z arrays
	 * @param pb
	 *            point index in the x,y,z arrays
	 * @param pc
	 *            point index in the x,y,z arrays
	 * @return true if the surface faces away
	 */
	boolean SurfaceHidden(int pa, int pb, int pc) {
		// Sign of the screen-plane cross product of edges ab and bc; depth is ignored.
		return ((rx[pb] - rx[pa]) * (ry[pc] - ry[pb]) - (ry[pb] - ry[pa])
				* (rx[pc] - rx[pb]) > 0);
	}

	/**
	 * integers only square root
	 * 
	 * @param a
	 *            value to take the root of
	 * @return sqrt(a)
	 */
	int mborg_sqrt(int a) {
		// Sets result bits from 15 down to 0, keeping each only if the square stays within a; a
		// negative a yields 0.
		int b = 0, c = 15;
		do {
			b ^= 1 << c;
			if (b * b > a) {
				b ^= 1 << c;
			}
		} while ((c--) != 0);
		return b;
	}

	/**
	 * calculate the surface normal for the plane defined by points pa,pb,pc
	 * 
	 * @param pa
	 *            point index in the x,y,z arrays
	 * @param pb
	 *            point index in the x,y,z arrays
	 * @param pc
	 *            point index in the x,y,z arrays
	 * @return z component of the normal, scaled to -255..255
	 */
	int SurfaceNormal(int pa, int pb, int pc) {
		int i;

		int dabx = rx[pb] - rx[pa];
		int daby = ry[pb] - ry[pa];
		int dabz = rz[pb] - rz[pa];
		int dbcx = rx[pc] - rx[pb];
		int dbcy = ry[pc] - ry[pb];
		int dbcz = rz[pc] - rz[pb];

		int nvx = daby * dbcz - dabz * dbcy;
		int nvy = dabz * dbcx - dabx * dbcz;
		int nvz = dabx * dbcy - daby * dbcx;

		// The floor root is never below |nvz|, so the result stays within -255..255; e.g. nvx=4,
		// nvz=-3 gives l=5 and -153.
		int l = mborg_sqrt(nvx * nvx + nvy * nvy + nvz * nvz);

		// Collinear points give a zero-length normal, treated as unlit rather than dividing by
		// zero.
		if (l > 0) {
			i = 255 * nvz / l;
		} else {
			i = 0;
		}

		return i;
	}

	/**
	 * draw the object as solid, with shades of gray to represent the light
	 * hiting the object's surface.
	 * 
	 * @param g
	 *            Graphics to draw on screen
	 * @param ScreenX0
	 *            x position for the object's center
	 * @param ScreenY0
	 *            y position for the object's center
	 */
	void DrawSolidShaded(Graphics g, int ScreenX0, int ScreenY0) {
		int cnt;
		int i = 0;
		// Each face is a count followed by that many point indices, of which only the first three
		// are read; a count of 0 or less ends the list.
		while (faceList[i] > 0) {
			cnt = faceList[i++];
			int p = SurfaceNormal(faceList[i], faceList[i + 1], faceList[i + 2]);
			// Only negative normals are drawn; the magnitude becomes an equal red, green and blue
			// gray level.
			if (p < 0) {
				p = -p;
				g.setColor((p << 16) | (p << 8) | p);
				SdwUtil
						.DrawTriangle(g, ScreenX0 + prx[faceList[i]], ScreenY0
								+ pry[faceList[i]], ScreenX0
								+ prx[faceList[i + 1]], ScreenY0
								+ pry[faceList[i + 1]], ScreenX0
								+ prx[faceList[i + 2]], ScreenY0
								+ pry[faceList[i + 2]]);
			}
			i += cnt;
		}
	}
}
