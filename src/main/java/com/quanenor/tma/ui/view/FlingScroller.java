/*
 * Animates a scroll position over time in one of two modes. startScroll moves by a fixed offset
 * over a given duration, eased by the supplied interpolator or a built-in viscous curve. fling
 * derives distance and duration from a starting velocity using a precomputed deceleration spline.
 * Either start call records the start time and the targets; the caller then calls
 * computeScrollOffset each frame and reads getCurrY until isFinished turns true. Positions are
 * integer pixels and times are milliseconds on the animation clock.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
    private int mMode;

    private int  mStartX;
    private int  mStartY;
    private int  mFinalX;
    private int  mFinalY;
    /**
     * Bounds set by fling; both the final point and each fling frame are clamped to them, while
     * startScroll leaves them untouched and does not clamp.
     */
    private int  mMinX;
    private int  mMaxX;
    private int  mMinY;
    private int  mMaxY;
    private int  mCurrX;
    private int  mCurrY;
    
    private long mStartTime;
    private int  mDuration;
    private float mDurationReciprocal;
    private float mDeltaX;
    private float mDeltaY;
    
    private boolean mFinished;
    
    private Interpolator mInterpolator;

    private float mFlingFriction = ViewConfiguration.getScrollFriction();
    private float mVelocity;
    /**
     * Fling speed in pixels per second as of the last computeScrollOffset call; nothing updates it
     * between calls.
     */
    private float mCurrVelocity;
    private int mDistance;
    
    /**
     * Ratio of two logs, about 2.358; the spline formulas divide by DECELERATION_RATE - 1, about
     * 1.358.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    private static final float INFLEXION = 0.35f;
    private final float mPpi;
    
    private float mPhysicalCoeff;
    /**
     * Deceleration at a fixed friction of 0.84, multiplied with mFlingFriction in every spline
     * formula.
     */
    private float mDeceleration;
    private boolean mFlywheel;

    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;
    
    /**
     * 101 samples of the fraction of fling distance covered at time fractions 0, 0.01, ... 1;
     * computeScrollOffset interpolates linearly between neighbours.
     */
    private static final float[] SPLINE_POSITION = new float[101];
	private static final float[] SPLINE_TIME = new float[101];

	static {
        // Both curves have the cubic Bézier form 3u(1-u)((1-u)a + ub) + u^3 running from 0 to 1;
        // for each alpha, bisection finds where one curve equals alpha and the other is evaluated
        // there. x_min and y_min carry over between samples because the root grows with alpha, so
        // the previous lower bound stays valid and shortens the search.
        float x_min = 0.0f;
        float y_min = 0.0f;
        for (int i = 0; i < 100; i++) {
            float alpha = (float) i / 100;

            float x_max = 1.0f;
            float x, tx, coef;
            while (true) {
                x = x_min + (x_max - x_min) / 2.0f;
                coef = 3.0f * x * (1.0f - x);
                tx = coef * ((1.0f - x) * 0.175f + x * 0.35000001f) + x * x * x;
                if (Math.abs(tx - alpha) < 1E-5) break;
                if (tx > alpha) x_max = x;
                else x_min = x;
            }
            SPLINE_POSITION[i] = coef * ((1.0f - x) * 0.5f + x) + x * x * x;

            float y_max = 1.0f;
            float y, dy;
            while (true) {
                y = y_min + (y_max - y_min) / 2.0f;
                coef = 3.0f * y * (1.0f - y);
                dy = coef * ((1.0f - y) * 0.5f + y) + y * y * y;
                if (Math.abs(dy - alpha) < 1E-5) break;
                if (dy > alpha) y_max = y;
                else y_min = y;
            }
            SPLINE_TIME[i] = coef * ((1.0f - y) * 0.175f + y * 0.35000001f) + y * y * y;
        }
        // The loop fills only 0 to 99; index 100 is set to exactly 1 so the table ends at the full
        // distance.
        SPLINE_POSITION[100] = SPLINE_TIME[100] = 1.0f;
	}
    
    private static float sViscousFluidScale;
    private static float sViscousFluidNormalize;

	static {
        // Normalize is set to 1 first so viscousFluid(1) returns its raw value, about 0.99942; its
        // reciprocal, about 1.00058, then makes viscousFluid(1) equal 1.
        sViscousFluidScale = 8.0f;
        sViscousFluidNormalize = 1.0f;
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
	}
	
	public FlingScroller(Context context, Interpolator interpolator) {
		this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB);
	}

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        mFinished = true;
        mInterpolator = interpolator;
        mPpi = context.getResources().getDisplayMetrics().density * 160.0f;
        mPhysicalCoeff = computeDeceleration(ViewConfiguration.getScrollFriction());
        mFlywheel = flywheel;
        mDeceleration = computeDeceleration(0.84f);
    }

	/**
	 * Pixels per inch times gravity in inches per second squared times friction gives deceleration
	 * in pixels per second squared.
	 */
	private float computeDeceleration(float friction) {
        return mPpi                     // pixels per inch
               * 386.0878f              // g (m/s^2) * inch/meter
               * friction;
    }

    /**
     * Shared by the distance and duration formulas; a velocity of 0 gives the log of 0, negative
     * infinity.
     */
    private double splineDeceleration(float velocity) {
        return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mDeceleration));
    }

    /**
     * Grows roughly as |velocity|^1.74; with velocity 0 the exponent is negative infinity and the
     * distance is 0.
     */
    private double splineFlingDistance(float velocity) {
        double l = splineDeceleration(velocity);
        double decelMinusOne = DECELERATION_RATE - 1.0;
        return mFlingFriction * mDeceleration * Math.exp(DECELERATION_RATE / decelMinusOne * l);
    }

    /**
     * Roughly proportional to |velocity|^0.74; velocity 0 gives 0 ms.
     */
    private int splineFlingDuration(float velocity) {
        double l = splineDeceleration(velocity);
        double decelMinusOne = DECELERATION_RATE - 1.0;
        return (int) (1000.0 * Math.exp(l / decelMinusOne));
    }
    
    /**
     * Input is scaled by 8; below 1 it follows x - (1 - e^-x), above that it approaches 1
     * exponentially from 1/e, and the normalize factor makes input 1 map to 1.
     */
    static float viscousFluid(float x)
    {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787945f;  // 1/e == exp(-1)
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= sViscousFluidNormalize;
        return x;
   }

    /**
     * Returns false only if the animation was finished before the call, so the call that reaches
     * the end still returns true and the caller gets one last frame at the final position.
     */
    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);
        
        // When elapsed time reaches the duration the position snaps to the final point; a duration
        // of 0 finishes on the first call.
        if (timePassed < mDuration) {
            switch (mMode) {
            case SCROLL_MODE:
                float sc = (float) timePassed * mDurationReciprocal;
                
                if (mInterpolator == null) {
                	sc = viscousFluid(sc);
                } else {
                    sc = mInterpolator.getInterpolation(sc);
                }
                mCurrX = mStartX + Math.round(sc * mDeltaX);
                mCurrY = mStartY + Math.round(sc * mDeltaY);
                break;
            case FLING_MODE:
                // Example: t = 0.255 gives index 25, distance P[25] + 0.005 * (P[26] - P[25]) /
                // 0.01, and slope (P[26] - P[25]) / 0.01 as the velocity coefficient. Since
                // timePassed < mDuration here, index stays at most 99.
                final float t = (float) timePassed / mDuration;
                final int index = (int) (100 * t);
                float distanceCoefficient = 1.f;
                float velocityCoefficient = 0.f;
                if (index < 100) {
                    final float tInf = (float) index / 100;
                    final float tSup = (float) ( index + 1 ) / 100;
                    final float dInf = SPLINE_POSITION[index];
                    final float dSup = SPLINE_POSITION[index+1];
                    velocityCoefficient = (dSup - dInf) / (tSup - tInf);
                    distanceCoefficient = dInf + ( t - tInf ) * velocityCoefficient;
                }

                mCurrVelocity = velocityCoefficient * mDistance / mDuration * 1000.0f;
                mCurrX = mStartX + Math.round(distanceCoefficient * (mFinalX - mStartX));
                // Pin to mMinX <= mCurrX <= mMaxX
                mCurrX = Math.min(mCurrX, mMaxX);
                mCurrX = Math.max(mCurrX, mMinX);
                mCurrY = mStartY + Math.round(distanceCoefficient * (mFinalY - mStartY));
                // Pin to mMinY <= mCurrY <= mMaxY
                mCurrY = Math.min(mCurrY, mMaxY);
                mCurrY = Math.max(mCurrY, mMinY);
                // Ends the fling early once clamping has pinned both axes at the final point.
                if (mCurrX == mFinalX && mCurrY == mFinalY) {
                    mFinished = true;
                }
                break;
            }
        } else {
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        
        return true;
    }
    
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
            int maxY) {
        // Splits the running fling's current speed along its direction of travel and adds it only
        // if both axis signs match the new velocity, so repeated flings the same way speed up and
        // a reversal starts fresh.
        if (mFlywheel && !isFinished()) {
            float oldVel = getCurrVelocity();

            float dx = mFinalX - mStartX;
            float dy = mFinalY - mStartY;
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);

            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelocityX = ndx * oldVel;
            float oldVelocityY = ndy * oldVel;
            if (Math.signum(oldVelocityX) == Math.signum(velocityX) && Math.signum(oldVelocityY) ==
                    Math.signum(velocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mMode = FLING_MODE;
        mFinished = false;

        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        mVelocity = velocity;
        mDuration = splineFlingDuration(velocity);
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;

        // Direction cosines; zero velocity falls back to 1, which avoids dividing by zero and does
        // not move anything because the distance is then 0.
        final float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        final float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        double totalDistance = splineFlingDistance(velocity);
        mDistance = (int) (totalDistance * Math.signum(velocity));

        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;

        // Example: velocity (300, 400) has magnitude 500 and coefficients 0.6 and 0.8, so a
        // distance of 1000 ends 600 along x and 800 along y before clamping.
        mFinalX = startX + (int) Math.round(totalDistance * coeffX);
        // Pin to mMinX <= mFinalX <= mMaxX
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);

        mFinalY = startY + (int) Math.round(totalDistance * coeffY);
        // Pin to mMinY <= mFinalY <= mMaxY
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);
    }
    
    /**
     * Setting true makes computeScrollOffset return false at once, leaving the position at its
     * last frame, not at the final point.
     */
    public final void setFinished(boolean finished) {
        mFinished = finished;
    }

    /**
     * In fling mode returns the value cached by the last computeScrollOffset; otherwise estimates
     * speed as mVelocity reduced linearly with elapsed time.
     */
    public float getCurrVelocity() {
        return mMode == FLING_MODE ?
                mCurrVelocity : mVelocity - mPhysicalCoeff * timePassed() / 2000.0f;
    }

    public final int getCurrY() {
        return mCurrY;
    }

    public final int getFinalY() {
        return mFinalY;
    }

    public final int getStartY() {
        return mStartY;
    }
    
    public final boolean isFinished() {
        return mFinished;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mMode = SCROLL_MODE;
        mFinished = false;
        mDuration = duration;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDeltaX = dx;
        mDeltaY = dy;
        mDurationReciprocal = 1.0f / (float) mDuration;
    }

    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }
}
