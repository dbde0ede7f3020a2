/*
 * Frame layout that adds nine fly sprites in its constructor and starts each one at once, before
 * any measuring, so their first flights use the sprites' fallback random area.
 */
package com.lenovo.safe.powercenter.screensaver;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FlyLayout extends FrameLayout{
	private final FlyImageView[] flies = new FlyImageView[9];

	public FlyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFlies(context);
	}

	public FlyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFlies(context);
	}
	
	private void initFlies(Context context) {
		for (int i = 0; i < flies.length; ++i) {
			flies[i] = new FlyImageView(context);
			addView(flies[i], new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			flies[i].start();
		}		
	}
}
