/*
 * Callback that receives one result string together with its key.
 */
package com.solrivia.ui.util;

public interface ResultCallback
{
	public void onResult(String resultKey, String result);
}
