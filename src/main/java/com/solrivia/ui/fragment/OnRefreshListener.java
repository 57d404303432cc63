/*
 * Callback with no arguments, run when a refresh is requested.
 */
package com.solrivia.ui.fragment;

public interface OnRefreshListener {
  void onRefresh();
}
