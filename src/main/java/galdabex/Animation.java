/*
 * Loads frame-by-frame drawables from the app's resources as AnimationDrawable objects, and turns
 * a stretch factor into a frame index. Each getter casts the loaded resource, so the resource must
 * be an animation list, or a ClassCastException is thrown.
 */
package galdabex;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import com.privolor.R;

public class Animation
{
	// максимальный масштаб
	private static final float cMaxScale = 1;

	// анимация рисования
	public static AnimationDrawable getScaleAnim(Context c)
	{
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.scale_anim);
	}

	// анимация рисования
	public static AnimationDrawable getRefreshAnim(Context c)
	{
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.refresh_anim);
	}

	// анимация рисования
	public static AnimationDrawable getProgressAnimation(Context c)
	{
		// LoadingDialog.createDialog uses this frame set as its spinner.
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.progress_anim);
	}
	
	// анимация рисования
	public static AnimationDrawable getRefreshDownAnim(Context c)
	{
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.refresh_down_anim);
	}
	
	// анимация рисования
	public static AnimationDrawable getTransparentAnim(Context c)
	{
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.transparent_anim);
	}
	
	// получить номер кадра на основе коэфицента растяжения
	public static int getFrameByScale(float currentScale, int frameCount)
	{
		// The scale is capped at cMaxScale but has no lower bound, and the cast truncates. With
		// frameCount 10, a scale of 0.45 gives 4, 1.5 is capped to 1 and gives 10, and -0.2 gives
		// -2.
		return (int)(frameCount * (currentScale >= cMaxScale ? cMaxScale : currentScale));
	}

	// анимация pull_white_wave_anim
	public static AnimationDrawable getPullWhiteWaveAnim(Context c)
	{
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.pull_white_wave_anim);
	}
	
	// анимация refresh_white_wave_anim
	public static AnimationDrawable getWhiteWaveRefreshAnim(Context c)
	{
		return (AnimationDrawable)c.getResources().getDrawable(R.drawable.refresh_white_wave_anim);
	}
	
}
