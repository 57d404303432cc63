/*
 * Declares an empty final class with no members or behavior.
 */
package com.solrivia.comm.xmpp.managers;

public final class AccountRemover
{
}
