/*
 * Names of the three instruments that getStrumento recognises, compared by their toString.
 */
package it.calvinex.toys.piano;

public enum Strumenti {
	
	sakura
	,
	bells
	,
	piano
	;
	
}
