/*
 * Unit tests for FFT.fft and Complex: a pure cosine must land on its bin and the mirror bin, a
 * length that is not a power of two must throw, and Complex arithmetic, text form and magnitude
 * are checked against hand-worked values.
 */
package com.lordetec.quakeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FFTTest {
	@Test
	public void cosineOnABinGivesHalfTheLengthThereAndAtItsMirror() {
		Complex[] x = new Complex[16];
		for (int n = 0; n < x.length; n++) {
			// Three cycles over 16 samples put the cosine exactly on bin 3, with no leakage into
			// other bins.
			x[n] = new Complex(Math.cos(2 * Math.PI * 3 * n / 16), 0);
		}
		Complex[] y = FFT.fft(x);
		for (int k = 0; k < y.length; k++) {
			// A unit cosine splits into two halves of N = 16, giving 8 at bin 3 and at its mirror
			// 16 - 3 = 13.
			assertEquals("bin " + k, k == 3 || k == 13 ? 8 : 0, y[k].getMagnitude(), 1e-9);
		}
	}

	@Test
	public void lengthThatIsNotAPowerOfTwoThrows() {
		assertThrows(RuntimeException.class, () -> FFT.fft(new Complex[6]));
	}

	@Test
	public void complexArithmeticAndText() {
		Complex a = new Complex(1, 2);
		Complex b = new Complex(3, -4);
		assertEquals("4.0 - 2.0i", a.add(b).toString());
		assertEquals("-2.0 + 6.0i", a.subtract(b).toString());
		// (1 + 2i)(3 - 4i) = 3 - 4i + 6i - 8i² = 11 + 2i.
		assertEquals("11.0 + 2.0i", a.multiply(b).toString());
		assertEquals("5.0", new Complex(5, 0).toString());
		assertEquals("-1.5i", new Complex(0, -1.5).toString());
		// sqrt(3² + 4²) = 5.
		assertEquals(5, b.getMagnitude(), 1e-12);
	}
}
