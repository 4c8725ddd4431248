/*
 * Checks, under Robolectric, the static LLAudio calls that the native side makes with the
 * activity: music and effects, stopping them, named pool sounds, microphone checks, recording and
 * file durations. A create listener keeps every MediaPlayer in creation order, and state(i) reads
 * the i-th one's shadow state. Preparing and completing happen on the main looper, so tests idle
 * it, or advance it by a set time, before asserting. Calls sent to the native side are read from
 * NativeSide.RECEIVED.
 */
package org.cocos2dx.tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.LLAppActivity;
import org.cocos2dx.stubs.NativeSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class LLAudioTest {

    /**
     * The 250 ms length sets the waits below: 300 ms passes one playthrough, and 300 + 250 ms
     * passes a sound played twice.
     */
    private static final String SOUND = "sounds/tone.wav"; // 250 ms
    private LLAppActivity activity;
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LLAppActivity.class).setup().get();
        // Index i in state(i) is the i-th sound asked for in the test, counting one whose asset
        // fails to open.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // RECEIVED is static and outlives each test, so it is emptied here to hold only this
        // test's native calls.
        NativeSide.RECEIVED.clear();
    }

    private State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void playSoundLoopsTheMusicAndReleasesAnEffectWhenDone() {
        assertTrue(LLAudio.playSound(activity, SOUND, 0.8f, true));
        assertTrue(LLAudio.playSound(activity, SOUND, 0.5f, false));
        // A missing asset still gives true; its player is released at once, which state(2) shows
        // as END.
        assertTrue(LLAudio.playSound(activity, "sounds/missing.wav", 1f, false));
        // Preparing is asynchronous, and only running the looper delivers onPrepared, which starts
        // each player.
        shadowOf(getMainLooper()).idle();
        assertEquals(State.STARTED, state(0));
        assertTrue(players.get(0).isLooping());
        assertEquals(0.8f, shadowOf(players.get(0)).getLeftVolume(), 0);
        assertEquals(State.STARTED, state(1));
        assertEquals(State.END, state(2));
        // After 300 ms the 250 ms effect has completed, and with no repeats left its completion
        // listener removes and releases it; the looping music never completes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(State.STARTED, state(0));
        assertEquals(State.END, state(1));
        // a new music replaces the last
        LLAudio.playSound(activity, SOUND, 1f, true);
        // No idle is needed: a looping sound calls stopMusic before preparing, so the old music is
        // released synchronously.
        assertEquals(State.END, state(0));
    }

    @Test
    public void musicPausesResumesAndStops() {
        LLAudio.playSound(activity, SOUND, 1f, true);
        shadowOf(getMainLooper()).idle();
        assertTrue(LLAudio.pauseMusic(activity));
        assertEquals(State.PAUSED, state(0));
        assertTrue(LLAudio.resumeMusic(activity));
        assertEquals(State.STARTED, state(0));
        assertTrue(LLAudio.stopMusic(activity));
        assertEquals(State.END, state(0));
        assertTrue(LLAudio.pauseMusic(activity));
    }

    @Test
    public void stopPlayerStopsTheEffectsAndStopAllSoundsTheMusicToo() {
        LLAudio.playSound(activity, SOUND, 1f, true);
        LLAudio.playSound(activity, SOUND, 1f, false);
        shadowOf(getMainLooper()).idle();
        // stopPlayer releases only the effects list; the music is held apart in m_music and keeps
        // playing.
        assertTrue(LLAudio.stopPlayer(activity));
        assertEquals(State.STARTED, state(0));
        assertEquals(State.END, state(1));
        LLAudio.playSound(activity, SOUND, 1f, false);
        assertTrue(LLAudio.stopAllSounds(activity));
        // Player 2 joined the effects list before it was prepared, so it is released even without
        // an idle.
        assertEquals(Arrays.asList(State.END, State.END), Arrays.asList(state(0), state(2)));
        // without music, the effects still stop
        LLAudio.playSound(activity, SOUND, 1f, false);
        assertTrue(LLAudio.stopAllSounds(activity));
        assertEquals(State.END, state(3));
    }

    @Test
    public void aPoolSoundPlaysByItsName() {
        // loadSound opens the asset only to check it; a missing one is logged and nothing is kept
        // under the name.
        assertFalse(LLAudio.loadPoolSound(activity, "sounds/missing.wav", "ding"));
        assertTrue(LLAudio.loadPoolSound(activity, SOUND, "ding"));
        // Since ding is loaded, the name wins over the missing path and player 0 plays the tone.
        assertFalse(LLAudio.playPool(activity, "ding", "sounds/missing.wav", 0f, 0f));
        // a name not loaded plays the path, panned, and repeats
        assertFalse(LLAudio.playPool(activity, "other", SOUND, 1f, -0.5f));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(State.STARTED, State.STARTED), Arrays.asList(state(0), state(1)));
        // A pan of -0.5 gives left min(1, 1.5) = 1 and right min(1, 0.5) = 0.5.
        assertEquals(0.5f, shadowOf(players.get(1)).getRightVolume(), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // Player 0 had no repeats and is released; player 1's completion listener counts its one
        // repeat down from 1 to 0 and restarts it.
        assertEquals(Arrays.asList(State.END, State.STARTED), Arrays.asList(state(0), state(1)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        // After 550 ms in all the second playthrough has completed, no repeats are left and player
        // 1 is released.
        assertEquals(State.END, state(1));
    }

    @Test
    public void takesAreKeptInTheCache() {
        assertEquals(activity.getCacheDir().getAbsolutePath(), LLAudio.tmpSoundPath(activity));
    }

    @Test
    public void hasMicrophoneNeedsThePermissionAndTheFeature() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The feature alone is not enough: RECORD_AUDIO must be granted too, and removing the
        // feature afterwards turns the answer false again.
        assertFalse(LLAudio.hasMicrophone(activity));
        grant();
        assertTrue(LLAudio.hasMicrophone(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        assertFalse(LLAudio.hasMicrophone(activity));
    }

    @Test
    public void recordTogglesATakeAndStopRecordTellsTheNativeSide() {
        // Without the permission neither a take nor a stop happens, and false comes back.
        assertFalse(LLAudio.record(activity));
        assertFalse(LLAudio.stopRecord(activity));
        grant();
        assertTrue(LLAudio.record(activity));
        ShadowMediaRecorder recorder = shadowOf(activity.getAudioHelper().getRecorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The take goes to tmpSound.3gp in the cache directory, the one tmpSoundPath gives, and is
        // cut off at 30000 ms.
        assertEquals(new File(activity.getCacheDir(), "tmpSound.3gp").getPath(), recorder.getOutputPath());
        assertEquals(30000, recorder.getMaxDuration());
        assertFalse(LLAudio.record(activity));
        // A second record while recording ends the take and gives false; the shadow read earlier
        // still points at that recorder, now released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(LLAudio.record(activity));
        assertTrue(LLAudio.stopRecord(activity));
        assertFalse(activity.getAudioHelper().getIsRecording());
        // stopRecord clears the recording flag and sends exactly one cppDidStopRecord to the
        // native side.
        assertEquals(Arrays.asList("cppDidStopRecord"), NativeSide.RECEIVED);
    }

    @Test
    public void durationForFileGivesMillisecondsOrZero() {
        // With false the path names an asset, with true a file from the working directory; a
        // missing asset or a file that is not audio, such as pom.xml, gives 0.
        assertEquals(250, LLAudio.durationForFile(activity, SOUND, false));
        assertEquals(250, LLAudio.durationForFile(activity, "src/test/assets/" + SOUND, true));
        assertEquals(0, LLAudio.durationForFile(activity, "sounds/missing.wav", false));
        assertEquals(0, LLAudio.durationForFile(activity, "pom.xml", true));
    }
}
