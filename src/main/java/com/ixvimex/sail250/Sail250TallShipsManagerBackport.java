/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.ixvimex.sail250;

public final class  Sail250TallShipsManagerBackport {

}
