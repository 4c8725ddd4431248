package org.cocos2dx.stubs;

import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media decoder: Robolectric's media player learns the real length of a
 * WAV, AIFF or AU sound from its bytes (javax.sound.sampled); any other file fails as on a device.
 */
@Implements(MediaPlayer.class)
public class ShadowDecodingMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // The stream is not closed: that would close the caller's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(length, channel.size() - offset));
        channel.read(bytes, offset);
        try (AudioInputStream sound = AudioSystem.getAudioInputStream(
                new ByteArrayInputStream(bytes.array(), 0, bytes.position()))) {
            int duration = (int) (1000 * sound.getFrameLength() / sound.getFormat().getFrameRate());
            addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo(duration, 0));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
        super.setDataSource(fd, offset, length);
    }
}
