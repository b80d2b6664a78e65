/*
 * Empty class with no fields or methods.
 */
package com.brirazo.clstype;

public class BSONList {
}
