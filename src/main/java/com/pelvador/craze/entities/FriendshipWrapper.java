/*
 * Declares an empty type with no fields or methods.
 */
package com.pelvador.craze.entities;

public class FriendshipWrapper {
}
