package com.solrivia.ui.util;

import app.chat.rows.MessageListAdapter;

/**
 * Posted to the main thread because adapter notifications must run there.
 */
final class LinkPreviewHelper$3 implements Runnable {
    final MessageListAdapter adapter;

    LinkPreviewHelper$3(MessageListAdapter mAdapter) {
      adapter = mAdapter;
    }

    @Override
    public final void run() {
      adapter.notifyDataSetChanged();
    }
  }
