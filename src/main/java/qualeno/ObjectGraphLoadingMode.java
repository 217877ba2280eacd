package qualeno;

/**
 * FULL is built by rewriting the criteria through QualeNo.transform().
 */
public enum ObjectGraphLoadingMode {

    /**
     * Limits the object graph to nodes accessed within this QualeNo object.
     * This is the default mode.
     */
    CONSTRAINED,

    /**
     * Loads the full object graph as it is accessible by the entity type.
     * This "can" yield a SQL query to fetch the entire database.
     */
    FULL

}
