/*
 * Wraps one tone-format Nokia Sound read from a stream as an int length followed by that many
 * bytes. A static field tracks the sound last reported as playing through the listener. play stops
 * that sound first, then plays this one at the shared volume.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundEffect implements SoundListener
{
	private static Sound mPlayingSound = null;
	private Sound mSound;
	public static int volume = 255;
	
	public SoundEffect(DataInputStream data)
	{
		try
		{
			byte[] buffer = new byte[data.readInt()];
			data.readFully(buffer);
			mSound = new Sound(buffer, Sound.FORMAT_TONE);
			mSound.setSoundListener(this);
		}
		catch(Exception e)
		{
			// A read or format failure leaves mSound null, so play does nothing.
			mSound = null;
		}
	}

	public static void stopPlaying()
	{
		if (mPlayingSound == null) return;
		if(mPlayingSound.getState() == Sound.SOUND_PLAYING)
		{
			try
			{
				mPlayingSound.stop();
				
			}
			catch (Exception e)
			{
				mPlayingSound = null;
			}
		}
	}
	
	private boolean prepare()
	{
		if (mSound == null) return false;
		// The gain is capped at 255; zero or negative volume skips playback.
		if (volume > 255) { volume = 255; }
		if (volume <= 0) return false;
		stopPlaying();
		mSound.setGain(volume);
		return true;
	}
	
	public void play()
	{
		if(prepare() == false) return;
		try
		{
			mSound.play(0);
		}
		catch(Exception e){}
	}
	
	/**
	 * Called by the platform; PLAYING and STOPPED events keep mPlayingSound current for
	 * stopPlaying.
	 */
	public void soundStateChanged(Sound sound, int event)
	{
		switch(event) {
		case Sound.SOUND_PLAYING:
			mPlayingSound = sound;
			break;
	
		case Sound.SOUND_STOPPED:
			mPlayingSound = null;
			break;
		}
	}
}
