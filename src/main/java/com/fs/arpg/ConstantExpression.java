package com.fs.arpg;

/**
 * Operand of a CompareCondition. Type 0 is an int literal; type 1 names a game variable and
 * evaluates to its current value (Game.getVar).
 */
public final class ConstantExpression implements Expression {

	private int type;
	private int value;
	private String name;

	public ConstantExpression(int type) {
		this.type = type;
	}

	public final void load(DataReader in) {
		// Type fixed in the constructor decides which field is read, so it must match the script
		// data.
		if (this.type == 1) {
			this.name = in.readString();
		} else {
			this.value = in.readInt();
		}
	}

	public final int evaluate() {
		// Looked up on every call, so it follows changes to the variable.
		if (this.type == 1) return Game.getVar(this.name);
		return this.value;
	}
}
