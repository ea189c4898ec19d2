/*
 * Drives MainActivity under Robolectric the way a player would. A test seeds a save string,
 * launches the activity and taps buttons found by tag in a.box. It then moves the main looper's
 * clock forward and reads the screen text, the status line and the saved Game. The helpers share
 * the fields ctl and a, so launch must run before any tap. Calling launch again builds a new
 * activity that reloads from the same preferences. Some tests set package-visible fields such as
 * prog, rnd and lane to force exact race situations.
 */
package com.tellabex.abtal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of ../shared/JOBS.md, each through MainActivity as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests keep the controller so they can pause, resume, stop and destroy the activity as if the
     * app left and came back.
     */
    ActivityController<MainActivity> ctl;
    MainActivity a;

    /**
     * Game reads this file, and the saved race is kept in it under "race_state", so tests can seed
     * or inspect both directly.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tellabex_save", 0);
    }

    /** A player's earlier save, written before the app starts. */
    static void seed(int money, String won, String... horses) {
        // Every seed claims 5 races, 5 wins and 1234 earned, which the records test checks. The
        // won argument is placed inside the racesWon array as it stands, so "" gives an empty
        // array.
        prefs().edit().putString("state", "{\"money\":" + money + ",\"horses\":[" + String.join(",", horses)
                + "],\"racesWon\":[" + won + "],\"totalRaces\":5,\"totalWins\":5,\"totalEarnings\":1234}").commit();
    }

    /**
     * Builds one horse with 0 races and 0 wins; the name is inserted without escaping.
     */
    static String horse(String name, int speed, int stamina, int energy) {
        return "{\"name\":\"" + name + "\",\"speed\":" + speed + ",\"stamina\":" + stamina
                + ",\"energy\":" + energy + ",\"races\":0,\"wins\":0}";
    }

    void launch() {
        // setup runs create, start and resume, so the first screen is already built when a is
        // read.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
    }

    void tap(String... tags) {
        // Idling after each click runs whatever the click posted before the next tag is looked up;
        // a tag with no view fails here with a NullPointerException.
        for (String t : tags) { a.box.findViewWithTag(t).performClick(); ShadowLooper.idleMainLooper(); }
    }

    /**
     * Moves the main looper's clock forward by ms and runs every timed callback that falls due in
     * that span.
     */
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    String screen() {
        StringBuilder sb = new StringBuilder();
        // Treats every child of box, buttons included, as a TextView and joins their texts one per
        // line.
        for (int i = 0; i < a.box.getChildCount(); i++) sb.append(((TextView) a.box.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    /**
     * Child 0 of box is always read as the screen's heading.
     */
    String title() { return ((TextView) a.box.getChildAt(0)).getText().toString(); }
    String status() { return a.status.getText().toString(); }
    String label(String tag) { return ((TextView) a.box.findViewWithTag(tag)).getText().toString(); }
    /**
     * Reads through a fresh Game.load, so a passing check proves the change was saved and not only
     * held in memory.
     */
    JSONObject savedHorse(int i) { return Game.load(a).horse(i); }

    /** Enters a race and ends it at once with the player at the given rank. */
    void finish(String race, int rank) {
        // Always picks horse 0, so finishRace below runs with that horse as the active one.
        tap("races", race, "pick0", "startrace");
        // Rivals 1 to rank-1 are put past the finish and the others at 0, while the player sits
        // exactly at distance. For rank 4, rivals 1, 2 and 3 are at distance+10 and rivals 4 and 5
        // are at 0, which leaves three ahead.
        for (int i = 1; i < 6; i++) a.prog[i] = i < rank ? a.distance + 10 : 0;
        a.prog[0] = a.distance;
        // Ends the race directly instead of letting the race clock run.
        a.finishRace(a.game.activeHorse);
    }

    @Test
    public void freshInstallShowsHomeWithBalanceAndSixButtons() {
        launch();
        assertEquals("مضمار الأبطال", title());
        assertTrue(screen().contains("رصيدك: 1000 جنيه"));
        // All six home buttons must be present under these tags.
        for (String t : new String[] {"races", "stable", "train", "shop", "records", "about"}) assertNotNull(t, a.box.findViewWithTag(t));
        assertEquals(1, a.game.horses.length());
        JSONObject h = a.game.horse(0);
        assertEquals("أصيل", h.optString("name"));
        // A fresh install's only horse starts at speed 55, stamina 55 and energy 100.
        assertEquals(55, h.optInt("speed"));
        assertEquals(55, h.optInt("stamina"));
        assertEquals(100, h.optInt("energy"));
    }

    @Test
    public void raceListPutsPracticeFirstAndTellsWins() {
        seed(1000, "true", horse("أصيل", 55, 55, 100));
        launch();
        tap("races");
        // The practice race, tag race6, is child 2, ahead of races 0 to 5 at children 3 to 8.
        assertEquals("race6", a.box.getChildAt(2).getTag());
        for (int i = 0; i < 6; i++) assertEquals("race" + i, a.box.getChildAt(3 + i).getTag());
        // The seed's single true marks race 0 as won, and race 1 stays unmarked.
        assertTrue(label("race0").contains("رسوم 100") && label("race0").contains("كسبته قبل كده"));
        assertFalse(label("race1").contains("كسبته"));
    }

    @Test
    public void cupOpensOnlyWhenRowsZeroToFourAreWon() {
        // Every race but race 4 is won, and that is not enough: the cup, race5, stays locked and
        // tapping it keeps the race list with a refusal.
        seed(1000, "true,true,true,true,false,true,true", horse("أصيل", 55, 55, 100));
        launch();
        tap("races");
        assertTrue(label("race5").contains("مقفول"));
        tap("race5");
        assertEquals("السباقات المتاحة", title());
        assertTrue(status().contains("البطولة مقفولة"));

        // A second launch over a new save shows the lock is worked out again from the saved
        // racesWon.
        seed(1000, "true,true,true,true,true", horse("أصيل", 55, 55, 100));
        launch();
        tap("races");
        assertFalse(label("race5").contains("مقفول"));
        tap("race5");
        assertTrue(title().startsWith("اختار حصانك"));
    }

    @Test
    public void enteringChargesTheFeeAndStartsWithTheChosenHorse() {
        // The second horse has energy 30, which brings up the warning in the race details, while
        // horse 0 with 100 does not.
        seed(1000, "", horse("أصيل", 55, 55, 100), horse("برق", 68, 58, 30));
        launch();
        tap("races", "race0");
        assertTrue(label("pick1").contains("برق: سرعة 68، تحمل 58، طاقة 30"));
        tap("pick0");
        assertFalse(screen().contains("تحذير"));
        // backpick returns to the horse list so that the second horse can be chosen.
        tap("backpick", "pick1");
        assertTrue(status().contains("المسافة 800 متر. رسوم الدخول 100 جنيه. الجوايز: أول 500، تاني 250، تالت 100"));
        assertTrue(status().contains("تحذير"));
        tap("startrace");
        assertTrue(a.racing);
        assertTrue(title().endsWith("جاري السباق"));
        // The fee is already saved once the race starts (1000 - 100 = 900), and the chosen horse
        // is stored as active.
        Game g = Game.load(a);
        assertEquals(900, g.money);
        assertEquals(1, g.activeHorse);
    }

    @Test
    public void startIsRefusedWithoutTheFeeAndChargesNothing() {
        // 99 is one below race 0's fee of 100.
        seed(99, "", horse("أصيل", 55, 55, 100));
        launch();
        tap("races", "race0", "pick0", "startrace");
        assertFalse(a.racing);
        assertTrue(status().contains("فلوسك مش كفاية"));
        assertEquals(99, a.game.money);
        // The refused start changes neither the money in memory nor the saved money.
        assertEquals(99, Game.load(a).money);
    }

    @Test
    public void practiceRaceRunsToItsResult() {
        launch();
        // A fixed seed makes the random moves repeatable, so the timings below always hold.
        a.rnd = new Random(7);
        tap("races", "race6", "pick0", "startrace");
        // The race begins between 10.9 s and 11.1 s after the start tap, once the countdown ends.
        idle(10_900);
        assertFalse(a.raceStarted);
        idle(200);
        assertTrue(a.raceStarted);
        idle(2200);
        // 2.2 s after the race begins, exactly one segment has passed and every runner has moved
        // forward.
        assertEquals(1, a.seg);
        for (double p : a.prog) assertTrue(p > 0);
        tap("statusbtn");
        // After one segment the report gives the 600 m practice distance, the live rank, stamina
        // 97 and the middle lane.
        assertTrue(status().contains("من 600. مركزك " + a.playerRank() + " من 6. تحمل حصانك 97. انت في المسار النص."));
        tap("left");
        // The player starts in the middle lane. One left tap reaches lane 0, and a second left tap
        // only brings a refusal message.
        assertEquals(0, a.lane);
        tap("left");
        assertTrue(status().contains("حصانك أصلاً في المسار الشمال"));
        // Another 30 s of clock is enough for the practice race to reach its result screen.
        idle(30_000);
        assertFalse(a.racing);
        assertTrue(title().startsWith("نتيجة"));
        assertTrue(screen().contains("خلص السباق! مركزك " + a.playerRank()));
        assertEquals(1, Game.load(a).totalRaces);
        assertEquals(1, savedHorse(0).optInt("races"));
        // The race is counted on the saved totals and on horse 0, and it costs the horse 25 energy
        // (100 to 75).
        assertEquals(75, savedHorse(0).optInt("energy"));
    }

    @Test
    public void paceSetsStaminaEachTick() {
        launch();
        // Each advanceRace(0) applies one tick's pace to stamina, starting from 100. Urging costs
        // 11 (89), normal pace costs 3 (86) and easing gains 8 (94).
        tap("races", "race6", "pick0", "startrace", "urge");
        a.advanceRace(0);
        assertEquals(89, a.stamina);
        tap("normal");
        a.advanceRace(0);
        assertEquals(86, a.stamina);
        tap("ease");
        a.advanceRace(0);
        assertEquals(94, a.stamina);
    }

    /** Runs race 0 to the obstacle's impact; returns that tick's distance and the stamina after. */
    double[] impact(boolean stayInItsLane) {
        launch();
        // Seed 3 makes an obstacle appear within two ticks of race 0.
        a.rnd = new Random(3);
        tap("races", "race0", "pick0", "startrace");
        a.advanceRace(0);
        a.advanceRace(0);
        assertTrue(a.obsActive);
        assertTrue(status().startsWith("تحذير! عقبة جاية"));
        // The player either stays in the obstacle's lane or goes to an outer lane away from it:
        // lane 2 when the obstacle is in lane 0, otherwise lane 0.
        int target = stayInItsLane ? a.obsLane : (a.obsLane == 0 ? 2 : 0);
        // One tap is enough because the player starts in the middle lane.
        if (target != a.lane) tap(target == 0 ? "left" : "right");
        // Four more ticks leave the obstacle still coming, and the fifth tick is the impact.
        for (int i = 0; i < 4; i++) a.advanceRace(0);
        assertTrue(a.obsActive);
        double before = a.prog[0];
        a.advanceRace(0);
        assertFalse(a.obsActive);
        // Returns the progress gained on the impact tick and the stamina left after it.
        return new double[] {a.prog[0] - before, a.stamina};
    }

    @Test
    public void obstacleHitsOnlyAHorseInItsLane() {
        double[] hit = impact(true), passed = impact(false);
        // Both runs use the same seed, so a hit differs from a pass only by half the progress on
        // that tick and 10 less stamina.
        assertEquals(passed[0] / 2, hit[0], 1e-9);
        assertEquals(passed[1] - 10, hit[1], 0);
    }

    @Test
    public void finishPaysByRankAndTellsCupOpeningAndChampion() {
        // The large balance means no fee can block a race, and races 0 to 3 are already won, so a
        // race 4 win opens the cup.
        seed(100_000, "true,true,true,true", horse("أصيل", 55, 55, 100));
        launch();
        int m = a.game.money;
        finish("race6", 4);
        // Practice costs no fee and pays 20 for fourth place.
        assertEquals(m += 20, a.game.money);
        finish("race0", 4);
        // Race 0 charges its 100 fee and pays nothing for fourth.
        assertEquals(m -= 100, a.game.money);
        assertTrue(status().contains("مفيش جايزة"));
        finish("race0", 2);
        // Second place in race 0 pays 250 against the 100 fee.
        assertEquals(m += 250 - 100, a.game.money);
        finish("race4", 1);
        // Winning race 4 pays 10,500 against a 2000 fee. It completes races 0 to 4, so the
        // cup-opening message appears.
        assertEquals(m += 10_500 - 2000, a.game.money);
        assertTrue(status().contains("البطولة الكبرى اتفتحت"));
        finish("race3", 1);
        // Winning again once the cup is already open does not repeat the message.
        assertFalse(status().contains("اتفتحت"));
        finish("race5", 1);
        assertTrue(status().contains("انت بطل مضمار الأبطال"));
        Game g = Game.load(a);
        assertTrue(g.racesWon[5]);
        // The 5 seeded wins plus the wins in races 4, 3 and 5 make 8.
        assertEquals(8, g.totalWins);
        // The horse counts only these 3 wins but all six finishes, practice included.
        assertEquals(3, g.horse(0).optInt("wins"));
        assertEquals(6, g.horse(0).optInt("races"));
    }

    @Test
    public void raceGoesOnAfterPauseAndRestart() {
        launch();
        tap("races", "race6", "pick0", "startrace");
        // By now the countdown is over and the race is running.
        idle(13_200);
        ctl.pause();
        int seg = a.seg;
        idle(10_000);
        // While paused, 10 s of clock pass and no segment advances.
        assertEquals(seg, a.seg);
        ctl.resume();
        idle(2200);
        // After resuming, the next segment comes 2.2 s later, as in an unbroken race.
        assertEquals(seg + 1, a.seg);
        // Destroying the activity mid-race leaves the race saved under "race_state".
        ctl.pause().stop().destroy();
        assertNotNull(prefs().getString("race_state", null));
        double at = a.prog[0];

        // The new activity picks up the same race at the same segment and the exact same progress.
        launch();
        assertTrue(a.racing);
        assertTrue(title().endsWith("جاري السباق"));
        assertEquals(seg + 1, a.seg);
        assertEquals(at, a.prog[0], 0);
        idle(30_000);
        assertTrue(title().startsWith("نتيجة"));
        // Once the result is shown, the saved race is removed.
        assertNull(prefs().getString("race_state", null));
    }

    @Test
    public void brokenSavedRaceFallsBackHome() {
        // The saved race holds only raceIdx, so on launch it is dropped and the home screen is
        // shown.
        prefs().edit().putString("race_state", "{\"raceIdx\":6}").commit();
        launch();
        assertFalse(a.racing);
        assertEquals("مضمار الأبطال", title());
    }

    @Test
    public void stableFeedsRestsAndChoosesTheMainHorse() {
        seed(1000, "", horse("أصيل", 55, 55, 30), horse("برق", 68, 58, 100));
        launch();
        tap("stable");
        assertTrue(screen().contains("أصيل: سرعة 55، تحمل 55، طاقة 30. كسب 0 من 0 سباق (حصانك الحالي)"));
        // Feeding adds 40 energy for 60 money: 30 becomes 70 and 1000 becomes 940.
        tap("feed0");
        assertEquals(70, savedHorse(0).optInt("energy"));
        assertEquals(940, Game.load(a).money);
        // Resting adds 25 energy for free: 70 becomes 95, and the next rest stops at 100.
        tap("rest0");
        assertEquals(95, savedHorse(0).optInt("energy"));
        tap("rest0");
        assertEquals(100, savedHorse(0).optInt("energy"));
        tap("sel1");
        assertEquals(1, Game.load(a).activeHorse);
        assertTrue(screen().contains("برق: سرعة 68، تحمل 58، طاقة 100. كسب 0 من 0 سباق (حصانك الحالي)"));
        // The trailing newline checks that the old horse's line no longer ends with the
        // current-horse mark.
        assertTrue(screen().contains("أصيل: سرعة 55، تحمل 55، طاقة 100. كسب 0 من 0 سباق\n"));
    }

    @Test
    public void feedingStopsAtFullEnergyAndShortMoney() {
        // Feeding from 80 energy stops at 100 and still costs 60 (119 - 60 = 59). The second feed
        // is then refused, since 59 is less than 60.
        seed(119, "", horse("أصيل", 55, 55, 80));
        launch();
        tap("stable", "feed0");
        assertEquals(100, savedHorse(0).optInt("energy"));
        assertEquals(59, Game.load(a).money);
        tap("feed0");
        assertTrue(status().contains("فلوسك مش كفاية للعلف"));
        assertEquals(59, a.game.money);
    }

    @Test
    public void trainingAddsOnePointForMoneyAndEnergy() {
        launch();
        // One training adds 1 point for 150 money and 15 energy: speed goes from 55 to 56, energy
        // from 100 to 85 and money from 1000 to 850.
        tap("train", "trspeed");
        assertEquals(56, savedHorse(0).optInt("speed"));
        assertEquals(85, savedHorse(0).optInt("energy"));
        assertEquals(850, Game.load(a).money);
        tap("trstam");
        assertEquals(56, savedHorse(0).optInt("stamina"));
    }

    @Test
    public void trainingIsRefusedOnShortMoneyOrEnergyAndAt99() {
        // 149 is one below the 150 training cost.
        seed(149, "", horse("أصيل", 55, 55, 100));
        launch();
        tap("train", "trspeed");
        assertTrue(status().contains("فلوسك مش كفاية للتدريب"));
        // Energy 14 is one below the 15 that training takes.
        seed(1000, "", horse("أصيل", 55, 55, 14));
        launch();
        tap("train", "trspeed");
        assertTrue(status().contains("طاقة حصانك قليلة"));
        // A stat at 99 cannot be trained, and the refusal charges nothing.
        seed(1000, "", horse("أصيل", 99, 55, 100));
        launch();
        tap("train", "trspeed");
        assertTrue(status().contains("أعلى مستوى"));
        assertEquals(99, a.game.horse(0).optInt("speed"));
        assertEquals(1000, a.game.money);
    }

    @Test
    public void shopSellsAHorseOnlyForItsPrice() {
        // The first horse in the shop costs 2000, so 2500 becomes 500 and the horse list grows to
        // two.
        seed(2500, "", horse("أصيل", 55, 55, 100));
        launch();
        tap("shop", "buy0");
        Game g = Game.load(a);
        assertEquals(500, g.money);
        assertEquals(2, g.horses.length());
        assertEquals("صقر", g.horse(1).optString("name"));
        assertEquals(62, g.horse(1).optInt("speed"));
        // With 500 left, a second purchase is refused and nothing changes.
        tap("buy0");
        assertTrue(status().contains("فلوسك مش كفاية"));
        assertEquals(2, a.game.horses.length());
        assertEquals(500, a.game.money);
    }

    @Test
    public void recordsListTotalsWinsAndTheCup() {
        // Winning races 0 to 4 makes the cup available, and the totals come from the seed's fixed
        // values.
        seed(1000, "true,true,true,true,true", horse("أصيل", 55, 55, 100));
        launch();
        tap("records");
        String s = screen();
        assertTrue(s.contains("لعبت 5 سباق، كسبت 5. مجموع مكاسبك 1234 جنيه."));
        assertTrue(s.contains("سباق الصحراء: كسبته") && s.contains("بطولة مضمار الأبطال: لسه"));
        assertTrue(s.contains("البطولة الكبرى متاحة!"));
    }

    @Test
    public void aboutTellsTheGameAndGoesBack() {
        launch();
        tap("about");
        assertEquals("حول اللعبة", title());
        assertTrue(screen().contains("مضمار الأبطال: لعبة سباق خيول"));
        // The backhome tag leads from the about screen to the home heading.
        tap("backhome");
        assertEquals("مضمار الأبطال", title());
    }
}
