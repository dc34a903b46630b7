/*
 * Holds one package-wide flag, verbose, which starts out false.
 */
package com.renrolia.war;

public final class Flags {

    static boolean verbose = false;
}
