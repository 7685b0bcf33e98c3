/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package link.qingzhou;

public class TestMain {
}
