package com.google.android.apps.simplepedometer;

/**
 * Detects walking steps in accelerometer samples. The magnitude of each sample is compared with a
 * slowly following average (gravity while the phone is carried); each time it rises more than
 * STEP_THRESHOLD above that average, after having fallen back to it, one step is reported.
 */
public class SimpleStepDetector
{
	// m/s² above the average that a sample must reach to count as a step
	private static final float STEP_THRESHOLD = 1.5f;
	// weight of a new sample in the average (about 1 s to follow at 100 Hz)
	private static final float AVERAGE_WEIGHT = 0.01f;
	// no two steps closer than this, so a jolt is not counted twice
	private static final long MIN_STEP_INTERVAL_NS = 250000000L;

	private StepListener m_listener = null;
	private boolean m_hasAverage = false;
	private float m_average = 0.0f;
	private boolean m_aboveThreshold = false;
	private long m_lastStepTimeNs = 0;
	private boolean m_hasStepped = false;

	public void registerListener( StepListener listener )
	{
		m_listener = listener;
	}

	public void unregisterListener( )
	{
		m_listener = null;
	}

	public void updateAccel( long timeNs, float x, float y, float z )
	{
		float magnitude = (float)Math.sqrt( x * x + y * y + z * z );
		if( !m_hasAverage )
		{
			m_average = magnitude;
			m_hasAverage = true;
			return;
		}
		m_average += AVERAGE_WEIGHT * ( magnitude - m_average );
		float deviation = magnitude - m_average;

		if( !m_aboveThreshold && deviation > STEP_THRESHOLD )
		{
			m_aboveThreshold = true;
			if( !m_hasStepped || timeNs - m_lastStepTimeNs >= MIN_STEP_INTERVAL_NS )
			{
				m_hasStepped = true;
				m_lastStepTimeNs = timeNs;
				if( m_listener != null )
				{
					m_listener.step( timeNs );
				}
			}
		}
		else if( m_aboveThreshold && deviation < 0.0f )
		{
			m_aboveThreshold = false;
		}
	}
}
