/*
 * Builds comparison restrictions as HQL text fragments. Each comparison holds two expressions and
 * renders as left, a fixed operator token, then right, with no parentheses and no spaces except
 * around like. The String overloads wrap raw text in Value, so that text is emitted unchanged.
 * hqlRestriction passes a whole HQL fragment through as is. Since these restrictions are also
 * Operators, grouping comes from combining them with Operators.and, or or not.
 */
package qualeno.expression;

import qualeno.QualeNoBuildContext;

public class Restrictions {

	/**
	 * Returns the stored text on every apply and never touches the context, so any ':name'
	 * placeholders written inside it are not registered as bind parameters.
	 */
	private static class HQLRestriction implements Restriction {
		private final String hql;

		public HQLRestriction(String hql) {
			this.hql = hql;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return hql;
		}
	}

	/**
	 * For conditions the other factories cannot express; the text is not checked.
	 */
	public static Restriction hqlRestriction(String hql) {
		return new HQLRestriction(hql);
	}


	/**
	 * Renders 'left=right' with no spaces; e.g. eq("u.age", bind) gives 'u.age=:age' when bind is
	 * a BindParam named 'age'.
	 */
	private static class Equal implements Restriction {

		private final Expression left;
		private final Expression right;

		public Equal(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			// Left is applied first, so its bind parameters are registered before those on the
			// right.
			return left.apply(qualeNoBuildContext) + "=" + right.apply(qualeNoBuildContext);
		}
	}


	public static Restriction eq(Expression left, Expression right) {
		return new Equal(left, right);
	}

	/**
	 * A string argument is copied into the HQL as written rather than bound, so a literal must
	 * carry its own quotes, e.g. eq("u.code", "'ABC'") renders u.code='ABC'.
	 */
	public static Restriction eq(String left, Expression right) {
		return new Equal(Value.of(left), right);
	}

	public static Restriction eq(Expression left, String right) {
		return new Equal(left, Value.of(right));
	}

	public static Restriction eq(String left, String right) {
		return new Equal(Value.of(left), Value.of(right));
	}


	/**
	 * Renders 'left<right'; every comparison class below follows the same four overloads as eq.
	 */
	private static class LessThen implements Restriction {

		private final Expression left;
		private final Expression right;

		public LessThen(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + "<" + right.apply(qualeNoBuildContext);
		}
	}


	public static Restriction lt(Expression left, Expression right) {
		return new LessThen(left, right);
	}

	public static Restriction lt(String left, Expression right) {
		return new LessThen(Value.of(left), right);
	}

	public static Restriction lt(Expression left, String right) {
		return new LessThen(left, Value.of(right));
	}

	public static Restriction lt(String left, String right) {
		return new LessThen(Value.of(left), Value.of(right));
	}


	private static class GreaterThen implements Restriction {

		private final Expression left;
		private final Expression right;

		public GreaterThen(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + ">" + right.apply(qualeNoBuildContext);
		}
	}


	public static Restriction gt(Expression left, Expression right) {
		return new GreaterThen(left, right);
	}

	public static Restriction gt(String left, Expression right) {
		return new GreaterThen(Value.of(left), right);
	}

	public static Restriction gt(Expression left, String right) {
		return new GreaterThen(left, Value.of(right));
	}

	public static Restriction gt(String left, String right) {
		return new GreaterThen(Value.of(left), Value.of(right));
	}

	private static class LessThenOrEqual implements Restriction {

		private final Expression left;
		private final Expression right;

		public LessThenOrEqual(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + "<=" + right.apply(qualeNoBuildContext);
		}
	}


	public static Restriction ltOrEq(Expression left, Expression right) {
		return new LessThenOrEqual(left, right);
	}

	public static Restriction ltOrEq(String left, Expression right) {
		return new LessThenOrEqual(Value.of(left), right);
	}

	public static Restriction ltOrEq(Expression left, String right) {
		return new LessThenOrEqual(left, Value.of(right));
	}

	public static Restriction ltOrEq(String left, String right) {
		return new LessThenOrEqual(Value.of(left), Value.of(right));
	}

	private static class GreaterThenOrEqual implements Restriction {

		private final Expression left;
		private final Expression right;

		public GreaterThenOrEqual(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + ">=" + right.apply(qualeNoBuildContext);
		}
	}

	public static Restriction gtOrEq(Expression left, Expression right) {
		return new GreaterThenOrEqual(left, right);
	}

	public static Restriction gtOrEq(String left, Expression right) {
		return new GreaterThenOrEqual(Value.of(left), right);
	}

	public static Restriction gtOrEq(Expression left, String right) {
		return new GreaterThenOrEqual(left, Value.of(right));
	}

	public static Restriction gtOrEq(String left, String right) {
		return new GreaterThenOrEqual(Value.of(left), Value.of(right));
	}

	/**
	 * Renders 'left<>right', the SQL not-equal token, while NotEqual below renders the '!=' form
	 * of the same test.
	 */
	private static class LessThenGreaterThen implements Restriction {

		private final Expression left;
		private final Expression right;

		public LessThenGreaterThen(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + "<>" + right.apply(qualeNoBuildContext);
		}
	}

	public static Restriction ltGt(Expression left, Expression right) {
		return new LessThenGreaterThen(left, right);
	}

	public static Restriction ltGt(String left, Expression right) {
		return new LessThenGreaterThen(Value.of(left), right);
	}

	public static Restriction ltGt(Expression left, String right) {
		return new LessThenGreaterThen(left, Value.of(right));
	}

	public static Restriction ltGt(String left, String right) {
		return new LessThenGreaterThen(Value.of(left), Value.of(right));
	}

	private static class NotEqual implements Restriction {

		private final Expression left;
		private final Expression right;

		public NotEqual(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + "!=" + right.apply(qualeNoBuildContext);
		}
	}

	public static Restriction ne(Expression left, Expression right) {
		return new NotEqual(left, right);
	}

	public static Restriction ne(String left, Expression right) {
		return new NotEqual(Value.of(left), right);
	}

	public static Restriction ne(Expression left, String right) {
		return new NotEqual(left, Value.of(right));
	}

	public static Restriction ne(String left, String right) {
		return new NotEqual(Value.of(left), Value.of(right));
	}

	/**
	 * The only restriction with spaces around its operator, because 'like' is a word and would
	 * otherwise run into its operands.
	 */
	private static class Like implements Restriction {

		private final Expression left;
		private final Expression right;

		public Like(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String apply(QualeNoBuildContext qualeNoBuildContext) {
			return left.apply(qualeNoBuildContext) + " like " + right.apply(qualeNoBuildContext);
		}
	}

	/**
	 * Only a String-String overload exists, so the pattern, with any % wildcards and quotes, must
	 * be written into the text, e.g. like("u.name", "'A%'") renders u.name like 'A%'.
	 */
	public static Restriction like(String left, String right) {
		return new Like(Value.of(left), Value.of(right));
	}

}
