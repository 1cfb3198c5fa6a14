/*
 * Declares no members, so an instance carries no state.
 */
package com.garrebex;

class EmptyHolder {
}
