/*
 * Holds a raw HQL fragment and emits it unchanged, without registering anything in the build
 * context.
 */
package qualeno.expression;

import qualeno.QualeNoBuildContext;

/**
 * Value 为 Expression 的实际值, 为原串输出.
 */
public class Value implements Expression {

	private final String value;

	public static Value of(String value) {
		return new Value(value);
	}

	public Value(String value) {
		this.value = value;
	}

	@Override
	public String apply(QualeNoBuildContext qualeNoBuildContext) {
		return value;
	}
}
