// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// a camera's session owner: its lazily read stream maps (c, d), settings check (e) and settings (f).
package p;

import kotlin.Lazy;

public final class I_2 {
    public final Lazy c;
    public final Lazy d;
    public final Lazy e;
    public final Lazy f;

    public I_2(Lazy c, Lazy d, Lazy e, Lazy f) {
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
