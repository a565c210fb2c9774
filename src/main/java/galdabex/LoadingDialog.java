package galdabex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privolor.R;

/**
 * Built only through createDialog, which always supplies the progress animation.
 */
public class LoadingDialog extends Dialog
{
	/* Вью, в котором показывается анимация */
	private ImageView mAnimView = null;
	
	/* Анимация загрузки */
	private AnimationDrawable mAnim = null;

	/* Конструктор */
	private LoadingDialog(Context c, AnimationDrawable animation) 
	{
		super(c, R.style.CustomTransparentDialog);
		
		// извлекаем анимацию
		mAnim = animation;

		mAnimView = new ImageView(c);	
		mAnimView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
		// читаем размер отступа (значение не используется)
		c.getResources().getDimensionPixelSize(R.dimen.dialog_padding_small);
			
		// замещаем анимацию
		mAnimView.setImageDrawable(mAnim);

		// задаем масштабирование
		mAnimView.setScaleX(0.7f);
		// Scaling shrinks only the drawn image to 70%; the laid-out size stays WRAP_CONTENT.
		mAnimView.setScaleY(0.7f);

		// задаем контентный вью для диалога
		this.setContentView(mAnimView);
	}
	
	/* Формирователь диалога */
	public static LoadingDialog createDialog(Context c)
	{
		AnimationDrawable anim = Animation.getProgressAnimation(c);
		
		return new LoadingDialog(c, anim);
	}		
	
	@Override
	protected void onStart() 
	{
		// The animation starts when the dialog starts and stops in onStop, so it runs only while
		// the dialog is shown.
		super.onStart();
		
		// запускаем анимацию
		mAnim.start();
	}
	
	@Override
	protected void onStop() 
	{
		// останавливаем анимацию
		super.onStop();
		mAnim.stop();	
	}
}
