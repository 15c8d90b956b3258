// Stand-in for a library class under its minified name (the library is not available here):
// a supplier.
package m;

public interface a_2 {
    Object get();
}
