/*
 * Sort directions that QualeNo renders as asc or desc in order by.
 */
package qualeno;

public enum Order {

    ASCENDING, DESCENDING

}
