/*
 * Runs an accessible horse-racing game in one activity that rebuilds a single vertical layout for
 * each screen and speaks each change through a polite live region. Menu screens read and change
 * the shared Game state and save it after each purchase, feeding, training session or race result.
 * startRace seeds the runners, and beginRaceSequence waits through the opening commentary. After
 * that a tick every 2.2 seconds calls advanceRace, which moves the runners, resolves and spawns
 * obstacles, and calls finishRace once the distance is reached. Race fields are saved on pause and
 * restored on create, and onResume re-posts the pending timer.
 */
package com.tellabex.abtal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    Game game;
    Snd snd;
    /**
     * All race timers and delayed sounds go through this one main-thread handler. That lets
     * onPause and onDestroy cancel every one of them with removeCallbacksAndMessages(null).
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Random rnd = new Random();

    ScrollView scroll;
    LinearLayout box;
    /**
     * Recreated by every newScreen call, so announce only reaches the screen that is currently
     * shown.
     */
    TextView status;

    /**
     * Tag of the last button pressed. restoreFocus uses it to move focus back to the button with
     * the same tag after a screen is rebuilt.
     */
    String lastTag = null;

    // حالة السباق
    boolean racing = false;
    /**
     * mode is 0 for easing, 1 for normal and 2 for urging. seg counts ticks since the race
     * started, and distance is the race length in metres taken from the race table.
     */
    int raceIdx = -1, seg, mode = 1, distance;
    int stamina = 100;
    /**
     * Makes sure the exhaustion snort and commentary play only once per race.
     */
    boolean exhaustedTold = false;
    boolean raceStarted = false;     // هل بدأ الجري فعلياً (بعد الكومنتري)
    /**
     * Six runners, with index 0 always the player. prog is metres covered, and ability is the
     * speed rating used each tick.
     */
    double[] prog, ability;

    // بشاير الوصول لمواقع المسار + التعليق حسب المركز
    boolean cued20, cued50, cued75, cued85;

    // قرار اللاعب بالاتجاه ومعلقات العقبات
    int lane = 1;            // 0 شمال، 1 نص، 2 يمين
    /**
     * An obstacle stays active from spawnObstacle until the tick where seg reaches obsImpactSeg.
     * At that tick, advanceRace compares obsLane with lane.
     */
    boolean obsActive = false;
    int obsLane = 1;
    int obsImpactSeg = 0;
    int nextObsSeg = 2;
    /**
     * Together these give 5 ticks between warning and impact. At 2200 ms per tick that is about 11
     * seconds to steer away.
     */
    static final int OBS_WARN_TICKS = 2;
    static final int OBS_REACTION_TICKS = 3;

    /**
     * Kept in a field so onResume can post the same loop again after onPause cleared the handler.
     */
    Runnable tick;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Game must be loaded before restoreRaceIfAny, because the restored race still reads the
        // horse at game.activeHorse.
        game = Game.load(this);
        snd = new Snd(this);
        scroll = new ScrollView(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        setContentView(scroll);
        // لو فيه سباق مأجل من قبل (اتقفل الموبايل أو القفت)، نكمّله
        restoreRaceIfAny();
        if (!racing) showHome();
    }

    // ============ أدوات بناء الأزرار والنصوص ============
    Button mkBtn(String t, String tag, View.OnClickListener c) {
        Button b = new Button(this);
        b.setText(t);
        b.setTextSize(20);
        // Converts 56 dp into pixels for the minimum button height.
        b.setMinHeight((int)(getResources().getDisplayMetrics().density * 56));
        b.setAllCaps(false);
        b.setTag(tag);
        // Records the tag before running the handler, so a handler that rebuilds the screen can
        // still refocus the same button through restoreFocus.
        b.setOnClickListener(v -> { lastTag = tag; c.onClick(v); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(8, 8, 8, 8);
        b.setLayoutParams(lp);
        return b;
    }

    TextView mkText(String t, float size) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(size);
        tv.setTextColor(0xFF000000);
        tv.setPadding(12, 10, 12, 10);
        tv.setFocusable(true);
        return tv;
    }

    /**
     * Clears the previous screen and creates a fresh status view. Every screen method calls this
     * before announce, because announce writes to status.
     */
    void newScreen(String title) {
        box.removeAllViews();
        TextView h = mkText(title, 24);
        h.setTextColor(Color.rgb(20, 60, 20));
        box.addView(h);
        status = mkText("", 19);
        // A polite live region lets the screen reader read status changes without cutting off
        // speech already in progress.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        box.addView(status);
        scroll.scrollTo(0, 0);
    }

    /**
     * Sets the visible status text and also pushes it to accessibility services, so the text is
     * spoken even when the status view is not focused.
     */
    void announce(String s) {
        status.setText(s);
        status.announceForAccessibility(s);
    }

    void restoreFocus() {
        final String tag = lastTag;
        if (tag == null) return;
        // Posting defers the lookup until the newly added views are attached, so findViewWithTag
        // can find them. Tags shared between screens, such as "backhome", get focus back after
        // navigation. If no view has the tag, nothing happens.
        box.post(() -> {
            View v = box.findViewWithTag(tag);
            if (v != null) v.requestFocus();
        });
    }

    String moneyLine() { return "رصيدك: " + game.money + " جنيه"; }

    // ============ الشاشة الرئيسية ============
    void showHome() {
        newScreen("مضمار الأبطال");
        announce("الشاشة الرئيسية. " + moneyLine());
        box.addView(mkBtn("السباقات", "races", v -> showRaces()));
        box.addView(mkBtn("الإسطبل", "stable", v -> showStable()));
        box.addView(mkBtn("التدريب", "train", v -> showTrain()));
        box.addView(mkBtn("متجر الخيول", "shop", v -> showShop()));
        box.addView(mkBtn("سجل الإنجازات", "records", v -> showRecords()));
        box.addView(mkBtn("حول اللعبة", "about", v -> showAbout()));
        box.addView(mkText(moneyLine(), 19));
        restoreFocus();
    }

    // ============ شاشة السباقات ============
    void showRaces() {
        newScreen("السباقات المتاحة");
        announce("اختار السباق. " + moneyLine());
        // السباق التدريبي المجاني متاح دايماً حتى لو الرصيد صفر
        String[] practice = Game.RACES[6];
        box.addView(mkBtn(practice[0] + " - " + practice[1] + " متر. بدون أي رسوم، والجايزة الأولى " + practice[3] + " جنيه. متاح دايماً حتى لو معاكش مليم", "race6", v -> showPickHorse(6)));
        for (int i = 0; i < 6; i++) {
            String[] r = Game.RACES[i];
            // Only race 5, the cup, can be locked. The click handler checks cupUnlocked again at
            // press time instead of relying on this label.
            boolean locked = (i == 5) && !game.cupUnlocked();
            String txt = r[0] + " - " + r[1] + " متر. رسوم " + r[2]
                    + " جنيه، والجايزة الأولى " + r[3] + " جنيه";
            if (game.racesWon[i]) txt += ". كسبته قبل كده";
            if (locked) txt += ". مقفول: لازم تكسب الخمس سباقات الأول";
            final int idx = i;
            box.addView(mkBtn(txt, "race" + i, v -> {
                if (idx == 5 && !game.cupUnlocked()) {
                    announce("البطولة مقفولة. اكسب الخمس سباقات الأول.");
                    restoreFocus();
                    return;
                }
                showPickHorse(idx);
            }));
        }
        box.addView(mkBtn("رجوع للرئيسية", "backhome", v -> showHome()));
        restoreFocus();
    }

    /**
     * Stores raceIdx in the field so the pick buttons and later race methods all use the same
     * race.
     */
    void showPickHorse(int raceIdx) {
        this.raceIdx = raceIdx;
        String[] r = Game.RACES[raceIdx];
        newScreen("اختار حصانك - " + r[0]);
        announce("اختار الحصان اللي هيشارك في السباق");
        for (int i = 0; i < game.horses.length(); i++) {
            JSONObject h = game.horse(i);
            String txt = h.optString("name") + ": سرعة "
                    + Game.getI(h, "speed") + "، تحمل " + Game.getI(h, "stamina") + "، طاقة " + Game.getI(h, "energy") + " من 100";
            final int idx = i;
            box.addView(mkBtn(txt, "pick" + i, v -> showConfirm(this.raceIdx, idx)));
        }
        box.addView(mkBtn("رجوع للسباقات", "backraces", v -> showRaces()));
        restoreFocus();
    }

    void showConfirm(int raceIdx, int horseIdx) {
        String[] r = Game.RACES[raceIdx];
        JSONObject h = game.horse(horseIdx);
        newScreen(r[0]);
        int energy = Game.getI(h, "energy");
        // A fee of "0" shows the race as free. The same fee string is parsed again when the start
        // button is pressed.
        boolean free = Integer.parseInt(r[2]) == 0;
        String info = "المسافة " + r[1] + " متر. " + (free ? "الدخول مجاني تماماً." : "رسوم الدخول " + r[2] + " جنيه.")
                + " الجوايز: أول " + r[3] + "، تاني " + r[4] + "، تالت " + r[5] + " جنيه."
                + " حصانك " + h.optString("name") + " طاقته " + energy + " من 100.";
        // This warning threshold of 40 differs from the 50-energy cutoff that slows the horse
        // inside advanceRace.
        if (energy < 40) info += " تحذير: طاقة حصانك قليلة، الأفضل تعلّفه أو تريّحه الأول.";
        announce(info);
        box.addView(mkText(info, 19));
        String label = free ? "ابدأ السباق (مجاني)" : "ابدأ السباق (ادفع " + r[2] + " جنيه)";
        box.addView(mkBtn(label, "startrace", v -> {
            // The fee is deducted and saved before the race starts, so it is paid even if the race
            // is never finished.
            int fee = Integer.parseInt(r[2]);
            if (game.money < fee) {
                announce("فلوسك مش كفاية لرسوم السباق. " + moneyLine());
                restoreFocus();
                return;
            }
            game.money -= fee;
            game.activeHorse = horseIdx;
            game.save(this);
            startRace(raceIdx, horseIdx);
        }));
        box.addView(mkBtn("رجوع لاختيار الحصان", "backpick", v -> showPickHorse(raceIdx)));
        restoreFocus();
    }

    // ============ السباق ============
    void buildRaceScreen() {
        // Needs raceIdx already set. Both startRace and restoreRaceIfAny set it before calling
        // here.
        newScreen(Game.RACES[raceIdx][0] + " - جاري السباق");
        announce("السباق بدأ! ازنق حصانك عشان يجري أسرع، وريّحه عشان يسترجع طاقته. لو سمعت تحذير من عقبة، اسحب حصانك شمال أو يمين عشان تتجنبها. زرار حالة السباق يقولك مركزك في أي وقت.");
        box.addView(mkBtn("اسحب الحصان شمال", "left", v -> steer(0)));
        box.addView(mkBtn("اسحب الحصان يمين", "right", v -> steer(2)));
        box.addView(mkBtn("ازنق الحصان (أسرع وبيستهلك تحمل)", "urge", v -> {
            // Urging only changes mode and sound here. The stamina cost and the 1.35 speed factor
            // are applied on the next advanceRace tick.
            mode = 2;
            snd.play(R.raw.whip);
            snd.setGallopSpeed(1.3f);
            announce("بتزنق حصانك! التحمل " + stamina);
            restoreFocus();
        }));
        box.addView(mkBtn("إيقاع عادي", "normal", v -> {
            mode = 1;
            snd.setGallopSpeed(1.0f);
            announce("إيقاع عادي. التحمل " + stamina);
            restoreFocus();
        }));
        box.addView(mkBtn("ريّح الحصان (أبطأ وبيسترجع تحمل)", "ease", v -> {
            mode = 0;
            snd.setGallopSpeed(0.8f);
            announce("بتريّح حصانك. التحمل " + stamina);
            restoreFocus();
        }));
        box.addView(mkBtn("حالة السباق", "statusbtn", v -> {
            announce(raceStatusText());
            restoreFocus();
        }));
    }

    /**
     * target is 0 for the left lane or 2 for the right lane. Lane 1, the middle, is only the
     * starting lane. Steering has no effect on speed; it only matters when an obstacle resolves
     * against the lane.
     */
    void steer(int target) {
        if (!racing) return;
        if (lane == target) {
            announce("حصانك أصلاً في " + laneText(lane));
            restoreFocus();
            return;
        }
        lane = target;
        snd.play(R.raw.rein);
        // The turn sound is delayed 400 ms so it follows the rein sound instead of overlapping it.
        // onPause cancels it along with the other callbacks.
        handler.postDelayed(() -> snd.play(R.raw.turn), 400);
        announce("سحبت اللجام. حصانك بقى في " + laneText(lane));
        restoreFocus();
    }

    void beginRaceSequence() {
        // The 11-second delay leaves room for the welcome, ready and optional cup commentary
        // queued in startRace. Each stage checks racing, because the activity may have paused or
        // the race may have finished meanwhile.
        handler.postDelayed(() -> {
            if (!racing) return;
            raceStarted = true;
            snd.play(R.raw.bell);
            snd.say(R.raw.com_start);
            snd.startGallop();
            snd.setGallopSpeed(1.0f);
            tick = () -> {
                if (!racing) return;
                advanceRace(game.activeHorse);
                // Re-posts itself only while racing, so finishRace setting racing to false ends
                // the loop after the final tick.
                if (racing) handler.postDelayed(tick, 2200);
            };
            handler.postDelayed(tick, 2200);
        }, 11000);
    }

    // ====== استمرار السباق لو الموبايل اتقفل ======
    void persistRace() {
        if (!racing) return;
        try {
            JSONObject s = new JSONObject();
            s.put("raceIdx", raceIdx);
            s.put("seg", seg);
            s.put("mode", mode);
            s.put("stamina", stamina);
            s.put("exhaustedTold", exhaustedTold);
            s.put("raceStarted", raceStarted);
            s.put("lane", lane);
            s.put("obsActive", obsActive);
            s.put("obsLane", obsLane);
            s.put("obsImpactSeg", obsImpactSeg);
            s.put("nextObsSeg", nextObsSeg);
            s.put("c20", cued20); s.put("c50", cued50); s.put("c75", cued75); s.put("c85", cued85);
            JSONArray p = new JSONArray(), a = new JSONArray();
            // Assumes exactly six runners, matching the arrays built in startRace.
            for (int i = 0; i < 6; i++) { p.put(prog[i]); a.put(ability[i]); }
            s.put("prog", p); s.put("ability", a);
            getSharedPreferences("tellabex_save", MODE_PRIVATE).edit().putString("race_state", s.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Called from finishRace so that a finished race is not resumed on the next launch.
     */
    void clearPersistedRace() {
        getSharedPreferences("tellabex_save", MODE_PRIVATE).edit().remove("race_state").apply();
    }

    void restoreRaceIfAny() {
        try {
            String raw = getSharedPreferences("tellabex_save", MODE_PRIVATE).getString("race_state", null);
            if (raw == null) return;
            JSONObject s = new JSONObject(raw);
            raceIdx = s.getInt("raceIdx");
            seg = s.getInt("seg");
            mode = s.getInt("mode");
            stamina = s.getInt("stamina");
            // Optional keys fall back to the same defaults startRace uses, for example lane 1 and
            // nextObsSeg 2. Only raceIdx, seg, mode, stamina, prog and ability are required, and a
            // missing required key throws into the catch below.
            exhaustedTold = s.optBoolean("exhaustedTold");
            raceStarted = s.optBoolean("raceStarted");
            lane = s.optInt("lane", 1);
            obsActive = s.optBoolean("obsActive");
            obsLane = s.optInt("obsLane", 1);
            obsImpactSeg = s.optInt("obsImpactSeg");
            nextObsSeg = s.optInt("nextObsSeg", 2);
            cued20 = s.optBoolean("c20"); cued50 = s.optBoolean("c50");
            cued75 = s.optBoolean("c75"); cued85 = s.optBoolean("c85");
            // distance is not saved; it is read again from the race table for raceIdx.
            distance = Integer.parseInt(Game.RACES[raceIdx][1]);
            JSONArray p = s.getJSONArray("prog"), a = s.getJSONArray("ability");
            prog = new double[6]; ability = new double[6];
            for (int i = 0; i < 6; i++) { prog[i] = p.getDouble(i); ability[i] = a.getDouble(i); }
            racing = true;
            buildRaceScreen();
            announce("استكمال السباق اللي اتوقف. " + raceStatusText());
            snd.startCrowd();
            // If the saved race was still in its opening commentary, tick stays null and onResume
            // calls beginRaceSequence instead. Here the loop is only rebuilt, and onResume posts
            // it.
            if (raceStarted) {
                snd.startGallop();
                // Uses the same mode-to-pitch mapping as the race buttons: 2 gives 1.3, 0 gives
                // 0.8 and 1 gives 1.0.
                snd.setGallopSpeed(mode == 2 ? 1.3f : (mode == 0 ? 0.8f : 1.0f));
                tick = () -> { if (!racing) return; advanceRace(game.activeHorse); if (racing) handler.postDelayed(tick, 2200); };
            }
        } catch (Exception ignored) { }
    }

    void startRace(int raceIdx, int horseIdx) {
        String[] r = Game.RACES[raceIdx];
        // Resets all per-race state. obsImpactSeg is left alone because obsActive is false, and
        // spawnObstacle sets it again before it is read.
        racing = true; seg = 0; mode = 1; stamina = 100; exhaustedTold = false;
        raceStarted = false;
        distance = Integer.parseInt(r[1]);
        cued20 = cued50 = cued75 = cued85 = false;
        lane = 1; obsActive = false; nextObsSeg = 2;
        // Indexes 6 and 7 of the race row give the inclusive range of rival ability. For example,
        // 40 and 50 give nextInt(11), so each rival gets a value from 40 to 50.
        int minA = Integer.parseInt(r[6]), maxA = Integer.parseInt(r[7]);
        prog = new double[6]; ability = new double[6];
        JSONObject h = game.horse(horseIdx);
        // The player's speed rating becomes runner 0's ability. The horse's stamina and energy
        // stats are not used here.
        ability[0] = Game.getI(h, "speed");
        for (int i = 1; i < 6; i++) ability[i] = minA + rnd.nextInt(maxA - minA + 1);
        buildRaceScreen();
        // صوت الحصان وهو داخل على المنصة/بداية السباق، ثم بوق البدء
        snd.shot(R.raw.mount, 1.0f);
        // The bugle plays 4.7 seconds into the 11-second opening wait started by beginRaceSequence
        // below.
        handler.postDelayed(() -> { if (racing) snd.shot(R.raw.bugle, 0.9f); }, 4700);
        // إعلان البطولة الكبرى
        if (raceIdx == 5) {
            snd.say(R.raw.com_cup);
        }
        // ترحيب واستعداد
        snd.say(R.raw.com_welcome);
        snd.say(R.raw.com_ready);
        snd.startCrowd();
        beginRaceSequence();
    }

    /**
     * Counts only rivals strictly ahead, so a tie leaves the player the better rank. For example,
     * rivals at 300, 450 and 450 against a player at 450 give rank 2.
     */
    int playerRank() {
        int rank = 1;
        for (int i = 1; i < 6; i++) if (prog[i] > prog[0]) rank++;
        return rank;
    }

    String raceStatusText() {
        int rank = playerRank();
        // Progress is capped at distance because the final tick can carry the player past the
        // line.
        String s = "قطعت " + (int)Math.min(prog[0], distance) + " متر من " + distance + "."
                + " مركزك " + rank + " من 6. تحمل حصانك " + stamina + "."
                + " انت في " + laneText(lane) + ".";
        if (obsActive) s += " في عقبة جاية في " + laneText(obsLane) + "!";
        if (rank == 1) s += " انت في المقدمة!";
        else {
            double gap = 0;
            // Measures the gap to the leader as the largest lead any rival has over the player.
            for (int i = 1; i < 6; i++) if (prog[i] > prog[0]) gap = Math.max(gap, prog[i] - prog[0]);
            s += " الفرق عن المتصدر حوالي " + Math.round(gap) + " متر.";
        }
        return s;
    }

    void spawnObstacle() {
        obsActive = true;
        obsLane = rnd.nextInt(3);
        // With both constants the obstacle hits 5 ticks after it appears. nextObsSeg is set 4
        // ticks ahead, but spawning is blocked while obsActive is true, so the next obstacle can
        // come at the earliest on the impact tick itself.
        obsImpactSeg = seg + OBS_WARN_TICKS + OBS_REACTION_TICKS;
        nextObsSeg = seg + 4;
        snd.play(R.raw.bell);
        int warnId = (obsLane == 0) ? R.raw.com_obs_left
                : (obsLane == 2) ? R.raw.com_obs_right : R.raw.com_obs_mid;
        snd.sayUrgent(warnId);
        announce("تحذير! عقبة جاية في " + laneText(obsLane) + ". اسحب حصانك لمسار تاني!");
    }

    /**
     * Clears the obstacle and applies the hit penalty of 10 stamina, floored at 0. The halving of
     * that tick's speed is applied separately in advanceRace through its hit flag.
     */
    void resolveObstacle() {
        obsActive = false;
        if (lane == obsLane) {
            snd.play(R.raw.hit);
            snd.play(R.raw.snort);
            snd.sayUrgent(R.raw.com_hit);
            stamina = Math.max(0, stamina - 10);
            announce("خبطت في العقبة! سرعتك قلت وتحملك نزل. التحمل " + stamina);
        } else {
            snd.say(R.raw.com_avoid);
            announce("عديت العقبة بسلام!");
        }
    }

    /**
     * horseIdx is used only to read the horse's energy. Each call is one 2.2-second tick: resolve
     * any due obstacle, update stamina, move all runners, speak progress cues, maybe spawn an
     * obstacle, then check the finish.
     */
    void advanceRace(int horseIdx) {
        JSONObject h = game.horse(horseIdx);
        seg++;

        // تصادم العقبة لو وصلت والاتجاه غلط
        boolean hit = false;
        if (obsActive && seg >= obsImpactSeg) {
            // The lane is checked here, before resolveObstacle clears obsActive, so the speed
            // penalty below uses the same result as the sound.
            hit = (lane == obsLane);
            resolveObstacle();
        }

        boolean attack = (mode == 2);
        double modeF = attack ? 1.35 : (mode == 0 ? 0.75 : 1.0);
        // تحمل: ازنق=ينزل بسرعة، عادي=ينزل ببطء، ريّح=يطلع
        if (attack) stamina = Math.max(0, stamina - 11);
        else if (mode == 0) stamina = Math.min(100, stamina + 8);
        else stamina = Math.max(0, stamina - 3);
        // Example: urging from 100 loses 11 per tick. After 6 ticks stamina is 34 and the factor
        // drops to 0.8. After 8 ticks it is 12, which gives 0.55 and the one-time exhaustion cue.
        double staminaF = stamina >= 40 ? 1.0 : (stamina >= 15 ? 0.8 : 0.55);
        if (stamina < 15 && !exhaustedTold) { exhaustedTold = true; snd.play(R.raw.snort); snd.say(R.raw.com_exhausted); }
        double energyF = Game.getI(h, "energy") >= 50 ? 1.0 : 0.9;
        // noise is uniform in [0.92, 1.08).
        double noise = 0.92 + rnd.nextDouble() * 0.16;
        // Ability 55 is the reference that covers 100 metres per tick. For example, speed 55 at
        // normal pace with full stamina and energy 50 or more moves about 92 to 108 metres. Urging
        // scales this by 1.35, and an obstacle hit halves it.
        double base = (ability[0] / 55.0) * 100.0 * modeF * staminaF * energyF * noise;
        if (hit) base *= 0.5;
        prog[0] += base;

        // المنافسين بيجروا لوحدهم
        for (int i = 1; i < 6; i++) {
            double d = (ability[i] / 55.0) * 100.0 * (0.90 + rnd.nextDouble() * 0.2);
            double gap = prog[0] - prog[i];
            // Rubber-banding for rivals. On a 1000 m race, a rival trailing the player by more
            // than 60 m runs 7% faster, and a rival leading by more than 80 m runs 6% slower.
            if (gap > distance * 0.06) d *= 1.07;
            else if (gap < -distance * 0.08) d *= 0.94;
            prog[i] += d;
        }

        // كومنتري خفيف: مركزك + تقدم السباق
        announce("قطعت " + (int)Math.min(prog[0], distance) + " متر من " + distance + ". مركزك " + playerRank() + " من 6.");
        // The checks are chained with else-if, so at most one positional cue plays per tick. If
        // progress jumps past two thresholds at once, the later cue waits for the next tick.
        double frac = prog[0] / distance;
        if (!cued20 && frac >= 0.20) { cued20 = true; int r = playerRank();
            snd.sayPos(r == 1 ? R.raw.com_lead_early : r <= 3 ? R.raw.com_mid_early : R.raw.com_back_early); }
        else if (!cued50 && frac >= 0.50) { cued50 = true; int r = playerRank();
            snd.sayPos(r == 1 ? R.raw.com_lead_mid : r <= 3 ? R.raw.com_mid_mid : R.raw.com_back_mid); }
        else if (!cued75 && frac >= 0.75) { cued75 = true; snd.sayPos(R.raw.com_final); }
        else if (!cued85 && frac >= 0.85) { cued85 = true; int r = playerRank();
            snd.sayPos(r == 1 ? R.raw.com_final_lead : R.raw.com_final_chase); }
        // Crowd volume rises linearly from 0.35 at the start to 0.65 at the finish, with frac
        // capped at 1.
        snd.setCrowdVolume((float)(Math.min(frac, 1.0) * 0.3) + 0.35f); // الجمهور بيعلى مع التقدم

        // عقبة جاية؟
        if (!obsActive && seg >= nextObsSeg && (distance - prog[0]) > 500 && prog[0] < distance) {
            spawnObstacle();
        }

        // Only the player reaching the distance ends the race. Rivals may already have passed it,
        // which playerRank then reflects.
        if (prog[0] >= distance) finishRace(horseIdx);
    }

    void finishRace(int horseIdx) {
        // Clearing racing first stops the tick loop and any delayed callbacks that check it.
        racing = false;
        raceStarted = false;
        obsActive = false;
        clearPersistedRace();
        snd.stopCommentary();
        snd.stopGallop();
        JSONObject h = game.horse(horseIdx);
        int rank = playerRank();
        String[] r = Game.RACES[raceIdx];
        // Captured before racesWon is updated, so the cup-unlock message below is shown only on
        // the win that unlocks it.
        boolean wasUnlocked = game.cupUnlocked();
        int prize = 0;
        if (rank == 1) prize = Integer.parseInt(r[3]);
        else if (rank == 2) prize = Integer.parseInt(r[4]);
        else if (rank == 3) prize = Integer.parseInt(r[5]);
        else if (raceIdx == 6) prize = 20; // السباق المجاني فيه مكافأة مشاركة

        game.money += prize;
        game.totalRaces++;
        if (rank == 1) {
            game.totalWins++;
            // The bounds check keeps a race index beyond the racesWon array from being recorded.
            if (raceIdx < game.racesWon.length) game.racesWon[raceIdx] = true;
        }
        game.totalEarnings += prize;
        try {
            h.put("races", h.optInt("races", 0) + 1);
            if (rank == 1) h.put("wins", h.optInt("wins", 0) + 1);
            // Each race costs the horse 25 energy, floored at 0.
            h.put("energy", Math.max(0, h.optInt("energy", 100) - 25));
        } catch (Exception ignore) {}
        game.save(this);

        // صوت نهاية السباق حسب المركز
        double topRival = 0;
        for (int i = 1; i < 6; i++) if (prog[i] > topRival) topRival = prog[i];
        // The top rival value starts at 0, and a win counts as close when the player finished
        // within 8 metres of the best rival.
        boolean close = Math.abs(prog[0] - topRival) < 8;
        if (rank == 1) { snd.shot(R.raw.crowd_win, 1.0f); snd.play(R.raw.coin); snd.play(R.raw.whinny);
            snd.say(close ? R.raw.com_win_close : R.raw.com_win); }
        else if (rank == 2) { snd.play(R.raw.coin); snd.say(R.raw.com_second); }
        else if (rank == 3) { snd.play(R.raw.coin); snd.say(R.raw.com_third); }
        else { snd.say(R.raw.com_lose); }
        snd.stopCrowd();

        // The result screen replaces the race controls, so the race buttons can no longer call
        // steer or change mode.
        newScreen("نتيجة " + r[0]);
        String res = "خلص السباق! مركزك " + rank + " من 6.";
        if (prize > 0) res += " كسبت " + prize + " جنيه. " + moneyLine();
        else res += " مفيش جايزة المرة دي. لو محتاج فلوس، السباق التدريبي المجاني موجود دايماً. " + moneyLine();
        if (rank == 1 && raceIdx == 5) {
            res += " انت بطل مضمار الأبطال! كسبت البطولة الكبرى!";
        } else if (rank == 1 && raceIdx < 5 && !wasUnlocked && game.cupUnlocked()) {
            res += " كسبت الخمس سباقات! البطولة الكبرى اتفتحت!";
        }
        announce(res);
        box.addView(mkText(res, 20));
        box.addView(mkBtn("السباقات", "races", v -> showRaces()));
        box.addView(mkBtn("الإسطبل", "stable", v -> showStable()));
        box.addView(mkBtn("الرئيسية", "home", v -> showHome()));
        restoreFocus();
    }

    // ============ الإسطبل ============
    void showStable() {
        newScreen("الإسطبل");
        announce("إسطبلك. " + moneyLine());
        snd.startAmbient();
        for (int i = 0; i < game.horses.length(); i++) {
            JSONObject h = game.horse(i);
            String txt = h.optString("name") + ": سرعة "
                    + Game.getI(h, "speed") + "، تحمل " + Game.getI(h, "stamina")
                    + "، طاقة " + Game.getI(h, "energy") + ". كسب "
                    + Game.getI(h, "wins") + " من " + Game.getI(h, "races") + " سباق";
            // Marks the horse at game.activeHorse, which is the one training and the race tick
            // use.
            if (i == game.activeHorse) txt += " (حصانك الحالي)";
            box.addView(mkText(txt, 19));
            final int idx = i;
            box.addView(mkBtn("اختيار " + h.optString("name") + " حصان أساسي",
                    "sel" + i, v -> {
                        game.activeHorse = idx; game.save(this);
                        snd.play(R.raw.whinny2);
                        announce(h.optString("name") + " بقى حصانك الأساسي");
                        // Rebuilds the whole stable so the current-horse marker moves to the new
                        // choice.
                        showStable();
                    }));
            box.addView(mkBtn("اعلف " + h.optString("name") + " (60 جنيه، +40 طاقة)",
                    "feed" + i, v -> {
                        if (game.money < 60) { announce("فلوسك مش كفاية للعلف. " + moneyLine()); restoreFocus(); return; }
                        game.money -= 60;
                        // Feeding adds 40 energy, capped at 100. For example, 75 becomes 100, and
                        // the full 60 is charged either way.
                        try { h.put("energy", Math.min(100, h.optInt("energy", 0) + 40)); } catch (Exception ignore) {}
                        game.save(this);
                        snd.shot(R.raw.eat, 1.0f);
                        announce(h.optString("name") + " بياكل. طاقته بقت " + h.optInt("energy", 0) + ". " + moneyLine());
                        restoreFocus();
                    }));
            box.addView(mkBtn("ريّح " + h.optString("name") + " (مجاني، +25 طاقة)",
                    "rest" + i, v -> {
                        // Resting is free and adds 25 energy, capped at 100, with no limit on how
                        // often it is used.
                        try { h.put("energy", Math.min(100, h.optInt("energy", 0) + 25)); } catch (Exception ignore) {}
                        game.save(this);
                        snd.play(R.raw.snort);
                        announce(h.optString("name") + " ارتاح. طاقته بقت " + h.optInt("energy", 0));
                        restoreFocus();
                    }));
        }
        // Stops the stable ambience that showStable started; it is only stopped from this button.
        box.addView(mkBtn("رجوع للرئيسية", "backhome", v -> { snd.stopAmbient(); showHome(); }));
        restoreFocus();
    }

    // ============ التدريب ============
    void showTrain() {
        newScreen("التدريب");
        // Training always applies to the horse at game.activeHorse.
        JSONObject h = game.horse(game.activeHorse);
        String info = "درب حصانك الحالي " + h.optString("name")
                + ". كل تمرينة بتكلف 150 جنيه و15 طاقة، وبتزود النقطة واحدة. الطاقة الحالية "
                + Game.getI(h, "energy") + ". " + moneyLine();
        announce(info);
        box.addView(mkText(info, 19));
        box.addView(mkBtn("تدريب سرعة (السرعة " + Game.getI(h, "speed") + ")",
                "trspeed", v -> train("speed", h)));
        box.addView(mkBtn("تدريب تحمل (التحمل " + Game.getI(h, "stamina") + ")",
                "trstam", v -> train("stamina", h)));
        box.addView(mkBtn("رجوع للرئيسية", "backhome", v -> showHome()));
        restoreFocus();
    }

    /**
     * Checks are made in this order: money of at least 150, energy of at least 15, and a stat
     * below 99. Each failed check announces the reason and changes nothing. On success the stat
     * rises by 1, energy drops by 15, and showTrain redraws the labels with the new values.
     */
    void train(String attr, JSONObject h) {
        if (game.money < 150) { announce("فلوسك مش كفاية للتدريب. " + moneyLine()); restoreFocus(); return; }
        int energy = Game.getI(h, "energy");
        if (energy < 15) { announce("طاقة حصانك قليلة جداً للتدريب. اعلفه أو ريّحه الأول."); restoreFocus(); return; }
        int cur = Game.getI(h, attr);
        if (cur >= 99) { announce("حصانك وصل أعلى مستوى!"); restoreFocus(); return; }
        game.money -= 150;
        int v = cur + 1;
        try {
            h.put(attr, v);
            h.put("energy", energy - 15);
        } catch (Exception ignore) {}
        game.save(this);
        snd.shot(R.raw.trot, 0.8f);
        announce("تمرينة ناجحة! " + (attr.equals("speed") ? "السرعة" : "التحمل")
                + " بقت " + v + ". طاقة الحصان " + (energy - 15) + ". " + moneyLine());
        showTrain();
    }

    // ============ المتجر ============
    void showShop() {
        newScreen("متجر الخيول");
        announce("اشتري خيول أقوى. " + moneyLine());
        for (int i = 0; i < Game.MARKET.length; i++) {
            String[] m = Game.MARKET[i];
            String txt = m[0] + ": سرعة " + m[1] + "، تحمل " + m[2] + ". السعر " + m[3] + " جنيه";
            box.addView(mkBtn(txt, "buy" + i, v -> {
                int price = Integer.parseInt(m[3]);
                if (game.money < price) { announce("فلوسك مش كفاية. " + moneyLine()); restoreFocus(); return; }
                game.money -= price;
                // Appends a new horse to the stable. The current horse selection is not changed.
                game.horses.put(Game.newHorse(m[0], Integer.parseInt(m[1]), Integer.parseInt(m[2])));
                game.save(this);
                snd.play(R.raw.coin);
                snd.play(R.raw.whinny);
                announce("مبروك! اشتريت " + m[0] + ". " + moneyLine());
                restoreFocus();
            }));
        }
        box.addView(mkBtn("رجوع للرئيسية", "backhome", v -> showHome()));
        restoreFocus();
    }

    // ============ سجل الإنجازات ============
    void showRecords() {
        newScreen("سجل الإنجازات");
        StringBuilder sb = new StringBuilder();
        sb.append("لعبت ").append(game.totalRaces).append(" سباق، كسبت ")
          .append(game.totalWins).append(". مجموع مكاسبك ")
          .append(game.totalEarnings).append(" جنيه.\n");
        for (int i = 0; i < Game.RACES.length; i++) {
            // Lists every entry in the race table, including practice race 6.
            sb.append(Game.RACES[i][0]).append(game.racesWon[i] ? ": كسبته\n" : ": لسه\n");
        }
        if (game.cupUnlocked()) sb.append("البطولة الكبرى متاحة!");
        announce(sb.toString());
        box.addView(mkText(sb.toString(), 19));
        box.addView(mkBtn("رجوع للرئيسية", "backhome", v -> showHome()));
        restoreFocus();
    }

    // ============ حول اللعبة ============
    void showAbout() {
        newScreen("حول اللعبة");
        String about = "مضمار الأبطال: لعبة سباق خيول كاملة بمؤثرات صوتية حقيقية ومعلق صوتي.\n\n"
                + "اللعبة: عندك إسطبل خيول، كل حصان ليه سرعة وتحمل وطاقة. ادخل سباقات برسوم دخول واكسب جوايز. في السباق، تحكم في حصانك بنفسك: زرار ازنق الحصان يخليه يجري أسرع لكن بيستهلك تحمل، وزرار ريّح الحصان بيسترجع التحمل. وفي عقبات على المسار: المعلق بينبهك بمكان العقبة قبل ما توصلها بوقت كافي، فاسحب حصانك شمال أو يمين بأزرار السحب عشان تتجنبها. زرار حالة السباق يقولك مركزك ومسارك في أي لحظة. مدة السباق على قد مسافته: كل ما السباق يطول، اللعب يطول. درب حصانك عشان تزود سرعته وتحمله، واعلفه وريّحه عشان يحافظ على طاقته، واشتري خيول أقوى من المتجر. اكسب الخمس سباقات عشان تفتح بطولة مضمار الأبطال الكبرى. ولو فلوسك خلصت، في سباق تدريبي مجاني بدون رسوم تكسب منه وترجع تلعب.\n\n"
                + "كل المؤثرات الصوتية تسجيلات حقيقية بترخيص مجاني (CC0)، منها أصوات ركوب الحصان وسحب اللجام والالتفاف والخبطات، والمعلق صوت مولّد خصيصاً للعبة.\n\n"
                + "تطوير كريم عادل";
        announce(about);
        box.addView(mkText(about, 19));
        box.addView(mkBtn("رجوع للرئيسية", "backhome", v -> showHome()));
        restoreFocus();
    }

    // ============ دورة حياة التطبيق ============
    @Override protected void onPause() {
        super.onPause();
        // Only a running race needs to be frozen. Clearing the handler stops the tick, the pending
        // start sequence and any delayed sounds, and persistRace saves the state for a later
        // onResume or relaunch.
        if (racing) {
            // نجمّد السباق: نوقف المؤقتات ونحفظ الحالة عشان تكمل بعد عودة الموبايل
            handler.removeCallbacksAndMessages(null);
            persistRace();
        }
        snd.pauseAll();
    }
    @Override protected void onResume() {
        super.onResume();
        snd.resumeAll();
        if (racing) {
            // If the bell has rung, the saved tick loop resumes after one full interval. Otherwise
            // the whole 11-second opening wait starts again.
            if (raceStarted && tick != null) handler.postDelayed(tick, 2200);
            else if (!raceStarted) beginRaceSequence(); // كنا لسه في الكومنتري الابتدائي
        }
    }
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        snd.release();
        super.onDestroy();
    }

    /**
     * Any value other than 0 or 2 is read as the middle lane.
     */
    static String laneText(int l) {
        if (l == 0) return "المسار الشمال";
        if (l == 2) return "المسار اليمين";
        return "المسار النص";
    }
}
