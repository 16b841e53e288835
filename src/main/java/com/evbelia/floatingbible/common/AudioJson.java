/*
 * Declares an empty public class with no fields or methods.
 */
package com.evbelia.floatingbible.common;

public class AudioJson {

}
