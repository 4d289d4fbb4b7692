/*
 * Fixed string tables for the protocol's element names, attribute names and value strings, which
 * ProtocolFactory hands to a TokenReader starting at index 0. It also holds integer constants that
 * index attributeNames by position.
 */
package app.protocol;

public abstract class ProtocolTags
{
    /**
     * Fifteen names, at positions 0 to 14, in the order the reader is given them.
     */
    public static final String[] elementNames =
    {
        "status", "profile", "ctree", "element", "deck", "card", "question",
        "hint", "candidate", "P", "STRONG", "EM", "U", "FONT", "cert"
    };
    /**
     * Twenty-six names, at positions 0 to 25; the constants below depend on this order, so
     * inserting a name shifts every later index.
     */
    public static final String[] attributeNames =
    {
        "gid", "nickname", "daysremain", "numnewmsgs", "nummsgs", "numfrndra",
        "numfrndla", "numfrndba", "xp", "qty", "lindex", "rindex", "pindex",
        "address", "msbn", "title", "subscribed", "detail", "rcode", "rmsg",
        "type", "numcandidates", "answer", "index", "href", "color"
    };
    /**
     * Five values, at positions 0 to 4.
     */
    public static final String[] valueStrings =
    {
        "user", "trial", "true", "false", "#ff0000"
    };
    /**
     * Each constant is a position in attributeNames; for example rcodeTag 18 selects "rcode" and
     * friendsRequestedCount 5 selects "numfrndra".
     */
    public static final int rcodeTag = 18;
    /**
     * Values 26 to 30 lie past the last attributeNames position, 25, so these name no entry of
     * that table.
     */
    public static final int tagTwentySeven = 27;
    public static final int tagThirty = 30;
    public static final int friendsBothCount = 7;
    public static final int answerTag = 22;
    public static final int friendsRequestedCount = 5;
    public static final int tagTwentyNine = 29;
    public static final int tagTwentyEight = 28;
    public static final int titleTag = 15;
    public static final int rmsgTag = 19;
    public static final int friendsLoggedAwayCount = 6;
    public static final int tagTwentySix = 26;
    public static final int pindexTag = 12;
    public static final int rindexTag = 11;
    public static final int lindexTag = 10;
    public static final int qtyTag = 9;
    public static final int xpTag = 8;
    public static final int detailTag = 17;
    public static final int msbnTag = 14;
    public static final int indexTag = 23;
    public static final int subscribedTag = 16;
    public static final int hrefTag = 24;
    public static final int numCandidatesTag = 21;
    public static final int typeTag = 20;
    public static final int colorTag = 25;
    
    public static final int addressTag = 13;
    public static final String emptyString = "";
    
    /**
     * Each alias copies its base constant's value, so both names give the same position and follow
     * any change to the base.
     */
    public static final int titleAltTag = titleTag;
    public static final int lindexAltTag = lindexTag;
    public static final int qtyAltTag = qtyTag;
    public static final int rmsgAltTag = rmsgTag;
    public static final int pindexAltTag = pindexTag;
    public static final int rindexAltTag = rindexTag;
    public static final int subscribedAltTag = subscribedTag;
    public static final int xpAltTag = xpTag;
    public static final int detailAltTag = detailTag;
    public static final int msbnAltTag = msbnTag;
    public static final int addressAltTag = addressTag;
    public static final int rcodeAltTag = rcodeTag;
    public static final int friendsLaterAltTag = friendsLoggedAwayCount;
    public static final int friendsBothAltTag = friendsBothCount;
    public static final int friendsRequestedAltTag = friendsRequestedCount;
}
