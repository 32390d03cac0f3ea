package com.lordetec.quakeguard;

/**
 * Recursive radix-2 FFT; input length must be a power of two.
 */
public class FFT {
	
	// compute the FFT of x[], assuming its length is a power of 2
		public static Complex[] fft(Complex[] x) {
		    int N = x.length;

		    // base case
		    if (N == 1) return new Complex[] { x[0] };

		    // radix 2 Cooley-Tukey FFT
		    if (N % 2 != 0) { throw new RuntimeException("N is not a power of 2"); }

		    // fft of even terms
		    Complex[] q = new Complex[N/2];
		    // The even-index buffer q is reused for odd terms because fft returns a new array
		    // rather than reading q later.
		    for (int k = 0; k < N/2; k++)
		      q[k] = x[2*k];
		    Complex[] q0 = fft(q);

		    // fft of odd terms
		    for (int k = 0; k < N/2; k++)
		       q[k] = x[2*k + 1];
		    Complex[] q1 = fft(q);

		    // combine
		    Complex[] y = new Complex[N];
		    for (int k = 0; k < N/2; k++) {
		        double kth = -2 * k * Math.PI / N;
		        Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
		        y[k]       = q0[k].add(wk.multiply(q1[k]));
		        y[k + N/2] = q0[k].subtract(wk.multiply(q1[k]));
		    }
		    return y;
		}
	

}
