import org.junit.Test;

import static org.junit.Assert.*;

public class Object3DTest {

	Object3D point(int x, int y, int z) {
		Object3D o = new Object3D(1, 0);
		o.x[0] = x;
		o.y[0] = y;
		o.z[0] = z;
		return o;
	}

	@Test
	public void rotationKeepsAtZeroAndTurnsAQuarterAboutY() {
		Object3D o = point(1 << 20, 1 << 19, 3 << 18);
		o.RotateMatrix(0, 0, 0);
		o.RotateObject();
		assertArrayEquals(new int[] { 1 << 20, 1 << 19, 3 << 18 }, new int[] { o.rx[0], o.ry[0], o.rz[0] });
		// a quarter turn, given as -3/4 turn, about y: (x, y, z) -> (-z, y, x)
		o.RotateMatrix(1024, -768, 2048);
		o.RotateObject();
		assertArrayEquals(new int[] { -3 << 18, 1 << 19, 1 << 20 }, new int[] { o.rx[0], o.ry[0], o.rz[0] });
	}

	@Test
	public void projectionShrinksWithDepthAndReducesCoordinates() {
		Object3D o = new Object3D(2, 0);
		o.rx[0] = 2560000;
		o.ry[0] = -1280000;
		o.rx[1] = 2560000;
		o.rz[1] = 2560000;
		o.ProjectObject(64, 10000, 176, 176);
		assertEquals(176, o.prx[0]); // at depth 0, x = fov << 8 lands at the screen scale
		assertEquals(-88, o.pry[0]);
		assertEquals(140, o.prx[1]); // fov + depth * speed >> 16 = 12500
		assertEquals(39, o.rx[0]); // >> 16 after projecting
		assertEquals(39, o.rz[1]);
	}

	@Test
	public void surfaceNormalSignAndZeroCase() {
		Object3D o = new Object3D(4, 0);
		o.rx[1] = 10;
		o.rx[2] = 10;
		o.ry[2] = 10;
		o.rx[3] = 20;
		assertEquals(255, o.SurfaceNormal(0, 1, 2)); // facing +z
		assertEquals(-255, o.SurfaceNormal(0, 2, 1)); // reversed winding
		o.rz[2] = 10;
		assertEquals(255 * 100 / 141, o.SurfaceNormal(0, 1, 2)); // tilted 45 degrees
		assertEquals(0, o.SurfaceNormal(0, 1, 3)); // collinear
	}

	@Test
	public void sqrtRoundsDown() {
		Object3D o = new Object3D(0, 0);
		assertEquals(0, o.mborg_sqrt(0));
		assertEquals(4, o.mborg_sqrt(24));
		assertEquals(5, o.mborg_sqrt(25));
		assertEquals(1000, o.mborg_sqrt(1000999));
		assertEquals(0, o.mborg_sqrt(-5));
	}
}
