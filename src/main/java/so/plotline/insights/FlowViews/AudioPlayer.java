/*
 * Plays a flow step's audio through MediaPlayer, unless the step has no audio url, is
 * defaultVisible, or has a VIDEO node in its layout tree. In those cases audioUrl and player stay
 * null and play does nothing. Repeating audio loops; otherwise completion calls stop, which resets
 * the player so a later play can set the data source again.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;

public class AudioPlayer {
    public String audioUrl;
    public MediaPlayer player;
    public boolean isPlaying = false;

    public AudioPlayer(Context context, FlowStep step) {
        // Returning early leaves player null, so play's audioUrl check is what keeps it from being
        // touched.
        if (step.audioUrl.isEmpty() || step.defaultVisible || containsVideo(step.layout))
            return;

        audioUrl = DimensionUtils.getMediaPath(context, step.audioUrl);
        player = new MediaPlayer();
        if (step.audioRepeat) {
            player.setLooping(true);
        }

        // A looping player never completes, so this listener only fires for audio that does not
        // repeat.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
    }

    /**
     * isPlaying blocks a second start while audio runs. prepare is synchronous, so the caller
     * waits until the source is ready. Only IOException is caught.
     */
    public void play() {
        if (audioUrl == null || audioUrl.isEmpty()) return;
        if (isPlaying) return;

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(audioUrl);
            player.prepare();
            player.start();
            isPlaying = true;
        } catch (IOException ex) {
            DebugHelper.logException(ex);
        }
    }

    public void stop() {
        if (isPlaying) {
            player.stop();
            // reset returns the player to its idle state, which setDataSource requires before the
            // next play.
            player.reset();
            isPlaying = false;
        }
    }

    /**
     * Depth-first search over the nested layouts, stopping at the first VIDEO node. Each node's
     * layouts list is iterated directly, so it must be non-null.
     */
    public final boolean containsVideo(Layout layout) {
        if (layout == null) return false;
        if (layout.layoutType.equals("VIDEO")) return true;

        for (Layout l : layout.layouts) {
            if (containsVideo(l)) return true;
        }

        return false;
    }
}
