// Stand-in for Play services' connection result, which the app imports under its obfuscated
// name b.b.b.b.c.b_2. The app reads nothing from it, and the GoogleApiClient stand-in never
// fails to connect, so none is ever made here.
package b.b.b.b.c;

public final class b_2 {

    public b_2() {
    }
}
