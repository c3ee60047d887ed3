/*
 * Dialog preference editing an int with a seek bar: it opens at the stored value (100 if none),
 * and the reset button moves the bar back to 100.
 */
package com.garsania.notewallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

public class Sliderbar extends DialogPreference {
	private SeekBar sb;
	private Button bt;
	
	public Sliderbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.slider);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			// Only a positive close stores the progress; cancelling leaves the stored value
			// unchanged.
			persistInt(sb.getProgress());
		}
	}
	@Override
	protected View onCreateDialogView() {
		View v = super.onCreateDialogView();
		sb = v.findViewById(R.id.SeekBar01);
		sb.setProgress(getPersistedInt(100));
		bt=v.findViewById(R.id.BtReset);
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sb.setProgress(100);
				
			}
		});
		return v;
	}

}
