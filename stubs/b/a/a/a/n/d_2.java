// Stands in for the obfuscated app-updater library enum b.a.a.a.n.d_2: the update file's format.
package b.a.a.a.n;

public enum d_2 {
    /** A JSON object; see b.a.a.a.a_2 for its shape. */
    JSON
}
