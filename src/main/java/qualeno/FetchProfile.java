/*
 * Choices for whether a joined association is loaded with HQL fetch.
 */
package qualeno;

public enum FetchProfile {
    LAZY,
    EAGER
}
