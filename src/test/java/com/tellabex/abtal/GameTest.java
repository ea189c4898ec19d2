/*
 * Checks that Game keeps its whole state through save and load, and that a missing, malformed,
 * too-short or too-long save still loads usable values. Each case writes a raw string under the
 * "state" key with MainActivityTest.prefs. It then calls Game.load and checks the public fields.
 */
package com.tellabex.abtal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Save and load: the whole state survives a restart, and a bad save gives working defaults. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Save and load both use this application context, so they read and write the same preferences
     * file.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    Game loadFrom(String state) {
        // commit writes synchronously, so the Game.load on the next line is sure to see the new
        // string.
        MainActivityTest.prefs().edit().putString("state", state).commit();
        return Game.load(ctx);
    }

    @Test
    public void wholeStateSurvivesARestart() {
        // An empty store loads defaults with one horse, so the added horse sits at index 1.
        Game g = Game.load(ctx);
        g.money = 4321;
        g.horses.put(Game.newHorse("برق", 68, 58));
        g.activeHorse = 1;
        g.racesWon[2] = true;
        g.totalRaces = 7; g.totalWins = 3; g.totalEarnings = 999;
        g.save(ctx);
        Game l = Game.load(ctx);
        assertEquals(4321, l.money);
        // Horses are compared by their JSON text, because the JSON objects do not compare by
        // value.
        assertEquals(g.horses.toString(), l.horses.toString());
        assertEquals(1, l.activeHorse);
        assertArrayEquals(g.racesWon, l.racesWon);
        assertEquals(7, l.totalRaces);
        assertEquals(3, l.totalWins);
        assertEquals(999, l.totalEarnings);
    }

    @Test
    public void missingBrokenShortOrLongSavesLoadWithDefaults() {
        // The first Game finds no saved state and the second gets a string that does not parse,
        // yet both must give the same defaults.
        for (Game g : new Game[] {Game.load(ctx), loadFrom("{not json")}) {
            assertEquals(1000, g.money);
            assertEquals(1, g.horses.length());
            assertEquals("أصيل", g.horse(0).optString("name"));
        }
        Game shortSave = loadFrom("{\"money\":5,\"horses\":[{\"name\":\"برق\"}],\"racesWon\":[true],\"activeHorse\":3}");
        assertEquals(5, shortSave.money);
        assertEquals("برق", shortSave.horse(0).optString("name"));
        // Index 3 points past the only saved horse, so load resets activeHorse to 0.
        assertEquals(0, shortSave.activeHorse);
        // The one saved entry is kept and padded with false to seven races.
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false}, shortSave.racesWon);
        Game longSave = loadFrom("{\"racesWon\":[true,true,true,true,true,true,true,true,true],\"totalRaces\":4}");
        // Nine entries are cut to the first seven, and the other fields in the same save still
        // load.
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true}, longSave.racesWon);
        assertEquals(4, longSave.totalRaces);
    }
}
