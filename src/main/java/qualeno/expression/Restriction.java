package qualeno.expression;

/**
 * Hibernate 的 Restriction 都是个 Criterion, Criterion 都是 Bitwise Style 编程
 * 所以可以认为 Restriction 是个 Operator, 它能实现两个 Operator 间的组合等诸多计算
 */
public interface Restriction extends Operator {

}
