/*
 * Keeps the pressed cell and its BashInfo, routes all three buttons to onClick, and there repaints
 * the cell's background and sets the item's pass state before closing.
 */
package com.meltelin.bash;

import android.app.Dialog;
import android.view.View;

// The dialog that a long press opens over one grid item: marks it failed or untested.
public class BashItemTap extends Dialog implements View.OnClickListener {
	private View mView;
	private BashActivity.BashInfo mBashInfo;
	
	public BashItemTap(BashActivity activity, View view, BashActivity.BashInfo bashInfo)
	{
		super(activity);
		mView = view;
		mBashInfo = bashInfo;
		setContentView(R.layout.bash_item_tap);
		setTitle(bashInfo.title);
		findViewById(R.id.reset).setOnClickListener(this);
		findViewById(R.id.failed).setOnClickListener(this);
		findViewById(R.id.dismiss).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.failed)
		{
			mView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_block_red_selector));
			mBashInfo.pass = BashActivity.BashInfo.TEST_ITEM_UNPASS;
		}
		else if(v.getId() == R.id.reset)
		{
			mView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_block_blue_selector));
			mBashInfo.pass = BashActivity.BashInfo.TEST_ITEM_UNTEST;
		}
		// Runs for every button: the dismiss button matches neither branch, so it closes the
		// dialog and leaves the item's state and background as they were.
		dismiss();
	}
}
