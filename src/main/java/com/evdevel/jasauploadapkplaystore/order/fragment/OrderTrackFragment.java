/*
 * Fetches the tracking data for the order id carried by the hosting activity's intent and fills
 * three text widgets and a list from the order in the reply. onCreateView sends the first fetch.
 * onStop cancels a fetch still pending and marks it so that onStart sends it again, and a
 * recreated view is filled from the order already held. The fetch goes out only when the device is
 * online and a session is logged in; every failure path only logs or shows a toast.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.adapter.order.TrackAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the courier, service type, waybill and tracking history of one order, loaded once per
 * fragment instance (again when a stop cancelled the load).
 */
public class OrderTrackFragment extends Fragment
{
	private View rootView;
	private TrackViews views;
	/**
	 * Keeps view recreation from fetching again; reset in onDestroy so a new instance loads once
	 * more, and in onStop when it cancels the fetch before the order came.
	 */
	private Boolean needsLoad = true;
	/**
	 * Last tracking request sent; null until a fetch goes out, and onStop cancels only when it is
	 * set.
	 */
	private StringRequest request;
	private SessionManager session;
	/**
	 * Null until a reply carries an order; onCreateView and onStop both branch on it.
	 */
	private Order order;
	/**
	 * Order id read from the activity's intent on each view creation and sent as unique_id.
	 */
	private String uniqueId;
	
	private static final String TAG = OrderTrackFragment.class.getSimpleName();
	
	/**
	 * Finds one inflated view's widgets. It is rebuilt on each view creation, so an in-flight
	 * response fills whichever view is current.
	 */
	public static class TrackViews
	{
		public final TextView toolbarTitle;
		public final TextView expeditionText;
		public final TextView expeditionTypeText;
		public final TextView waybillText;
		public final TextView statusLabel;
		public final ListView trackList;
		
		public TrackViews(View v, Activity activity)
		{
			toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
			expeditionText = (TextView) v.findViewById(R.id.expedition_text);
			expeditionTypeText = (TextView) v.findViewById(R.id.expedition_type_text);
			waybillText = (TextView) v.findViewById(R.id.waybill_text);
			statusLabel = (TextView) v.findViewById(R.id.status_order_label);
			trackList = (ListView) v.findViewById(R.id.track_list);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.frg_trac, container, false);
		views = new TrackViews(rootView, getActivity());
		rootView.setTag(views);
		uniqueId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID);
		setupViews();
		if (needsLoad)
		{
			needsLoad = false;
			checkAndLoadTrack();
		}
		else if (order != null)
		{
			showTrackDetails();
		}
		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// A fetch that onStop cancelled is sent again.
		if (needsLoad)
		{
			needsLoad = false;
			checkAndLoadTrack();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		needsLoad = true;
	}
	
	@Override
	public void onStop()
	{
		// Drops the pending tracking request so its response is not delivered to a stopped
		// fragment; onStart sends it again when the order had not come.
		if (request != null)
		{
			request.cancel();
			// Example: stopped before the reply, order is null, needsLoad becomes true and onStart
			// fetches again; stopped after it, needsLoad stays false and the held order is reused.
			if (order == null)
				needsLoad = true;
		}
		super.onStop();
	}
	
	private void setupViews()
	{
		session = new SessionManager(getContext());
		views.toolbarTitle.setText(getString(R.string.order_track_title));
		AppUtils.applyTextStyle(getContext(), views.statusLabel);
	}
	
	private void checkAndLoadTrack()
	{
		// Offline or logged out, no request is made; only a toast tells the user.
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			if (session.isLoggedIn())
			{
				fetchTrack();
			}
			else
			{
				Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Get order tracking detail by unique id and show on layout
	 */
	private void fetchTrack()
	{
		request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_TRACK,
			new Response.Listener<String>()
		{
			
			public void handleResponse(String response)
			{
				Log.d(TAG, String.format("[%s][%s] %s", "view_track", AppUtils.LOG_RESPONSE, response));
				try
				{
					JSONObject json = new JSONObject(response);
					if (json.getBoolean(AppUtils.KEY_ERROR))
					{
						String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", "view_track", AppUtils.LOG_ERROR, message));
						Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// isNull is true both for a missing key and for a JSON null, and either
						// leaves order null and the widgets unfilled.
						if (!json.isNull("order"))
						{
							JSONObject orderJson = json.getJSONObject("order");
							order = new Order(orderJson, 5);
							showTrackDetails();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onResponse(String response)
			{
				handleResponse(response);
			}
			
		},
			new Response.ErrorListener()
		{
			
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// A network failure is only logged; the widgets keep their layout text.
				Log.e(TAG, String.format("[%s][%s] %s", "view_track", AppUtils.LOG_ERROR, error.getMessage()));
			}
			
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put(AppUtils.KEY_TOKEN, session.getToken());
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				params.put("unique_id", uniqueId);
				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(request, "view_track");
	}
	
	/**
	 * Needs a non-null order; each call builds a new TrackAdapter over the order's tracks, with
	 * each row using the liotr layout.
	 */
	private void showTrackDetails()
	{
		views.expeditionText.setText(order.expedition);
		views.expeditionTypeText.setText(order.expeditionType);
		views.waybillText.setText(order.waybill);
		views.trackList.setAdapter(new TrackAdapter(getContext(), R.layout.liotr, order.tracks));
	}
}
