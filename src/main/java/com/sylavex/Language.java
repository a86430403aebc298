/*
 * Lists the language codes whose names end CardMessage lookup keys.
 */
package com.sylavex;

public enum Language {
    FR, EN, DE, ES, IT, NL
}
