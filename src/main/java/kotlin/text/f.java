/*
 * Declares an empty package-private class with a public no-argument constructor.
 */
package kotlin.text;

class f {
   public f() {}
}
