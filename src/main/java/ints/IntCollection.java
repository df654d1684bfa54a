package ints;

/** Ints handed one by one, in order, to a visitor. */
public interface IntCollection {
    void forEachInt(IntVisitor visitor);
}
