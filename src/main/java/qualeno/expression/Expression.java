/*
 * Renders a query fragment as a string using the shared build context.
 */
package qualeno.expression;

import qualeno.QualeNoBuildContext;

public interface Expression {
	public String apply(QualeNoBuildContext qualeNoBuildContext);
}
