/*
 * Rewinds a finished MediaPlayer to the start so the beep can play again.
 */
package com.mj.compareprice.zxing;

import android.media.MediaPlayer;

final class RewindOnCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.seekTo(0);
    }
}
