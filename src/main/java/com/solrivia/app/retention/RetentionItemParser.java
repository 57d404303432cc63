/*
 * Maps a notification tag of the form "retention-message-" + constant name back to its
 * RetentionItem, returning null for null, untagged or unknown text, and from that item to its
 * current action.
 */
package com.solrivia.app.retention;

public final class RetentionItemParser {
    public static RetentionItem parse(String notTickerText) {
        if (notTickerText == null) {
            return null;
        }

        if (notTickerText.contains("retention-message-")) {
            try {
                // 18 is the prefix length, so "retention-message-TWO_DAYS" yields "TWO_DAYS".
                return RetentionItem.valueOf(notTickerText.substring(notTickerText.indexOf("retention-message-") + 18));
            } catch (IllegalArgumentException e) {
                // ignored
                return null;
            }
        } else {
            return null;
        }
    }

    public static RetentionItem.RetentionAction actionFor(String notTickerText) {
        RetentionItem retentionItem = parse(notTickerText);

        return retentionItem == null ? null : retentionItem.variant().action();
    }
}
