/*
 * Holds string constants used as event names, each with a value spelled the same as its field
 * name. They fall into general reward, payment, load-tip and ad-play events, a show and hide pair
 * for a waiting indicator, and a set tracking a rewarded video ad's lifecycle.
 */
package com.cyvatix.puzzleheroes;

public class SDKEvent {

    public static final String Reward = "Reward";
    public static final String PayFinish = "PayFinish";
    public static final String ShowLoadTips = "ShowLoadTips";
    public static final String PlayAd = "PlayAd";

    /**
     * Show and hide form a pair for the same waiting indicator.
     */
    public static final String HIDE_WAITLOADING_EVENT = "HIDE_WAITLOADING_EVENT";
    public static final String SHOW_WAITLOADING_EVENT = "SHOW_WAITLOADING_EVENT";


    //激励视频广告
    public static final String RewardAdReady = "RewardAdReady";
    /**
     * Lifecycle order: ready or load failed, loaded, play start, click, end or play failed,
     * closed.
     */
    public static final String RewardAdLoadFailed = "RewardAdLoadFailed";
    public static final String RewardAdLoaded = "RewardAdLoaded";
    public static final String RewardAdClicked = "RewardAdClicked";
    public static final String RewardAdPlayStart = "RewardAdPlayStart";
    public static final String RewardAdPlayEnd = "RewardAdPlayEnd";
    public static final String RewardAdPlayFailed = "RewardAdPlayFailed";
    public static final String RewardAdClosed = "RewardAdClosed";
}
