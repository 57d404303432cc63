/*
 * Implements the Marker interface without adding any members.
 */
package app.transport;

public final class EmptyMarker implements contract.Contract.Marker {
}
