/*
 * Checks the Snd sound layer through Robolectric's MediaPlayer and SoundPool shadows. Every
 * MediaPlayer created is recorded, and last() finds the newest one for a raw resource so its
 * state, looping flag and left volume can be checked. One test drives a real race through
 * MainActivity. The other two build Snd directly and move the looper clock forward so clips can
 * end.
 */
package com.tellabex.abtal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tellabex.abtal.MainActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Sound: pooled clips, one-shots, looping beds, and the commentary queue that ducks the beds. */
@RunWith(RobolectricTestRunner.class)
public class SndTest {
    /**
     * The create listener fills this list in creation order, and last() and created() read from
     * it.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void registerMedia() {
        // The host's part: under Robolectric a clip plays only when media info is registered. Its
        // player spins on a looping clip that reaches its end, so the looping beds last an hour.
        List<DataSource> beds = new ArrayList<>();
        for (int id : new int[] {R.raw.gallop, R.raw.crowd, R.raw.horses_amb}) beds.add(DataSource.toDataSource("android.resource://com.tellabex.abtal/" + id));
        // Every clip that is not a bed lasts half a second, so a 1 s or 5 s idle lets each
        // commentary line or one-shot run to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(beds.contains(ds) ? 3_600_000 : 500, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    MediaPlayer last(int resId) {
        // Searches from the newest player, so a resource played more than once gives its latest
        // player.
        for (int i = players.size() - 1; i >= 0; i--) if (shadowOf(players.get(i)).getSourceResId() == resId) return players.get(i);
        throw new AssertionError("never created: " + resId);
    }

    List<Integer> created() {
        List<Integer> ids = new ArrayList<>();
        for (MediaPlayer mp : players) ids.add(shadowOf(mp).getSourceResId());
        return ids;
    }

    @Test
    public void aRaceIsHeardFromStartToPause() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        // Snd keeps its SoundPool in the field "sp", which is read by reflection so pooled plays
        // can be checked.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(a.snd, "sp"));
        // The clicks run without idling, so the checks below see the sound state right at the
        // start of the race.
        for (String t : new String[] {"races", "race6", "pick0", "startrace"}) a.box.findViewWithTag(t).performClick();
        assertEquals(STARTED, shadowOf(last(R.raw.mount)).getState());
        assertEquals(STARTED, shadowOf(last(R.raw.com_welcome)).getState());
        assertTrue(last(R.raw.crowd).isLooping());
        // The crowd bed starts at the ducked volume of 0.09 because the welcome line is playing.
        assertEquals(0.09f, shadowOf(last(R.raw.crowd)).getLeftVolume(), 0);
        // After 11 s the countdown is over: the bell has played from the pool and the gallop bed
        // is looping.
        idle(11_000);
        assertTrue(pool.wasResourcePlayed(R.raw.bell));
        assertTrue(last(R.raw.gallop).isLooping() && last(R.raw.gallop).isPlaying());
        a.box.findViewWithTag("left").performClick();
        assertTrue(pool.wasResourcePlayed(R.raw.rein));
        ctl.pause();
        // Pausing the activity pauses the gallop bed, and resuming starts it again.
        assertEquals(PAUSED, shadowOf(last(R.raw.gallop)).getState());
        ctl.resume();
        assertEquals(STARTED, shadowOf(last(R.raw.gallop)).getState());
    }

    @Test
    public void commentaryQueuesKeepsOnePositionLineAndLetsUrgentCutIn() {
        Snd s = new Snd(RuntimeEnvironment.getApplication());
        s.say(R.raw.com_welcome);
        s.say(R.raw.com_ready);
        s.sayPos(R.raw.com_lead_early);
        // The urgent line ends the welcome line at once instead of waiting in the queue.
        s.sayUrgent(R.raw.com_hit);
        assertEquals(END, shadowOf(last(R.raw.com_welcome)).getState());
        idle(5000);
        s.say(R.raw.com_start);
        s.sayPos(R.raw.com_lead_mid);
        s.sayPos(R.raw.com_final);
        idle(5000);
        // The urgent line plays next, and ordinary lines follow in the order queued. The early
        // position line never plays, and the mid-race one is displaced by the final one, so at
        // most one position line is ever heard.
        assertEquals(Arrays.asList(R.raw.com_welcome, R.raw.com_hit, R.raw.com_ready, R.raw.com_start, R.raw.com_final), created());
    }

    @Test
    public void bedsDuckWhileALinePlaysAndOneShotsDoNotOverlap() {
        Snd s = new Snd(RuntimeEnvironment.getApplication());
        s.startGallop();
        s.startCrowd();
        s.say(R.raw.com_start);
        // While a line plays, the gallop bed is ducked to 0.22 and the crowd bed to 0.09.
        assertEquals(0.22f, shadowOf(last(R.raw.gallop)).getLeftVolume(), 0);
        assertEquals(0.09f, shadowOf(last(R.raw.crowd)).getLeftVolume(), 0);
        idle(1000);
        // A second later the half-second line has ended, and the beds are back at 0.9 and 0.35.
        assertEquals(0.9f, shadowOf(last(R.raw.gallop)).getLeftVolume(), 0);
        assertEquals(0.35f, shadowOf(last(R.raw.crowd)).getLeftVolume(), 0);
        s.shot(R.raw.mount, 1f);
        s.shot(R.raw.eat, 1f);
        // Starting a one-shot ends the one already playing, so one-shots never overlap.
        assertEquals(END, shadowOf(last(R.raw.mount)).getState());
        assertEquals(STARTED, shadowOf(last(R.raw.eat)).getState());
    }
}
