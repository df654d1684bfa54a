package model;

/** A model class the serializer registry has an encoder for. */
public final class Info {
}
