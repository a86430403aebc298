/*
 * Declares a public final class with no fields, constructors or methods.
 */
package com.sylavex;

public final class EnumSwitchMaps3 {
}
