/*
 * Records which dots one finger passes over and draws them. A down event resets the list, down and
 * move events append each newly hit cell, and the up event hands the listener a copy. onDraw
 * paints from the same list, the display mode and the last touch position, so every change ends in
 * invalidate().
 */
package com.dorvedor.Lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn with one finger. Each cell that the finger enters
 * joins the pattern once; lifting the finger hands the cells, in order, to the listener.
 */
public class LockPatternView extends View {

	/**
	 * The private constructor and the fixed table make these nine instances the only ones, so
	 * List.contains can compare cells by identity without an equals override.
	 */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					CELLS[r][c] = new Cell(r, c);
		}
		private final int row, column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	/** Correct and Animate draw the path in white and blue, Wrong in red. */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternDetected(List<Cell> pattern);
	}

	private final List<Cell> pattern = new ArrayList<Cell>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DisplayMode mode = DisplayMode.Correct;
	private OnPatternListener listener;
	private boolean inProgress;
	private float touchX, touchY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		this.mode = mode;
		invalidate();
	}

	/**
	 * Also puts the mode back to Correct, so a red pattern clears at the next touch, and tells the
	 * listener even when nothing was drawn.
	 */
	public void resetPatternPublic() {
		pattern.clear();
		inProgress = false;
		mode = DisplayMode.Correct;
		invalidate();
		if (listener != null)
			listener.onPatternCleared();
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float center(int index) {
		return cellSize() * (index + 0.5f);
	}

	/** The cell whose dot lies within a third of a cell of (x, y), or null. */
	private Cell hit(float x, float y) {
		float size = cellSize();
		int column = (int) (x / size), row = (int) (y / size);
		// The cast truncates toward zero, so x just below 0 would still give column 0; the sign
		// tests keep such points out.
		if (x < 0 || y < 0 || column > 2 || row > 2)
			return null;
		float dx = x - center(column), dy = y - center(row);
		// With cells of 100 the limit is 1111.1, a radius near 33: (250, 50) hits (0,2), while
		// (150, 100), 50 from the (1,1) dot, hits nothing.
		return dx * dx + dy * dy <= size * size / 9 ? Cell.of(row, column) : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			resetPatternPublic();
			inProgress = true;
			// fall through: the first touch may already be on a cell
		case MotionEvent.ACTION_MOVE:
			Cell cell = hit(touchX, touchY);
			// A revisited cell is skipped, so it is neither repeated nor moved; onPatternStart
			// waits for the first cell, not for the down event.
			if (inProgress && cell != null && !pattern.contains(cell)) {
				pattern.add(cell);
				if (pattern.size() == 1 && listener != null)
					listener.onPatternStart();
			}
			break;
		case MotionEvent.ACTION_UP:
			inProgress = false;
			if (!pattern.isEmpty() && listener != null)
				listener.onPatternDetected(new ArrayList<Cell>(pattern));
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// Square at the shorter side, or at the longer one when the shorter is 0: 0 by 400 gives
		// 400 by 400.
		int side = Math.min(w, h) > 0 ? Math.min(w, h) : Math.max(w, h);
		setMeasuredDimension(side, side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		int color = mode == DisplayMode.Wrong ? Color.RED
				: mode == DisplayMode.Animate ? Color.CYAN : Color.WHITE;
		paint.setStyle(Paint.Style.FILL);
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++) {
				boolean on = pattern.contains(Cell.of(r, c));
				paint.setColor(on ? color : Color.GRAY);
				canvas.drawCircle(center(c), center(r), size / (on ? 6 : 10), paint);
			}
		paint.setColor(color);
		paint.setStrokeWidth(size / 12);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1), b = pattern.get(i);
			canvas.drawLine(center(a.column), center(a.row), center(b.column), center(b.row), paint);
		}
		if (inProgress && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(center(last.column), center(last.row), touchX, touchY, paint);
		}
	}
}
