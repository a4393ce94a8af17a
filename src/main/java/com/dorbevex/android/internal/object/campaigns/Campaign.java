package com.dorbevex.android.internal.object.campaigns;

/**
 * A campaign as stored in the "campaigns" table. The identifier is the table's unique key; the
 * triggered flag is written back by Database.markCampaignAsViewed.
 */
public class Campaign {

    private String identifier;
    private boolean everyTime;
    private boolean triggered;

    public Campaign(String identifier, boolean everyTime) {
        this.identifier = identifier;
        this.everyTime = everyTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * True when the campaign may be shown again each time its trigger fires, rather than once.
     */
    public boolean isEveryTime() {
        return everyTime;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    /**
     * Campaigns are the same campaign when their identifiers match, so list operations such as
     * retainAll and removeAll work across separately loaded instances.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Campaign && identifier.equals(((Campaign) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
