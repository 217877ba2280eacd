package qualeno.expression;

/**
 * 任何简单的表达式都可以是一个 Operator, 如：1, 'ABC', 2 + 3.
 * 复杂计算一般带括号构成一个整体，可认为他们可以融合在一起。
 * Operator 还可实现两个 Operator 的逻辑关系，如 and, or
 */
public interface Operator extends Expression {

}
