/*
 * Holds compile-time constants: a version string and a boolean flag set to false.
 */
package app.veil.android;

final class BuildInfo {
    static final String VERSION = "2.0.50";

    static final boolean LICENCE_TEST = false;
}
