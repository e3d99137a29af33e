package com.fs.arpg;

/**
 * A script operand: read from a script by load, then evaluated to an int.
 */
public interface Expression {
	/**
	 * Fills the operand from the reader; evaluate relies on what it read.
	 */
	abstract void load(DataReader in);

	abstract int evaluate();
}
