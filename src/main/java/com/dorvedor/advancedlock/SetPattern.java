/*
 * Runs a small state machine from the pattern view's listener, where step decides whether a drawn
 * pattern is checked against the saved one, taken as the new one, or compared with it. next()
 * moves to a step and clears the view. wrong() only shows the error in red, leaving step as it is
 * unless the caller changed it first.
 */
package com.dorvedor.advancedlock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorvedor.Lockpattern.LockPatternUtils;
import com.dorvedor.Lockpattern.LockPatternView;
import com.dorvedor.fun.Set;

import java.util.List;

/**
 * Sets the unlock pattern: with the extra isupdate the current pattern first, then a new one of
 * at least LockPatternUtils.MIN_LOCK_PATTERN_SIZE cells, then the same again to confirm.
 */
public class SetPattern extends Activity {
	private static final int OLD = 0, NEW = 1, CONFIRM = 2;
	private int step;
	private String first;
	private Set set;
	private TextView prompt;
	private LockPatternView lpv;

	private LockPatternView.OnPatternListener opl = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			String input = LockPatternUtils.patternToStringSave(pattern);
			if (step == OLD) {
				if (set.checkPattern(input))
					next(NEW, R.string.pattern_new);
				else
					wrong(R.string.pattern_wrong);
			} else if (step == NEW) {
				if (pattern.size() < LockPatternUtils.MIN_LOCK_PATTERN_SIZE) {
					wrong(R.string.pattern_short);
				} else {
					first = input;
					next(CONFIRM, R.string.pattern_confirm);
				}
			} else if (input.equals(first)) {
				set.setPattern(first);
				finish();
			} else {
				// A mismatch restarts from NEW, so both drawings are needed again, and nothing is
				// saved until two match.
				step = NEW;
				wrong(R.string.pattern_mismatch);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpattern);
		set = new Set(this);
		prompt = (TextView) findViewById(R.id.prompt);
		lpv = (LockPatternView) findViewById(R.id.lpv);
		lpv.setOnPatternListener(opl);
		// next() must come after the views are found and the listener is set, because it writes
		// the prompt and resets the view.
		if (getIntent().getBooleanExtra("isupdate", false))
			next(OLD, R.string.pattern_old);
		else
			next(NEW, R.string.pattern_new);
	}

	private void next(int step, int text) {
		this.step = step;
		prompt.setText(text);
		lpv.resetPatternPublic();
	}

	private void wrong(int text) {
		prompt.setText(text);
		lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
	}
}
