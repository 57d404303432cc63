/*
 * Holds the names of two custom permissions defined under this package's namespace as string
 * constants.
 */
package org.apache.android.xmpp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.apache.android.xmpp.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION="org.apache.android.xmpp.permission.PAYMENT_BROADCAST_PERMISSION";
    }
}
