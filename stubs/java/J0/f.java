// Stand-in for a library class under its minified name (the library is not available here):
// a function of one value.
package J0;

public interface f {
    Object apply_2(Object value);
}
