/*
 * Shows a pattern lock in a focusable, wrap-content floating window and hides it once the drawn
 * pattern is accepted. Each finished pattern is turned into a string with LockPatternUtils and
 * checked by the Set passed in; a match posts the window's dismissal and clears the drawing, while
 * a mismatch leaves the window up with the pattern shown in the Wrong display mode.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvedor.Lockpattern.LockPatternUtils;
import com.dorvedor.Lockpattern.LockPatternView;
import com.dorvedor.advancedlock.R;
import com.dorvedor.fun.Set;

import java.util.List;

public class LockView {
	
	private FloatWindow lockFV;
	private LockPatternView lpv;
	private Set set;
	
	private LockPatternView.OnPatternListener opl = new LockPatternView.OnPatternListener() {
		
		@Override
		public void onPatternStart() {
			Log.e("onPatternStart", "onPatternStart");
		}
		
		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			String input = LockPatternUtils.patternToStringSave(pattern);
			if( set.checkPattern(input))
			{
				lockFV.dismiss();
				lpv.resetPatternPublic();
			}
			else
			{
				lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			}
		}
		
		@Override
		public void onPatternCleared() {
			Log.e("onPatternCleared", "onPatternCleared");
		}
	};
	
	
	public LockView(Context context,LayoutInflater li,Set _set,Handler evenHandle)
	{
		set = _set;
		
		View view = li.inflate(R.layout.lock, null);
		lockFV = new FloatWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		lpv = (LockPatternView)view.findViewById(R.id.lpv);
				
		lpv.setOnPatternListener(opl);		
	
	}
	
	public void showView()
	{
		lockFV.show();
	}
	
	public void hideView()
	{
		lockFV.dismiss();

	}

	/**
	 * Mirrors FloatWindow's flag, which changes only once the posted show or hide has run.
	 */
	public boolean isShowing()
	{
		return lockFV.isShowing();
	}
	

	
	
}
