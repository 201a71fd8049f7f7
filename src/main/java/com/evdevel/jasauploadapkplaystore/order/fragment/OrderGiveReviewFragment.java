/*
 * Lets a logged-in user rate an order with one to five stars, add a note and attach up to five
 * cropped images, then closes the activity with RESULT_OK. When the view is created it loads the
 * order named by the activity intent's order id, only to show its number on a button that opens
 * the detail screen. A submit first posts the rating and note. Only after the server accepts them
 * does each filled image slot go up as its own request, and the activity finishes once no slot is
 * pending. The request field, needsLoad and the dialog tie these requests to the lifecycle: onStop
 * cancels them, and onStart loads again an order that never arrived.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDetailActivity;
import com.evdevel.jasauploadapkplaystore.adapter.order.ReviewImageAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGiveReviewFragment extends Fragment
{
	private static final String TAG = OrderGiveReviewFragment.class.getSimpleName();
	
	/**
	 * Guards against loading the order again when only the view is recreated; reset in onDestroy
	 * so a new instance loads once more, and in onStop when it cancels the load before the order
	 * came.
	 */
	private Boolean needsLoad = true;
	private View rootView;
	private GiveReviewViews views;
	/**
	 * Shown only while images upload; finishIfDone reads whether it is showing to tell whether any
	 * upload was started.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The request started last, whether order load, review or upload; onStop treats a non-null
	 * value as a sign that some request was sent.
	 */
	private StringRequest request;
	private SessionManager session;
	/**
	 * Null until the detail response brings an order; onStop and the order-number button both
	 * branch on it.
	 */
	private Order order;
	
	// number of star rating
	private int rating = -1;
	
	// store star views to rating layout
	private ImageView[] starViews;
	
	// input data
	private Uri[] imageUris;
	/**
	 * Built over the five imageUris slots and this fragment, and set on the image pager.
	 */
	private ReviewImageAdapter imageAdapter;
	/**
	 * Order id read from the hosting activity's intent; every request sends it as unique_id.
	 */
	private String uniqueId;
	/**
	 * One flag per image slot, true while that slot's upload has had no response; a new array is
	 * made each time the review is accepted.
	 */
	private boolean[] pendingUploads;
	/**
	 * The upload request of each image slot, so that onStop cancels them all.
	 */
	private StringRequest[] uploadRequests = new StringRequest[5];
	/**
	 * Slot that the next successful crop result fills; set through setImageIndex and kept across
	 * state saves.
	 */
	private int imageIndex;
	
	/**
	 * Finds the fragment's widgets once per view; the toolbar title is searched in the activity,
	 * the rest in the inflated layout.
	 */
	public static class GiveReviewViews
	{
		public final TextView toolbarTitle;
		public final Button orderNoButton;
		public final Button submitButton;
		public final EditText noteInput;
		public final LinearLayout ratingLayout;
		public final ViewPager imagePager;
		
		public GiveReviewViews(View v, Activity activity)
		{
			toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
			orderNoButton = (Button) v.findViewById(R.id.order_no);
			submitButton = (Button) v.findViewById(R.id.button_give_review);
			noteInput = (EditText) v.findViewById(R.id.give_review_note);
			ratingLayout = (LinearLayout) v.findViewById(R.id.rating_layout);
			imagePager = (ViewPager) v.findViewById(R.id.image_pager);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.frg_ord_gv_rvw, container, false);
		views = new GiveReviewViews(rootView, getActivity());
		rootView.setTag(views);
		// Read on each view creation, before setupViews and the order load, which both use it.
		uniqueId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID);
		setupViews();
		// onCreateView runs before onStart, so the first load starts here and onStart finds
		// needsLoad already false.
		if (needsLoad)
		{
			needsLoad = false;
			checkAndLoadOrder();
		}
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		needsLoad = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws the stars from the rating onViewStateRestored may have just set. With no star
		// picked, rating -1 gives position -2, so every star stays empty and rating stays -1; a
		// rating of 3 gives position 2 and fills stars 0 to 2.
		highlightRating(rating - 1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the rating and the chosen slot are saved; setupViews builds a new empty imageUris
		// array on each view creation.
		outState.putInt("selected_rating", rating);
		outState.putInt("image_index", imageIndex);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// An order load that onStop cancelled is sent again.
		if (needsLoad)
		{
			needsLoad = false;
			checkAndLoadOrder();
		}
	}
	
	@Override
	public void onStop()
	{
		// Cancels whichever request was started last and every image upload still in flight, so
		// a response never reaches a stopped fragment. Their callbacks then never run, so the
		// dialog and the button are set back here for the user to send again.
		if (request != null)
		{
			request.cancel();
			for (StringRequest upload : uploadRequests)
			{
				if (upload != null)
					upload.cancel();
			}
			progressDialog.dismiss();
			views.submitButton.setEnabled(true);
			// Once the order has come, stopping during an upload does not start a new order load.
			if (order == null)
				needsLoad = true;
		}
		super.onStop();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Restored before onResume, which then redraws the stars from this value.
			rating = savedInstanceState.getInt("selected_rating");
			imageIndex = savedInstanceState.getInt("image_index");
		}
	}
	
	/**
	 * Rebuilds exactly five empty stars in the rating layout, all sharing one set of size and
	 * end-margin params. A click on the star at index 0 to 4 fills it and those before it through
	 * highlightRating, so the rating becomes 1 to 5.
	 */
	public void setupRatingStars()
	{
		views.ratingLayout.removeAllViews();
		Resources resources = getResources();
		LayoutParams layoutParams = new LayoutParams(
			resources.getDimensionPixelSize(R.dimen.order_give_review_rating_star_width),
			resources.getDimensionPixelSize(R.dimen.order_give_review_rating_star_height));
		layoutParams.setMargins(
			0,
			0,
			resources.getDimensionPixelSize(R.dimen.order_give_review_rating_star_margin_end),
			0);
		starViews = new ImageView[5];
		for (int i = 0; i < 5; i++)
		{
			starViews[i] = new ImageView(getActivity());
			starViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			starViews[i].setLayoutParams(layoutParams);
			starViews[i].setImageResource(R.drawable.star_transparant);
			views.ratingLayout.addView(starViews[i]);
			
			final int starIndex = i;
			starViews[i].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightRating(starIndex);
				}
			});
		}
	}
	
	/**
	 * Sets the slot that the next successful crop result fills.
	 */
	public void setImageIndex(int index)
	{
		this.imageIndex = index;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code are ignored here.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK)
			{
				// Setting the adapter again makes the pager rebuild its pages, so the new image
				// appears in its slot.
				imageUris[imageIndex] = result.getUri();
				views.imagePager.setAdapter(imageAdapter);
			}
			else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
			{
				Exception error = result.getError();
				// A failed crop is only logged; the slot keeps whatever uri it had.
				Log.e(AppUtils.LOG_TAG, String.valueOf(error.getMessage()));
			}
		}
	}
	
	/**
	 * Runs on each view creation. It makes a new session helper, a progress dialog, the stars, an
	 * empty five-slot image array and the adapter over it, and wires the two buttons.
	 */
	private void setupViews()
	{
		session = new SessionManager(getContext());
		views.toolbarTitle.setText(getString(R.string.order_give_review_title));
		progressDialog = new ProgressDialog(getActivity());
		// The dialog cannot be cancelled by the user, so it stays up until finishIfDone or onStop
		// dismisses it.
		progressDialog.setCancelable(false);
		setupRatingStars();
		imageUris = new Uri[5];
		imageAdapter = new ReviewImageAdapter(getContext(), imageUris, OrderGiveReviewFragment.this);
		views.imagePager.setAdapter(imageAdapter);
		views.submitButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				validateAndSubmit();
			}
		});
		views.orderNoButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click can come after the fragment is detached, when getActivity returns
				// null, or before the order has loaded, when order is null.
				if (getActivity() != null && order != null)
				{
					Intent intent = new Intent(getContext(), OrderDetailActivity.class);
					intent.putExtra(AppUtils.EXTRA_ORDER_ID, order.uniqueId);
					getActivity().startActivity(intent);
				}
			}
		});
		AppUtils.applyTextStyle(getContext(), views.orderNoButton);
		AppUtils.applyViewStyle(getContext(), views.submitButton);
	}
	
	/**
	 * Posts one slot's image and reports back through pendingUploads. Success, a server error, a
	 * JSON parse error and a network error each clear the slot's flag and call finishIfDone, so a
	 * failed image still counts as done. The error paths also re-enable the submit button.
	 */
	private void uploadImage(final int index)
	{
		progressDialog.setMessage(getResources().getString(R.string.upload_image));
		// showProgress only shows a hidden dialog, so the second and later uploads share the one
		// dialog.
		showProgress();
		request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_IMAGE,
			new Response.Listener<String>()
		{
			
			public void handleResponse(String response)
			{
				Log.d(getLogTag(), String.format("[%s][%s] %s", "save_image", AppUtils.LOG_RESPONSE, response));
				
				try
				{
					JSONObject json = new JSONObject(response);
					if (json.getBoolean(AppUtils.KEY_ERROR))
					{
						String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
						Log.e(getLogTag(), String.format("[%s][%s] %s", "save_image", AppUtils.LOG_ERROR, message));
						views.submitButton.setEnabled(true);
					}
					
					// set image done, check if done
					pendingUploads[index] = false;
					finishIfDone();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					views.submitButton.setEnabled(true);

					// set image done, check if done
					pendingUploads[index] = false;
					finishIfDone();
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
				Log.e(getLogTag(), String.format("[%s][%s] %s", "save_image", AppUtils.LOG_ERROR, error.getMessage()));
				views.submitButton.setEnabled(true);
				
				// set image done, check if done
				pendingUploads[index] = false;
				finishIfDone();
			}
			
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				// Volley calls getParams when it builds the body, so the image is read and encoded
				// then, not when the request is queued. The extension comes from the uri's path
				// and is sent both to encodeImage and as image_type.
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imageUris[index].getPath())).toString());
				
				// get bitmap from uri
				Bitmap bitmap = null;
				try
				{
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUris[index]);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				// encode bitmap to string
				String encoded = AppUtils.encodeImage(bitmap, extension);
				
				Map<String, String> params = new HashMap<String, String>();
				params.put(AppUtils.KEY_TOKEN, session.getToken());
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				params.put("unique_id", uniqueId);
				params.put("image", encoded);
				params.put("image_type", extension);
				// Tells the server which of the five slots, 0 to 4, this image fills.
				params.put("position", String.valueOf(index));
				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(request, "save_image");
		// Stored by slot so onStop can cancel it; a later upload for the same slot replaces the
		// entry.
		uploadRequests[index] = request;
	}
	
	/**
	 * Starts the load only when online and logged in; otherwise it shows a toast, sends nothing
	 * and leaves order null.
	 */
	private void checkAndLoadOrder()
	{
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			if (session.isLoggedIn())
			{
				fetchOrderDetail();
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
	 * Get order number detail by unique id and show on layout
	 */
	private void fetchOrderDetail()
	{
		request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_DETAIL,
			new Response.Listener<String>()
		{
			
			public void handleResponse(String response)
			{
				Log.d(getLogTag(), String.format("[%s][%s] %s", "view_detail", AppUtils.LOG_RESPONSE, response));
				try
				{
					JSONObject json = new JSONObject(response);
					if (json.getBoolean(AppUtils.KEY_ERROR))
					{
						String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
						Log.e(getLogTag(), String.format("[%s][%s] %s", "view_detail", AppUtils.LOG_ERROR, message));
						Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// isNull is true both for a missing key and for a JSON null, and either
						// leaves order null and the button showing its layout text.
						if (!json.isNull("order"))
						{
							JSONObject orderJson = json.getJSONObject("order");
							order = new Order(orderJson, 4);
							showOrderNumber();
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
				// A network failure is only logged; order stays null, so the order-number button
				// does nothing.
				Log.e(getLogTag(), String.format("[%s][%s] %s", "view_detail", AppUtils.LOG_ERROR, error.getMessage()));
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
		AppController.getInstance().addToRequestQueue(request, "view_detail");
	}
	
	private void showOrderNumber()
	{
		views.orderNoButton.setText(order.orderNo);
	}
	
	private void validateAndSubmit()
	{
		// Disabled first so a second tap cannot send the review twice; each path that sends
		// nothing enables it again.
		views.submitButton.setEnabled(false);
		// The initial rating -1 means no star was picked; star clicks only set it to 1 to 5.
		if (rating > 0)
		{
			if (AppUtils.isNetworkAvailable(getActivity()))
			{
				if (session.isLoggedIn())
				{
					submitReview(views.noteInput.getText().toString());
				}
				else
				{
					Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
					views.submitButton.setEnabled(true);
				}
			}
			else
			{
				Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
				views.submitButton.setEnabled(true);
			}
		}
		else
		{
			Toast.makeText(getContext(), R.string.order_give_review_no_rating, Toast.LENGTH_SHORT).show();
			views.submitButton.setEnabled(true);
		}
	}
	
	/**
	 * Send rating and note to server
	 * @param note a note from user
	 */
	private void submitReview(final String note)
	{
		// Posts the rating and note; on success it starts one upload per filled slot. Example:
		// with slots 0 and 3 filled, the flags become true, false, false, true, false, two uploads
		// run under the dialog, and the screen finishes only after both callbacks clear their
		// flags.
		request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_GIVE_REVIEW,
			new Response.Listener<String>()
		{
			
			public void handleResponse(String response)
			{
				Log.d(getLogTag(), String.format("[%s][%s] %s", "order_give_review", AppUtils.LOG_RESPONSE, response));
				try
				{
					JSONObject json = new JSONObject(response);
					if (json.getBoolean(AppUtils.KEY_ERROR))
					{
						String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
						Log.e(getLogTag(), String.format("[%s][%s] %s", "order_give_review", AppUtils.LOG_ERROR, message));
						views.submitButton.setEnabled(true);
						Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// request saving review sucess, upload images
						pendingUploads = new boolean[5];
						for (int i = 0; i < 5; i++)
						{
							if (imageUris[i] != null)
							{
								pendingUploads[i] = true;
								// Each upload replaces request; onStop cancels every upload.
								uploadImage(i);
							}
							else
							{
								pendingUploads[i] = false;
							}
						}
						
						// Needed when no slot holds an image: no upload callback will run, the
						// dialog was never shown, and this call finishes the screen at once.
						finishIfDone();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					views.submitButton.setEnabled(true);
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
				Log.e(getLogTag(), String.format("[%s][%s] %s", "order_give_review", AppUtils.LOG_ERROR, error.getMessage()));
				views.submitButton.setEnabled(true);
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
				params.put("note", note);
				params.put("rating", String.valueOf(rating));
				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(request, "order_give_review");
	}
	
	/**
	 * Finishes the activity with RESULT_OK either when the dialog is not showing, meaning no
	 * upload was started, or when every slot flag is false.
	 */
	private void finishIfDone()
	{
		if (!progressDialog.isShowing())
		{
			progressDialog.dismiss();
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
		else
		{
			boolean done = true;
			for (boolean pendingImageUpload : pendingUploads)
			{
				if (pendingImageUpload)
				{
					done = false;
				}
			}
			if (done)
			{
				progressDialog.dismiss();
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
	}
	
	private void showProgress()
	{
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}
	
	/**
	 * position is the zero-based index of the last star to fill; stars 0 to position get the
	 * filled drawable and the rest the empty one.
	 */
	private void highlightRating(int position)
	{
		// Number of star to give
		rating = position + 1;
		
		// Change star to coloured
		for (int i = 0; i < 5; i++)
		{
			if (i <= position)
			{
				starViews[i].setImageResource(R.drawable.star);
			}
			else
			{
				starViews[i].setImageResource(R.drawable.star_transparant);
			}
		}
	}
	
	static String getLogTag()
	{
		return TAG;
	}
	
}
