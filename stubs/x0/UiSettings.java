// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package x0;

/** The map's UI switches a() to g(), kept as set; the stand-in's view shows none of those controls. */
public final class UiSettings {
    public final boolean[] enabled = new boolean[7];

    public void a(boolean on) {
        enabled[0] = on;
    }

    public void b(boolean on) {
        enabled[1] = on;
    }

    public void c(boolean on) {
        enabled[2] = on;
    }

    public void d(boolean on) {
        enabled[3] = on;
    }

    public void e(boolean on) {
        enabled[4] = on;
    }

    public void f(boolean on) {
        enabled[5] = on;
    }

    public void g(boolean on) {
        enabled[6] = on;
    }
}
