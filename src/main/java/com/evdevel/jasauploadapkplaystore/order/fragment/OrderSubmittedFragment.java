/*
 * Shows a fixed confirmation screen: it sets the activity toolbar's title and styles one button
 * that closes the hosting activity. It keeps no state and sends no requests.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

public class OrderSubmittedFragment extends Fragment
{
	private View rootView;
	private SubmittedViews views;
	
	private static final String TAG = OrderSubmittedFragment.class.getSimpleName();
	
	/**
	 * Holds the two widgets; the title is found in the activity's layout and the button in the
	 * fragment's own inflated layout.
	 */
	public static class SubmittedViews
	{
		public final TextView toolbarTitle;
		public final Button finishButton;
		
		public SubmittedViews(View v, Activity activity)
		{
			toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
			finishButton = (Button) v.findViewById(R.id.button_finish);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.frg_ord_sub, container, false);
		views = new SubmittedViews(rootView, getActivity());
		rootView.setTag(views);
		setupViews();
		return rootView;
	}
	
	private void setupViews()
	{
		views.toolbarTitle.setText(getString(R.string.order_submitted_complain_title));
		views.finishButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Closes the hosting activity without setting a result.
				getActivity().finish();
			}
		});
		AppUtils.applyViewStyle(getContext(), views.finishButton);
	}
	
}
