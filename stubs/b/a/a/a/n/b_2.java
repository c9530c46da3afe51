// Stands in for the obfuscated app-updater library enum b.a.a.a.n.b_2: how an update is shown.
package b.a.a.a.n;

public enum b_2 {
    /** In an AlertDialog. */
    DIALOG
}
