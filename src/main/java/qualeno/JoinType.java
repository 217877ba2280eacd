/*
 * Join kinds that QualeNo renders as inner, left or right join clauses.
 */
package qualeno;

public enum JoinType {
    INNER, LEFT, RIGHT
}
