/*
 * Declares an empty interface with no methods or constants.
 */
package com.norlavio.util;

public interface Code {
}
