/*
 * Reads a comparison tree from a DataReader and evaluates it to 1 or 0. load reads the left
 * operand, a short operator code, then the right operand, and each operand begins with a short tag
 * where 2 nests another comparison.
 */
package com.fs.arpg;

public final class CompareCondition implements Expression {

	private Expression leftOperand;
	private Expression rightOperand;
	private int opType;

	public final void load(DataReader in) {
		this.leftOperand = readOperand(in);
		this.opType = in.readShort();
		this.rightOperand = readOperand(in);
	}

	/**
	 * Codes 0 to 5 compare the two values; 6 and 7 act as AND and OR with any value above 0 as
	 * true, so 3 and 0 give 0 under 6 and 1 under 7. Unknown codes give 0.
	 */
	public final int evaluate() {
		switch (this.opType) {
			case 0 :
				return (this.leftOperand.evaluate() == this.rightOperand
						.evaluate()) ? 1 : 0;
			case 1 :
				return (this.leftOperand.evaluate() != this.rightOperand
						.evaluate()) ? 1 : 0;
			case 2 :
				return (this.leftOperand.evaluate() < this.rightOperand
						.evaluate()) ? 1 : 0;
			case 3 :
				return (this.leftOperand.evaluate() <= this.rightOperand
						.evaluate()) ? 1 : 0;
			case 4 :
				return (this.leftOperand.evaluate() > this.rightOperand
						.evaluate()) ? 1 : 0;
			case 5 :
				return (this.leftOperand.evaluate() >= this.rightOperand
						.evaluate()) ? 1 : 0;
			case 6 :
				return ((this.leftOperand.evaluate() > 0)
						&& (this.rightOperand.evaluate() > 0)) ? 1 : 0;
			case 7 :
				return ((this.leftOperand.evaluate() > 0)
						|| (this.rightOperand.evaluate() > 0)) ? 1 : 0;
		}
		return 0;
	}

	private static Expression readOperand(DataReader in) {
		short type = in.readShort();
		Expression operand;
		if (type == 2) {
			operand = new CompareCondition();
		} else {
			operand = new ConstantExpression(type);
		}
		operand.load(in);
		return operand;
	}
}
