/*
 * Manages the microphone on Samsung gt-p5210, narrowing both peak margins to 1 dB and capping each
 * reading at FixedThreshold. For example, 112.5 dB reads as 107, so a loud burst gives equal
 * readings that each count toward the five peak samples.
 */
package com.torrizo.chronobombdu;

import android.util.Log;

import ti.dfusionmobile.tiComponent;

public class MicrophoneManagerTab3 extends MicrophoneManager
{
	private final double FixedThreshold = 107.0;

	MicrophoneManagerTab3(tiComponent tiComponent) 
	{
		super(tiComponent);

		if ((android.os.Build.BRAND.equalsIgnoreCase("samsung")) && (android.os.Build.MODEL.equalsIgnoreCase("gt-p5210")))
		{
			m_audio_amplitude_period = 100;
			m_audio_amplitude_margin_max = 1.0;
			m_audio_amplitude_margin_min = 1.0;
		}
		
		Log.i(LOGTAG, android.os.Build.BRAND + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ": " + m_audio_amplitude_period + "ms / amplitude margin=" + this.m_audio_amplitude_margin_max + "dB");
	}

	@Override
	protected double getdBAmplitude()
	{
		// Cap the level at FixedThreshold
		double dbAmplitude = super.getdBAmplitude();
		// The cap keeps one very loud sample from lifting the stored maximum beyond what later
		// samples can reach within the 1 dB margin.
		if (dbAmplitude > FixedThreshold)
			dbAmplitude = FixedThreshold;

		return dbAmplitude;
	}
}
