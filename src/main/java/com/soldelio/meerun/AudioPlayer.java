/*
 * Plays a queue of MediaPlayers back to back. append prepares a player from an assets:, file: or
 * other URI and links it to the previous last player with setNextMediaPlayer. play optionally
 * requests transient audio focus, optionally sets the music stream volume from a custom fraction,
 * and starts the head of the queue. When a player completes, the listener releases the queue up to
 * that player; once the queue is empty, it abandons focus and restores the stored volume.
 * setCustomVolume must be called before play for the volume to apply.
 */
package com.soldelio.meerun;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class AudioPlayer {

	private final Activity m_activity;

	private final AudioManager m_audioManager;

	private final AudioPlayerListener m_listener;

	private LinkedList<MediaPlayer> m_mediaPlayers = null;

	/**
	 * Fraction of the music stream's maximum applied by play(); a negative value leaves the volume
	 * alone.
	 */
	private float m_customVolume = -1.0f;

	/**
	 * Music stream level captured by the last play() that set a custom volume, restored when the
	 * queue empties; -1 means nothing to restore.
	 */
	private int m_storedStreamVolume = -1;

	/**
	 * Modes for play(): 0 asks for transient focus that lets others duck, 2 asks for plain
	 * transient focus, and any other value, 1 and 3 included, requests no focus.
	 */
	private final int AUDIOPLAYER_ATTENUATE_MEDIA_PLAYER = 0;

	private final int AUDIOPLAYER_MUTE_MEDIA_PLAYER = 1;

	private final int AUDIOPLAYER_PAUSE_MEDIA_PLAYER = 2;

	private final int AUDIOPLAYER_DO_NOT_CHANGE_MEDIA_PLAYER = 3;

	public AudioPlayer( final Activity activity )
	{
		m_activity = activity;

		m_audioManager = ( AudioManager )m_activity.getSystemService( Context.AUDIO_SERVICE );

		m_listener = new AudioPlayerListener();

		m_mediaPlayers = new LinkedList<MediaPlayer>();

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		m_activity.setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}

	/**
	 * Releases every queued player without touching audio focus or the stream volume.
	 */
	public void clear()
	{
		for ( MediaPlayer mediaPlayer : m_mediaPlayers )
		{
			mediaPlayer.release();
		}

		m_mediaPlayers.clear();
	}

	/**
	 * Prepares one player synchronously and appends it to the queue, so playback runs on into it
	 * from the current last player. Each exception caught below is logged and leaves the queue
	 * unchanged.
	 */
	public void append( String fileName )
	{
		MediaPlayer mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener( m_listener );

		AssetFileDescriptor afd = null;
		FileInputStream fis = null;

		try
		{
			Uri uri = Uri.parse( fileName );

			// A string with no scheme makes getScheme() return null; the NullPointerException that
			// follows is caught below.
			boolean isAsset = ( uri.getScheme().compareTo( "assets" ) == 0 );

			if ( isAsset == true )
			{
				String assetFileName = uri.getPath().substring( 1 );

				AssetManager afm = m_activity.getAssets();

				afd = afm.openFd( assetFileName );

				long fileOffset = afd.getStartOffset();
				long fileLength = afd.getLength();
				FileDescriptor fd = afd.getFileDescriptor();

				mediaPlayer.setDataSource( fd, fileOffset, fileLength );
			}
			else
			{
				boolean isFile = ( uri.getScheme().compareTo( "file" ) == 0 );

				if ( isFile == true )
				{
					fis = new FileInputStream(uri.getPath());

					FileDescriptor fd = fis.getFD();

					mediaPlayer.setDataSource( fd );
				}
				else
				{
					// Any other scheme is left to MediaPlayer's context-and-URI resolution.
					mediaPlayer.setDataSource( m_activity, uri );
				}
			}

			MediaPlayer previousMediaPlayer = null;

			if ( m_mediaPlayers.isEmpty() == false )
			{
				// Read before prepare(), so the link below goes from whatever was last before this
				// call.
				previousMediaPlayer = m_mediaPlayers.getLast();
			}

			mediaPlayer.prepare();

			m_mediaPlayers.add( mediaPlayer );

			// chain the new player after the previous one
			if ( previousMediaPlayer != null )
			{
				previousMediaPlayer.setNextMediaPlayer( mediaPlayer );
			}
		}
		catch( IOException exception )
		{
			System.out.println( "BWA - IOException: " + exception.getMessage() );
		}
		catch( IllegalArgumentException exception )
		{
			System.out.println( "BWA - IllegalArgumentException: " + exception.getMessage() );
		}
		catch( SecurityException exception )
		{
			System.out.println( "BWA - SecurityException: " + exception.getMessage() );
		}
		catch( IllegalStateException exception )
		{
			System.out.println( "BWA - IllegalStateException: " + exception.getMessage() );
		}
		catch( NullPointerException exception )
		{
			System.out.println( "BWA - NullPointerException: " + exception.getMessage() );
		}
		finally
		{
			try
			{
				// Closed on success and failure alike, since MediaPlayer needs the descriptors
				// only during setDataSource. A player that an exception kept out of the queue is
				// released.
				if ( m_mediaPlayers.peekLast() != mediaPlayer )
				{
					mediaPlayer.release();
				}

				if ( afd != null )
				{
					afd.close();
				}

				if ( fis != null )
				{
					fis.close();
				}
			}
			catch ( final IOException e )
			{
			}
		}
	}

	/**
	 * Starts only the head player; later players follow through the setNextMediaPlayer links. With
	 * a custom volume of 0.5 and a stream maximum of 15, the stream is set to (int)7.5 = 7, after
	 * the current level is stored for onCompletion. Each play() overwrites the stored level.
	 */
	public void play( final int mode )
	{
		if ( m_mediaPlayers.isEmpty() == false )
		{
			int result = 0;

			int interruptMode;

			if ( mode == AUDIOPLAYER_PAUSE_MEDIA_PLAYER )
			{
				interruptMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
			}
			else if ( mode == AUDIOPLAYER_ATTENUATE_MEDIA_PLAYER )
			{
				interruptMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
			}
			else
			{
				// marker value: no audio focus is requested
				interruptMode = -1664;
			}

			// The marker value skips both the focus request and the focus log below.
			if ( interruptMode != -1664 )
			{
				result =
					m_audioManager.requestAudioFocus(
														m_listener, // AudioManager.OnAudioFocusChangeListener
														AudioManager.STREAM_MUSIC,
														interruptMode );
			}

			// apply the custom volume to the music stream
			if ( m_customVolume >= 0.0f )
			{
				// store the original stream volume for this stream type
				m_storedStreamVolume = m_audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );

				// get the max stream volume for this stream type
				int maxStreamVolume = m_audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );

				// scale it by the custom volume
				int streamVolume = ( int )( maxStreamVolume * m_customVolume );

				// change its value
				m_audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, streamVolume, 0 );
			}
			else
			{
				// nothing to restore later
				m_storedStreamVolume = -1;
			}

			if ( interruptMode != -1664 )
			{
				if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
				{
					System.out.println( "BWA - AudioPlayer::play() (focus granted)" );
				}
				else
				{
					System.out.println( "BWA - AudioPlayer::play() (focus denied)" );
				}
			}

			m_mediaPlayers.getFirst().start();
		}
	}

	/**
	 * Checks only the head of the queue.
	 */
	public final boolean isPlaying()
	{
		return ( ( m_mediaPlayers.isEmpty() == false ) && ( m_mediaPlayers.getFirst().isPlaying() == true ) );
	}

	public final void setCustomVolume( final float volume )
	{
		System.out.println("AudioPlayer::setCustomVolume( " + volume + ")");

		m_customVolume = volume;
	}

	private class AudioPlayerListener
		implements
			AudioManager.OnAudioFocusChangeListener,
			MediaPlayer.OnCompletionListener
	{
		/**
		 * Focus changes are ignored; playback carries on whatever the change.
		 */
		@Override
		public void onAudioFocusChange( int focusChange )
		{
		}

		/**
		 * If the finished player is not in the queue, the loop drains and releases the whole
		 * queue.
		 */
		@Override
		public void onCompletion( MediaPlayer mediaPlayer )
		{
			if ( m_mediaPlayers.isEmpty() == false )
			{
				while ( m_mediaPlayers.isEmpty() == false )
				{
					MediaPlayer firstMediaPlayer = m_mediaPlayers.pollFirst();

					// release every player up to and including the finished one
					firstMediaPlayer.release();

					if ( firstMediaPlayer == mediaPlayer )
					{
						break;
					}
				}

				// Focus is abandoned even when play() requested none.
				if ( m_mediaPlayers.isEmpty() == true )
				{
					m_audioManager.abandonAudioFocus( m_listener );

					// reset the stream volume to the previous value
					if ( m_storedStreamVolume >= 0 )
					{
						// change its value
						m_audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, m_storedStreamVolume, 0 );
					}
				}
			}
		}
	}

}
