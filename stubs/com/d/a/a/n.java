// Stand-in for the drag-sort list library's listener (obfuscated name com.d.a.a.n), written from
// the callers: MainListActivity implements it, d_2 calls it.
package com.d.a.a;

public interface n {
    /** A dragged row was dropped: data positions from and to. */
    void a(int from, int to);

    /** A dragged row moved over another row: data positions from and to. */
    void b(int from, int to);

    /** A row was flung aside: its data position. */
    void c(int which);
}
