// Stand-in for the publisher SDK's game analytics (the SDK is not served): it logs each event with its
// value.
package com.bigfishgames.bfglib.bfgreporting;

import android.util.Log;

public class bfgGameReporting
{
    private static final bfgGameReporting s_instance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance()
    {
        return s_instance;
    }

    private static void log(String event, String value)
    {
        Log.d("bfgGameReporting", event + " " + value);
    }

    public void logRateMainMenuCanceled() { log("logRateMainMenuCanceled", null); }
    public void logPurchasePayWallShown(String paywallId) { log("logPurchasePayWallShown", paywallId); }
    public void logMainMenuShown() { log("logMainMenuShown", null); }
    public void logOptionsShown() { log("logOptionsShown", null); }
    public void logPurchaseMainMenuShown() { log("logPurchaseMainMenuShown", null); }
    public void logMiniGameStart(String miniGameId) { log("logMiniGameStart", miniGameId); }
    public void logMiniGameFinished(String miniGameId) { log("logMiniGameFinished", miniGameId); }
    public void logMiniGameSkipped(String miniGameId) { log("logMiniGameSkipped", miniGameId); }
    public void logAchievementEarned(String achievementId) { log("logAchievementEarned", achievementId); }
    public void logGameHintRequested() { log("logGameHintRequested", null); }
    public void logPurchaseMainMenuClosed() { log("logPurchaseMainMenuClosed", null); }
    public void logPurchasePayWallClosed() { log("logPurchasePayWallClosed", null); }
    public void logLevelStart(String levelId) { log("logLevelStart", levelId); }
    public void logLevelFinished(String levelId) { log("logLevelFinished", levelId); }
}
