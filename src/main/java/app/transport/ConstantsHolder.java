/*
 * Holds one shared static Preset, built once with the argument 9 when the class loads.
 */
package app.transport;

import values.Preset;

public abstract class ConstantsHolder {
    public static final Preset defaultFactory = new Preset(9);
}
