/*
 * Callback that passes the selected ContactRec to a listener.
 */
package com.solrivia.ui.fragment;

import app.chat.model.ContactRec;

public interface OnItemSelectedListener {
  void onItemSelected(ContactRec person);
}
