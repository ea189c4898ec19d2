/*
 * Plays the game's audio in three ways: short effects preloaded into a SoundPool, separate
 * MediaPlayers for one-shots and looping beds (gallop, crowd, ambient), and a queue that plays
 * spoken commentary clips one at a time. While a commentary clip is playing, duck is true and
 * applyDuck turns the gallop and crowd beds down; when the queue empties they go back to their
 * normal levels. Each stop method releases and nulls its player, and each start method calls it
 * before making a replacement, so every field holds at most one live player. release tears down
 * all of them, including the pool.
 */
package com.tellabex.abtal;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;

/** Sound engine: SFX pool + one-shot shots + looping beds + gated commentary. */
public class Snd {
    private final Context ctx;
    private SoundPool sp;
    private final HashMap<Integer,Integer> poolIds = new HashMap<>();
    /**
     * The type in each entry is one of PRI_COM, PRI_POS or PRI_URG.
     */
    private final ArrayDeque<int[]> comQueue = new ArrayDeque<>(); // {resId, type}
    private MediaPlayer commentary, gallop, crowd, ambient, oneShot;
    private boolean duck = false; private int curType = -1;

    public Snd(Context c){
        ctx=c.getApplicationContext();
        SoundPool.Builder b=new SoundPool.Builder().setMaxStreams(8);
        b.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        sp=b.build();
        int[] ids={R.raw.whip,R.raw.snort,R.raw.coin,R.raw.bell,R.raw.whinny,R.raw.whinny2,R.raw.cash,R.raw.rein,R.raw.turn,R.raw.hit};
        // Maps each raw resource id to its SoundPool sample id; play ignores any id that is not in
        // this list.
        for(int id:ids) poolIds.put(id, sp.load(ctx,id,1));
    }

    public void play(int resId){ Integer pid=poolIds.get(resId); if(pid!=null) sp.play(pid,1f,1f,1,0,1f); }

    /** One-shot, fire-and-forget, at a given volume. */
    public void shot(int resId, float vol){
        // Only one one-shot can exist at a time, so starting another cuts off the previous one.
        stopOneShot();
        oneShot=MediaPlayer.create(ctx,resId); if(oneShot==null) return;
        oneShot.setVolume(vol,vol);
        // The identity check stops a player that has already finished from clearing the field
        // after a newer one-shot has taken its place.
        oneShot.setOnCompletionListener(mp->{ mp.release(); if(oneShot==mp) oneShot=null; });
        oneShot.start();
    }
    public void stopOneShot(){ if(oneShot!=null){ try{oneShot.stop();}catch(Exception ignored){} oneShot.release(); oneShot=null; } }

    /**
     * applyDuck runs after start so that a bed started during commentary comes in at the lowered
     * 0.22 volume.
     */
    public void startGallop(){ stopGallop(); gallop=MediaPlayer.create(ctx,R.raw.gallop); if(gallop==null) return; gallop.setLooping(true); gallop.setVolume(0.9f,0.9f); gallop.start(); applyDuck(); }
    /**
     * setPlaybackParams needs API 23; on older devices, or if it fails, the playback speed stays
     * as it is.
     */
    public void setGallopSpeed(float speed){ if(gallop==null) return; if(Build.VERSION.SDK_INT>=23){ try{ gallop.setPlaybackParams(gallop.getPlaybackParams().setSpeed(speed)); }catch(Exception ignored){} } }
    public void stopGallop(){ if(gallop!=null){ try{gallop.stop();}catch(Exception ignored){} gallop.release(); gallop=null; } }

    public void startCrowd(){ stopCrowd(); crowd=MediaPlayer.create(ctx,R.raw.crowd); if(crowd==null) return; crowd.setLooping(true); crowd.setVolume(0.35f,0.35f); crowd.start(); applyDuck(); }
    /**
     * While ducked, the requested volume is scaled by 0.25 (0.8 becomes 0.2); the next duck change
     * overwrites it with applyDuck's fixed levels.
     */
    public void setCrowdVolume(float v){ if(crowd!=null){ try{ float vol=duck?v*0.25f:v; crowd.setVolume(vol,vol); }catch(Exception ignored){} } }
    public void stopCrowd(){ if(crowd!=null){ try{crowd.stop();}catch(Exception ignored){} crowd.release(); crowd=null; } }

    public void startAmbient(){ stopAmbient(); ambient=MediaPlayer.create(ctx,R.raw.horses_amb); if(ambient==null) return; ambient.setLooping(true); ambient.setVolume(0.4f,0.4f); ambient.start(); }
    public void stopAmbient(){ if(ambient!=null){ try{ambient.stop();}catch(Exception ignored){} ambient.release(); ambient=null; } }

    /** Clip types. */
    private static final int PRI_COM = 0;  // queued line
    private static final int PRI_POS = 1;  // position line, replaced by newer ones
    private static final int PRI_URG = 2;  // urgent line, cuts in

    /** Queue a general spoken line (never interrupted by position reports). */
    public void say(int resId){ comQueue.add(new int[]{resId,PRI_COM}); if(commentary==null) nextCommentary(); }

    /** Queues a position line, replacing any still-waiting one. */
    public void sayPos(int resId){
        // Keeps at most one position line waiting; for example, [COM a, POS b] plus sayPos(c)
        // becomes [COM a, POS c]. Playback starts here only if nothing is speaking.
        dropQueuedPositional();
        comQueue.add(new int[]{resId,PRI_POS});
        if(commentary==null) nextCommentary();
    }
    /** Time-critical line: cuts the current voice, jumps the queue,
        and retracts queued positional lines. */
    public void sayUrgent(int resId){
        dropQueuedPositional();
        // Cuts the current clip whatever its type, including an earlier urgent line.
        if(commentary!=null){
            try{ commentary.stop(); }catch(Exception ignored){}
            commentary.release(); commentary=null; curType=-1;
        }
        // addFirst puts the line ahead of queued general lines, and nextCommentary plays it at
        // once because commentary was just cleared.
        comQueue.addFirst(new int[]{resId,PRI_URG});
        nextCommentary();
    }
    private void dropQueuedPositional(){
        Iterator<int[]> it=comQueue.iterator();
        while(it.hasNext()) if(it.next()[1]==PRI_POS) it.remove();
    }

    /** Drops queued lines; the current one keeps playing. */
    public void clearCommentary(){ comQueue.clear(); }

    private void nextCommentary(){
        int[] clip=comQueue.poll();
        // An empty queue ends ducking, so the beds return to full volume only after the last clip.
        if(clip==null){ curType=-1; setDuck(false); return; }
        setDuck(true); curType=clip[1];
        commentary=MediaPlayer.create(ctx,clip[0]);
        // If a clip can't be created, it is skipped and the next one is tried; the recursion stops
        // once the queue is empty.
        if(commentary==null){ nextCommentary(); return; }
        commentary.setVolume(1f,1f);
        // The completion handler releases the finished player, then starts the next clip, so the
        // queue plays one clip after another.
        commentary.setOnCompletionListener(mp->{ mp.release(); if(commentary==mp){ commentary=null; curType=-1; } nextCommentary(); });
        // A corrupt/unsupported clip must not wedge the chain at duck=true.
        commentary.setOnErrorListener((mp,what,extra)->{ mp.release(); if(commentary==mp){ commentary=null; curType=-1; } nextCommentary(); return true; });
        commentary.start();
    }
    /**
     * Unlike clearCommentary, this also stops the clip that is playing and lifts ducking at once.
     */
    public void stopCommentary(){ comQueue.clear(); if(commentary!=null){ try{commentary.stop();}catch(Exception ignored){} commentary.release(); commentary=null; } curType=-1; setDuck(false); }

    private void setDuck(boolean d){ duck=d; applyDuck(); }
    private void applyDuck(){
        // Ducked levels are 0.22 for gallop and 0.09 for crowd, against 0.9 and 0.35 normally;
        // these replace any value set by setCrowdVolume.
        if(gallop!=null){ try{ float v=duck?0.22f:0.9f; gallop.setVolume(v,v); }catch(Exception ignored){} }
        if(crowd!=null){ try{ float v=duck?0.09f:0.35f; crowd.setVolume(v,v); }catch(Exception ignored){} }
    }

    public void pauseAll(){
        // Only players that are playing are paused; resumeAll later starts every non-null player.
        if(gallop!=null&&gallop.isPlaying()) gallop.pause();
        if(crowd!=null&&crowd.isPlaying()) crowd.pause();
        if(ambient!=null&&ambient.isPlaying()) ambient.pause();
        if(commentary!=null&&commentary.isPlaying()) commentary.pause();
        if(oneShot!=null&&oneShot.isPlaying()) oneShot.pause();
    }
    public void resumeAll(){
        try{
            if(gallop!=null) gallop.start();
            if(crowd!=null) crowd.start();
            if(ambient!=null) ambient.start();
            if(commentary!=null) commentary.start();
            if(oneShot!=null) oneShot.start();
        }catch(Exception ignored){}
    }
    public void release(){
        // The commentary stop is what resets ducking; the pool is nulled after release so a second
        // release call skips it.
        stopGallop(); stopCrowd(); stopAmbient(); stopOneShot(); stopCommentary();
        if(sp!=null){ sp.release(); sp=null; }
    }
}
