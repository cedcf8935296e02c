/*
 * Draws one string resource centred in a TextView with a gray-to-white gradient shader. While
 * started, each draw moves the gradient by the time elapsed since the last draw and schedules
 * another draw, so a light band sweeps across the text. Stopping puts the gradient back at its
 * origin.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorvedor.advancedlock.R;

public class MaskedView extends TextView {
	private float dx = 50;
	private long lastTime = System.currentTimeMillis();
	private boolean start = false;
	private Shader shader;
	private Matrix matrix;
	private Paint txtPaint;
	private String text = "";
	private int textSpace = 0;

	public MaskedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = getResources().getString(R.string.slid);
		init();
	}
	
	public MaskedView(Context context) {
		super(context);
		text = getResources().getString(R.string.slid);
		init();
	}

	private void init() {
		matrix = new Matrix();
		txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		txtPaint.setColor(Color.GRAY);
		// 200 px gradient, flat gray up to 70% and then rising to white; MIRROR reflects it so the
		// band repeats along the text.
		shader = new LinearGradient(0, 0, 200, 0, new int[] {
				Color.argb(255, 120, 120, 120),
				Color.argb(255, 120, 120, 120),
				Color.argb(255, 255, 255, 255)
				}, new float[] { 0, 0.7f, 1 }, Shader.TileMode.MIRROR);
		txtPaint.setShader(shader);
	}

	public void setStart(boolean tx) {
		start = tx;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		// E.g. 16 ms between frames adds 16 / 4.5 ≈ 3.56 px to dx; dx keeps growing even while
		// stopped.
		float deltaTime = now - lastTime;
		
		float transl = deltaTime / 4.5F;
		dx += transl;

		if (start) {
			matrix.setTranslate(dx, 0);
			// Calling invalidate from onDraw keeps the frames coming until setStart(false).
			invalidate();
		} else {
			matrix.setTranslate(0, 0);
		}

		shader.setLocalMatrix(matrix);
		// The text is as tall as the view minus 2 px, with its baseline at that height and x
		// centred by the measured width.
		txtPaint.setTextSize(getHeight() - 2);
		textSpace = (int) txtPaint.measureText(text);
		int start = (getWidth() - textSpace) / 2;
		canvas.drawText(text, start, getHeight() - 2, txtPaint);
		lastTime = now;
	}
}
