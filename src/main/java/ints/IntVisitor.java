/*
 * Receives one int at a time, along with its source collection.
 */
package ints;

public interface IntVisitor {
    void visitInt(IntCollection collection, int number);
}
