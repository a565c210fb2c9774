/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.cyvaria.tools;

public class GSLocation {
}
