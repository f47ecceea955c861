/*
 * The eight playable notes; ordinal indexes the sample arrays and toString names the asset files.
 */
package it.calvinex.toys.piano;

public enum Note {
	c, d, e, f, g, a, b, c_high;
}
