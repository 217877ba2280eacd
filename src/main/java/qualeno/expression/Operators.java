/*
 * Builds logical combinations of operators as HQL text: and and or wrap both sides in parentheses,
 * and not wraps its target after a leading ' not'. The nested classes are private, so callers
 * reach them only through the static factories.
 */
package qualeno.expression;

import qualeno.QualeNoBuildContext;

public class Operators {

	private static class And implements Operator {

		private final Operator left;
		private final Operator right;

		public And(Operator left, Operator right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			// Left is rendered before right, so bind parameters reach the context in left-to-right
			// order.
			return "(" + left.apply(qualeNoBuildContext) + " and " + right.apply(qualeNoBuildContext) + ")";
		}
	}


	public static Operator and(Operator left, Operator right) {
		return new And(left, right);
	}

	private static class Or implements Operator {

		private final Operator left;
		private final Operator right;

		public Or(Operator left, Operator right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return "(" + left.apply(qualeNoBuildContext) + " or " + right.apply(qualeNoBuildContext) + ")";
		}
	}


	public static Operator or(Operator left, Operator right) {
		return new Or(left, right);
	}


	private static class Not implements Operator {

		private final Expression target;

		public Not(Expression target) {
			this.target = target;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			// Example: not("a=1") renders as ' not (a=1)', keeping the leading space.
			return " not (" + target.apply(qualeNoBuildContext) + ")";
		}
	}


	public static Operator not(String target) {
		return new Not(Value.of(target));
	}

	public static Operator not(Expression target) {
		return new Not(target);
	}


}
