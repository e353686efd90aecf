/*
 * Holds a logo's resource id with its angle, rotation and alpha; there are no setters, so values
 * are fixed at construction, and the one-argument constructor uses 50, 0 and 1.
 */
package insta360.arashivision.com.sdk.support;

public class Logo {
	private int mLogoResId;
	private int mAngle;
	private int mRotation;
	private float mAlpha;
	
	public Logo(int logoResId) {
		mLogoResId = logoResId;
		mAngle = 50;
		mRotation = 0;
		mAlpha = 1;
	}

	public Logo(int logoResId, int angle, int rotation, float alpha) {
		mLogoResId = logoResId;
		mAngle = angle;
		mRotation = rotation;
		mAlpha = alpha;
	}

	public int getAngle() {
		return mAngle;
	}

	public int getRotation() {
		return mRotation;
	}

	public float getAlpha() {
		return mAlpha;
	}

	public int getLogoResId() {
		return mLogoResId;
	}
	
	
}
