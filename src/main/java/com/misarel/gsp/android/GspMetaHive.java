package com.misarel.gsp.android;

/**
 * The game service platform's ids: the app id from the start's settings, the user id set by the
 * game when the player logs in.
 */
public class GspMetaHive {

    private static final GspMetaHive instance = new GspMetaHive();

    private String gspAppId;
    private String gameUserId;

    public static GspMetaHive getInstance() {
        return instance;
    }

    public String getGspAppId() {
        return gspAppId;
    }

    public void setGspAppId(String gspAppId) {
        this.gspAppId = gspAppId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }
}
