/*
 * Declares no members, so implementing it adds no methods.
 */
package com.solrivia.app;

public interface Marker {
}
