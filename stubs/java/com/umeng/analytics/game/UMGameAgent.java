// Stand-in for Umeng's game module (com.umeng.analytics.game.UMGameAgent, not served): each call
// is handed on to the real MobclickAgent as an event on the context that init keeps.
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UMGameAgent {
    private static Context context;

    /**
     * Unlike Umeng's init, which starts its game statistics, this one only keeps the application
     * context that event reports with. An event sent before init goes out with a null context.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setScenarioType(Context ctx, MobclickAgent.EScenarioType type) {
        MobclickAgent.setScenarioType(ctx, type);
    }

    public static void onPause(Context ctx) {
        MobclickAgent.onPause(ctx);
    }

    public static void onResume(Context ctx) {
        MobclickAgent.onResume(ctx);
    }

    public static void onProfileSignIn(String id) {
        MobclickAgent.onProfileSignIn(id);
    }

    public static void startLevel(String level) {
        event("level_start", "level", level);
    }

    public static void finishLevel(String level) {
        event("level_finish", "level", level);
    }

    public static void failLevel(String level) {
        event("level_fail", "level", level);
    }

    public static void setPlayerLevel(int level) {
        event("player_level", "level", level);
    }

    public static void pay(double cash, double coin, int source) {
        event("pay", "cash", cash, "coin", coin, "source", source);
    }

    public static void pay(double cash, String item, int amount, double price, int source) {
        event("pay", "cash", cash, "item", item, "amount", amount, "price", price, "source", source);
    }

    public static void buy(String item, int amount, double price) {
        event("buy", "item", item, "amount", amount, "price", price);
    }

    public static void use(String item, int amount, double price) {
        event("use", "item", item, "amount", amount, "price", price);
    }

    public static void bonus(double coin, int source) {
        event("bonus", "coin", coin, "source", source);
    }

    public static void bonus(String item, int amount, double price, int source) {
        event("bonus", "item", item, "amount", amount, "price", price, "source", source);
    }

    private static void event(String id, Object... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        MobclickAgent.onEvent(context, id, map);
    }
}
