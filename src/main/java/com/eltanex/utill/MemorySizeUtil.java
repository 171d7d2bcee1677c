/*
 * Declares an empty class with no members.
 */
package com.eltanex.utill;

public class MemorySizeUtil {
}
