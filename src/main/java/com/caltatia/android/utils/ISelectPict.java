package com.caltatia.android.utils;

/**
 * Callbacks from the picture-selection view back to its host.
 */
public interface ISelectPict 
{
	public void noseTouched();
	public void eyeTouched();
	public void mouthTouched();
	
	public void redEyesEnabled();
	public void redMouthEnabled();
	
	public void startProcessingAnimation();
	/**
	 * facesFound tells the host whether detection found a face.
	 */
	public void stopProcessingAnimation(boolean facesFound);
	
	public void disableMultifaceButtons();
	public void enableMultifaceButtons();
}
