// Stand-in for a library class under its minified name (the library is not available here):
// the profile installer's diagnostics callback.
package k1;

public interface b_2 {
    void j();

    void k(int code, Object data);
}
