/*
 * Immutable complex number used by FFT.fft; each arithmetic method returns a new instance and
 * leaves both operands unchanged.
 */
package com.lordetec.quakeguard;

public class Complex {

	private final double real;   // the real part
	private final double imag;   // the imaginary part

	
	public Complex(double real, double imag) {
	    this.real = real;
	    this.imag = imag;
	}

	
	/**
	 * Math.hypot computes sqrt(re² + im²) without overflow in the squares; e.g. 3+4i gives 5.
	 */
	public double getMagnitude() {
	    // return the magnitude
	    return Math.hypot(real, imag);
	}

	// return this + b
	public Complex add(Complex b) {
	    double real = this.real + b.real;
	    double imag = this.imag + b.imag;
	    return new Complex(real, imag);
	}

	//get real component
	public double getReal() {
	    return real;
	}

	// return this - b
	public Complex subtract(Complex b) {
	    double real = this.real - b.real;
	    double imag = this.imag - b.imag;
	    return new Complex(real, imag);
	}

	
	// return this * b
	public Complex multiply(Complex b) {
	    // (a+bi)(c+di) = (ac−bd) + (ad+bc)i; e.g. (1+2i)(3+4i) gives −5+10i.
	    double real = this.real*b.real - this.imag*b.imag;
	    double imag = this.real*b.imag + this.imag*b.real;
	    return new Complex(real, imag);
	}

	
	
	/**
	 * Zero parts are dropped, and a negative imaginary part is printed after a minus sign, e.g.
	 * (1, −2) gives "1.0 - 2.0i".
	 */
	public String toString() {
	    if (imag == 0) return real + "";
	    if (real == 0) return imag + "i";
	    if (imag <  0) return real + " - " + (-imag) + "i";
	    return real + " + " + imag + "i";
	}
}
