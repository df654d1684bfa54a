package model;

/** Plain holder handed to NetworkCallbackStream's second constructor; nothing reads its members. */
public final class Metadata {
}
