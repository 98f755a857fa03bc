/*
 * Single-method callback interface whose implementers receive step( timeNs ) calls.
 */
package com.google.android.apps.simplepedometer;

public interface StepListener
{
	public void step( long timeNs );
}
