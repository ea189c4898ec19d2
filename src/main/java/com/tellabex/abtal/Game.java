/*
 * Holds one player's game state in public fields and stores it as a single JSON string in a
 * private SharedPreferences file. load starts from a fresh Game, overlays whatever saved values it
 * can read, then ensures there is at least one horse and that activeHorse is not past the end of
 * the list; save writes the fields back and discards any failure. Horses are JSONObjects kept in a
 * JSONArray: newHorse builds them, and horse and getI read them, returning an empty object or 0
 * instead of throwing.
 */
package com.tellabex.abtal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent game state (JSON in SharedPreferences). */
public class Game {
    public static final String[][] RACES = {
        {"سباق المبتدئين","800","100","500","250","100","45","60"},
        {"سباق النخبة","1200","250","1200","600","250","55","70"},
        {"سباق الجمهورية","1600","500","2500","1200","500","62","76"},
        {"سباق النيل","2000","1000","5200","2600","1100","70","84"},
        {"سباق الصحراء","2400","2000","10500","5200","2100","78","90"},
        {"بطولة مضمار الأبطال","3000","5000","30000","12000","5000","86","97"},
        {"سباق تدريبي مجاني","600","0","150","80","40","40","55"}
    };

    public static final String[][] MARKET = {
        {"صقر","62","60","2000"},{"برق","68","58","3500"},{"شهاب","60","70","3500"},
        {"سلطان","74","66","6000"},{"نجم","78","72","9000"},{"فهد","84","70","12000"},
        {"عنتر","80","82","15000"},{"سيف","90","85","25000"}
    };

    public int money = 1000;
    public JSONArray horses = new JSONArray();
    public int activeHorse = 0;
    /**
     * One flag per RACES row, using the same index, so adding a row to RACES lengthens this array
     * too.
     */
    public boolean[] racesWon = new boolean[RACES.length];
    public int totalRaces = 0, totalWins = 0, totalEarnings = 0;

    public static JSONObject newHorse(String name, int s, int st) {
        JSONObject h = new JSONObject();
        try { h.put("name", name); h.put("speed", s); h.put("stamina", st);
              // Every new horse starts with energy 100 and zero races and wins; only name, speed
              // and stamina come from the caller.
              h.put("energy", 100); h.put("races", 0); h.put("wins", 0); } catch (Exception ignored) {}
        return h;
    }

    public void ensureStarter() {
        if (horses.length() == 0) { horses.put(newHorse("أصيل", 55, 55)); activeHorse = 0; }
    }

    /**
     * An out-of-range index or a non-object entry returns a new empty object, so getI reads 0 for
     * every key; writes to that object are not stored in horses.
     */
    public JSONObject horse(int i) { try { return horses.getJSONObject(i); } catch (Exception e) { return new JSONObject(); } }
    public static int getI(JSONObject o, String k) { return o.optInt(k, 0); }

    public boolean cupUnlocked() {
        // Only the first five RACES rows are checked, so wins in the last two rows don't count;
        // for example, flags {t,t,t,t,t,f,f} return true.
        for (int i = 0; i < 5; i++) if (!racesWon[i]) return false;
        return true;
    }

    public void save(Context ctx) {
        try {
            JSONObject o = new JSONObject();
            o.put("money", money); o.put("horses", horses); o.put("activeHorse", activeHorse);
            JSONArray rw = new JSONArray(); for (boolean b : racesWon) rw.put(b);
            o.put("racesWon", rw);
            o.put("totalRaces", totalRaces); o.put("totalWins", totalWins); o.put("totalEarnings", totalEarnings);
            // apply() writes in the background, so the call returns before the data reaches
            // storage.
            ctx.getSharedPreferences("tellabex_save", Context.MODE_PRIVATE)
               .edit().putString("state", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static Game load(Context ctx) {
        Game g = new Game();
        try {
            String s = ctx.getSharedPreferences("tellabex_save", Context.MODE_PRIVATE).getString("state", null);
            if (s != null) {
                JSONObject o = new JSONObject(s);
                g.money = o.optInt("money", 1000);
                // A missing or non-array "horses" value gives an empty list, which ensureStarter
                // then fills with the starter horse.
                g.horses = o.optJSONArray("horses") != null ? o.optJSONArray("horses") : new JSONArray();
                g.activeHorse = o.optInt("activeHorse", 0);
                JSONArray rw = o.optJSONArray("racesWon");
                // Copies only the indexes both arrays have, so a shorter saved list leaves later
                // races false and extra saved flags are dropped.
                if (rw != null) for (int i = 0; i < g.racesWon.length && i < rw.length(); i++) g.racesWon[i] = rw.optBoolean(i);
                g.totalRaces = o.optInt("totalRaces", 0);
                g.totalWins = o.optInt("totalWins", 0);
                g.totalEarnings = o.optInt("totalEarnings", 0);
            }
        } catch (Exception ignored) {}
        g.ensureStarter();
        // Needed because a saved index can outlast the saved horses; for example, activeHorse 3
        // with 2 horses resets to 0.
        if (g.activeHorse >= g.horses.length()) g.activeHorse = 0;
        return g;
    }
}
