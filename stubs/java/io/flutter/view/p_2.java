// Stand-in for a class of the Flutter embedding's accessibility bridge, kept under its minified
// name (the Flutter engine is not available here). Only its type is used.
package io.flutter.view;

public final class p_2 {
}
