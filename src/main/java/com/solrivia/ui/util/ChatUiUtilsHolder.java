package com.solrivia.ui.util;

/**
 * Declares no members, so it offers nothing beyond its default constructor.
 */
public final class ChatUiUtilsHolder {

} // class ChatUiUtilsHolder
