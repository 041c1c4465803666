package com.torrizo.chronobombdu;

import android.media.MediaRecorder;
import android.util.Log;

import ti.dfusionmobile.tiComponent;

/**
 * Samples microphone dB every period ms while awake; five peak samples in a row send "Blow" and
 * suspend the thread until the next wakeup.
 */
public class MicrophoneManager extends Thread 
{
	protected static final String LOGTAG = MainActivity.class.getName();

	/**
	 * Static, so running averages are shared by every instance and survive across blows.
	 */
	private static double m_audio_amplitude_avg = 0.0;
	private static double m_audio_amplitude_samples = 0.0;
	private static double m_audio_amplitude_current = 0.0;
	private static double m_audio_amplitude_max = 0.0;
	private static double m_audio_amplitude_max_samples = 0.0;
	protected double m_audio_amplitude_margin_max;
	protected double m_audio_amplitude_margin_min;

	private tiComponent m_tiComponent;
	private MediaRecorder m_audio_recorder;
	protected long m_audio_amplitude_period;
	
	private boolean m_threadSuspendLock;

	MicrophoneManager(tiComponent tiComponent)
	{
		m_audio_recorder = new MediaRecorder();
		m_audio_amplitude_period = 100;

		m_tiComponent = tiComponent;

		if ((android.os.Build.BRAND.equalsIgnoreCase("wiko")) || (android.os.Build.MANUFACTURER.equalsIgnoreCase("wiko")))
		{
			m_audio_amplitude_period = 100;
			m_audio_amplitude_margin_max = 10.0;
			m_audio_amplitude_margin_min = 10.0;
		}
		else if (isSamsungTab2())
		{
			m_audio_amplitude_period = 100;
			m_audio_amplitude_margin_max = 4.0;
			m_audio_amplitude_margin_min = 5.0;
		}
		else
		{
			m_audio_amplitude_period = 100;
			m_audio_amplitude_margin_max = 4.0;
			m_audio_amplitude_margin_min = 10.0;
		}
		
		Log.i(LOGTAG, android.os.Build.BRAND + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ": " + m_audio_amplitude_period + "ms / amplitude margin=" + this.m_audio_amplitude_margin_max + "dB");

		// Starts suspended; run waits until wakeup clears this.
		m_threadSuspendLock = true;
	}

	private boolean isSamsungTab2()
	{
		return (android.os.Build.BRAND.equalsIgnoreCase("samsung")) &&
				((android.os.Build.MODEL.equalsIgnoreCase("gt-p5110")) ||
						(android.os.Build.MODEL.equalsIgnoreCase("gt-5110")) ||
						(android.os.Build.MODEL.equalsIgnoreCase("gt-3110")));
	}

	protected double getdBAmplitude()
	{
		int amplitude = m_audio_recorder.getMaxAmplitude();
		// dB relative to 0.1; amplitude 1000 gives 20*log10(10000) = 80 dB. Amplitude 0 gives
		// -Infinity, which is stored as 0.0.
		double amplitudeDb = 20 * Math.log10(amplitude / 0.1);

		if (amplitudeDb > 0.0)
			amplitudeDb = truncate(amplitudeDb, 3);
		else
			amplitudeDb = 0.0;

		return amplitudeDb;
	}

	public  double truncate(double x, int y) 
	{
		return Math.floor(x * Math.pow(10, y)) / Math.pow(10, y);
	}

	private boolean createRecorder()
	{
		try
		{
			m_audio_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			m_audio_recorder.setAudioChannels(1);
			m_audio_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			m_audio_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Only the level is read, so the recording is discarded.
			m_audio_recorder.setOutputFile("/dev/null"); 
			m_audio_recorder.prepare();
			m_audio_recorder.start();
			return true;
		}
		catch(Exception e) {
			// A sleeping thread's recorder is reset so the next wakeup can set it up again; an
			// awake one keeps recording.
			e.printStackTrace();
			if (m_threadSuspendLock)
				m_audio_recorder.reset();
			return false;
		}      
	}

	private void removeRecorder()
	{
		m_audio_recorder.stop();
		m_audio_recorder.reset();
	}

	@Override
	public void run() 
	{
		// Sampling and parsing the microphone
		while(true)
		{      
			try 
			{
				synchronized(this)
				{
					while(m_threadSuspendLock)
						wait() ;
				}

				// 0 means no reading and leaves all state untouched.
				m_audio_amplitude_current = getdBAmplitude();

				if (m_audio_amplitude_current != 0)
				{
					// Prevent off-peak dB level (quiet)
					if (m_audio_amplitude_current < (m_audio_amplitude_avg - 10.0))
					{
						// A drop of more than 10 dB restarts the average: avg 60 and current 40
						// give 50 with one sample.
						m_audio_amplitude_avg = (m_audio_amplitude_avg + m_audio_amplitude_current) * 0.5;
						m_audio_amplitude_samples = 1;
					}
					else
					{
						// Running mean: avg 50 over 2 samples plus 59 gives (100+59)/3 = 53.
						m_audio_amplitude_avg = ((m_audio_amplitude_avg * m_audio_amplitude_samples) + m_audio_amplitude_current);
						m_audio_amplitude_samples++;
						m_audio_amplitude_avg /= m_audio_amplitude_samples;
					}

					// Trying to check is a peak is found
					if ((m_audio_amplitude_current > (m_audio_amplitude_avg + m_audio_amplitude_margin_min)) && (m_audio_amplitude_current >= (m_audio_amplitude_max - m_audio_amplitude_margin_max)))
					{
						if (m_audio_amplitude_current > m_audio_amplitude_max)
						{
							m_audio_amplitude_max = m_audio_amplitude_current;
							m_audio_amplitude_max_samples = 1;
						} 
						else
						{
							m_audio_amplitude_max_samples++;
						}
					}
					else
					{
						// No peak in this sample: reset the peak sample count
						m_audio_amplitude_max_samples = 0;
					}

					// 5 samples of peak found. Send info to intExt and reset data for a future peak sample
					if (m_audio_amplitude_max_samples >= 5)
					{
						// Reset data
						m_audio_amplitude_avg = m_audio_amplitude_samples = m_audio_amplitude_current = m_audio_amplitude_max = m_audio_amplitude_max_samples = 0.0;

						m_tiComponent.enqueueCommand("Blow", new String[0]);

						// Recorder stopped and reset; wakeup prepares it again.
						removeRecorder();
						
						Log.e(LOGTAG, "PAUSE THE SCHEDULER");
						m_threadSuspendLock = true;
					}
				}

				Thread.sleep(m_audio_amplitude_period);
			} 
			catch (InterruptedException e)  
			{
				// Interrupted when the activity is destroyed: free the microphone and end.
				e.printStackTrace();
				m_audio_recorder.release();
				return;
			} 
		}
	}

	/**
	 * Recorder is ready before the flag clears, so the first sample reads a running recorder; if
	 * it can't be set up, the thread stays asleep.
	 */
	public synchronized void wakeup()
	{
		if (!createRecorder())
			return;

		// Resume sampling
		m_threadSuspendLock = false;
		notify();								   
	}
}
