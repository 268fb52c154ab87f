/*
 * Declares an empty public class with no members.
 */
package com.alvario.mobiliteam.fm;

public class FrangmentManager {
}
