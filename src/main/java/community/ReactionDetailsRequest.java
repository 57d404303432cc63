/*
 * Requests details of the reactions a user received. The result limit is always sent, and optional
 * before and after bounds are set through chainable methods. Example: new
 * ReactionDetailsRequest(20).before(500L) renders limit 20 and before 500 inside the query, with
 * no after element.
 */
package community;

public final class ReactionDetailsRequest extends CommunityStanza {
    public static final String NAMESPACE = "solrivia:community:reactions:details:received";

    private static final String ELEMENT_LIMIT = "limit";
    private static final String ELEMENT_BEFORE = "before";
    private static final String ELEMENT_AFTER = "after";

    private final Integer mLimit;
    private Long mBefore, mAfter;

    public ReactionDetailsRequest(int limit) {
        super();
        mLimit = limit;
    }

    public final ReactionDetailsRequest before(Long before) {
        mBefore = before; return this;
    }
    public final ReactionDetailsRequest after(Long after) {
        mAfter = after; return this;
    }

    /**
     * Returns an empty string for null, so a before or after that is unset, or reset by passing
     * null, is left out.
     */
    private static String openAndClose(String tag, Number value) {
        return value != null ? open(tag) + value + close(tag) : "";
    }

    @Override
    public final String getChildElementXML() {
        return openQuery(NAMESPACE) +
                openAndClose(ELEMENT_LIMIT, mLimit) +
                openAndClose(ELEMENT_BEFORE, mBefore) +
                openAndClose(ELEMENT_AFTER, mAfter) +
                closeQuery();
    }}
