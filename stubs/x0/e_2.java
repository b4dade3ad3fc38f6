// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package x0;

/** Told when the map is ready: s(map). */
public interface e_2 {
    void s(c_2 map);
}
