package com.evdevel.jasauploadapkplaystore.address.region;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.usr.AddressUpdActivity;
import com.evdevel.jasauploadapkplaystore.model.UserAddress;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressFormFragment extends Fragment {

	private static final String LOG_TAG = AddressFormFragment.class.getSimpleName();

	private SessionManager userSession;

	private FormViews formViews;
	private View rootView;
	private Boolean needsLoad = true;
	private UserAddress address;
	private StringRequest request;

	/**
	 * Holds the views of one inflated form. A new instance is built each time the view is created,
	 * so no reference outlives its view.
	 */
	public static class FormViews {

		public final TextView toolbarTitle;

		public final TextInputEditText nameField, addressField, phoneField,
				provinceField, cityField, districtField;
		public final TextInputLayout nameLayout, addressLayout, phoneLayout,
				provinceLayout, cityLayout, districtLayout;
		public final Button provinceButton, cityButton, districtButton;

		public FormViews(View rootView, Activity activity) {
			// The toolbar title belongs to the activity layout, so it is looked up on the
			// activity. All other views come from this fragment's root view.
			toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);

			nameField = (TextInputEditText) rootView.findViewById(R.id.address_name);
			nameLayout = (TextInputLayout) rootView.findViewById(R.id.address_name_layout);
			addressField = (TextInputEditText) rootView.findViewById(R.id.address_address);
			addressLayout = (TextInputLayout) rootView.findViewById(R.id.address_address_layout);
			phoneField = (TextInputEditText) rootView.findViewById(R.id.address_phone_number);
			phoneLayout = (TextInputLayout) rootView.findViewById(R.id.address_phone_number_layout);

			provinceButton = (Button) rootView.findViewById(R.id.address_province_button);
			provinceField = (TextInputEditText) rootView.findViewById(R.id.address_province);
			provinceLayout = (TextInputLayout) rootView.findViewById(R.id.address_province_layout);
			cityButton = (Button) rootView.findViewById(R.id.address_city_button);
			cityField = (TextInputEditText) rootView.findViewById(R.id.address_city);
			cityLayout = (TextInputLayout) rootView.findViewById(R.id.address_city_layout);
			districtButton = (Button) rootView.findViewById(R.id.address_district_button);
			districtField = (TextInputEditText) rootView.findViewById(R.id.address_district);
			districtLayout = (TextInputLayout) rootView.findViewById(R.id.address_district_layout);
		}
	}

	public AddressFormFragment() {
		// Without this call the fragment never receives onCreateOptionsMenu, and the check item
		// used to submit would not appear.
		setHasOptionsMenu(true);
	}

	/**
	 * Disables the check item first so repeated taps cannot queue a second update. Every path that
	 * does not send a request re-enables it at the end; once a request is sent, its callbacks
	 * re-enable it.
	 */
	private void submitForm(final MenuItem item) {
		item.setEnabled(false);

		if (validateForm()) {
			if (AppUtils.isNetworkAvailable(getActivity())) {
				if (userSession.isLoggedIn()) {
					// The region values are sent as the ids held in address, converted to strings,
					// so an unchosen region is sent as "-1".
					sendUpdate(item,
							formViews.nameField.getText().toString(),
							formViews.phoneField.getText().toString(),
							formViews.addressField.getText().toString(),
							String.valueOf(address.provinceId),
							String.valueOf(address.cityId),
							String.valueOf(address.districtId));
					// The item stays disabled until the request finishes
					return;
				} else Toast.makeText(
						getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			} else Toast.makeText(
					getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}

		item.setEnabled(true);
	}

	private void sendUpdate(
			final MenuItem item, final String fullName, final String phoneNumber,
			final String address, final String provinceId, final String cityId, final String districtId) {
		request = new StringRequest(Request.Method.POST,
				AppUtils.URL_UPDATE_MY_USER_ADDRESS,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(LOG_TAG, String.format("[%s][%s] %s", "update_my_user_address",
								AppUtils.LOG_RESPONSE, response));
						try {
							JSONObject json = new JSONObject(response);
							boolean error = json.getBoolean(AppUtils.KEY_ERROR);

							// On success the host activity is finished with RESULT_OK, so the item
							// does not need to be re-enabled. Both the error branch and the parse
							// failure re-enable it so the user can retry.
							if (! error) {
								getActivity().setResult(Activity.RESULT_OK);
								getActivity().finish();
							} else {
								String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
								Log.e(LOG_TAG, String.format("[%s][%s] %s", "update_my_user_address",
										AppUtils.LOG_ERROR, message));

								Toast.makeText(
										getContext(), message, Toast.LENGTH_SHORT).show();
								item.setEnabled(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							item.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(LOG_TAG, String.format("[%s][%s] %s", "update_my_user_address",
								AppUtils.LOG_ERROR, error.getMessage()));
						// Network and server failures only log the error and re-enable the item;
						// no message is shown to the user.
						item.setEnabled(true);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put(AppUtils.KEY_TOKEN, userSession.getToken());
				// The language sent is the display name of the device's default locale, not a
				// language code.
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				params.put("full_name", fullName);
				params.put("phone_number", phoneNumber);
				params.put("address", address);
				params.put("province", provinceId);
				params.put("city", cityId);
				params.put("district", districtId);
				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(request, "update_my_user_address");
	}

	private void bindListeners() {
		formViews.toolbarTitle.setText(R.string.my_user_address_toolbar_title);

		formViews.provinceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProvinceScreen();
			}
		});
		formViews.cityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCityScreen();
			}
		});
		formViews.districtButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDistrictScreen();
			}
		});

		// Each watcher clears its own layout's error as soon as the user edits that field. The
		// error set by validateForm stays only until the next change.
		formViews.nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				formViews.nameLayout.setErrorEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		formViews.addressField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				formViews.addressLayout.setErrorEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		formViews.phoneField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				formViews.phoneLayout.setErrorEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		formViews.provinceField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				formViews.provinceLayout.setErrorEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		formViews.cityField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				formViews.cityLayout.setErrorEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		formViews.districtField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				formViews.districtLayout.setErrorEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		AppUtils.applyViewStyle(getContext(), formViews.provinceButton);
		AppUtils.applyViewStyle(getContext(), formViews.cityButton);
		AppUtils.applyViewStyle(getContext(), formViews.districtButton);
	}

	private void fillFields() {
		// An id of -1 means no region is chosen; setText(null) empties the field instead of
		// showing a stale name.
		if (address.provinceId != -1) {
			formViews.provinceField.setText(address.provinceName);
		} else formViews.provinceField.setText(null);
		if (address.cityId != -1) {
			formViews.cityField.setText(address.cityName);
		} else formViews.cityField.setText(null);
		if (address.districtId != -1) {
			formViews.districtField.setText(address.districtName);
		} else formViews.districtField.setText(null);
	}

	private void openProvinceScreen() {
		// The pickers write into the loaded address, so they wait for it.
		if (address == null) return;
		// Hides the keyboard before switching screens so it does not stay open over the picker
		// list.
		AppUtils.hideKeyboard(getActivity());

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		ProvinceFragment itemFragment = new ProvinceFragment();
		fragmentTransaction.setCustomAnimations(
				R.anim.nimation_enter,
				R.anim.nimation_leave,
				R.anim.nimation_leave_back,
				R.anim.nimation_enter_back);
		fragmentTransaction.replace(R.id.container, itemFragment);
		fragmentTransaction.addToBackStack(itemFragment.getClass().getName());
		fragmentTransaction.commit();
	}

	private void openCityScreen() {
		if (address == null) return;
		AppUtils.hideKeyboard(getActivity());

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		CityFragment itemFragment = new CityFragment();
		fragmentTransaction.setCustomAnimations(
				R.anim.nimation_enter,
				R.anim.nimation_leave,
				R.anim.nimation_leave_back,
				R.anim.nimation_enter_back);
		fragmentTransaction.replace(R.id.container, itemFragment);
		fragmentTransaction.addToBackStack(itemFragment.getClass().getName());
		fragmentTransaction.commit();
	}

	private void openDistrictScreen() {
		if (address == null) return;
		AppUtils.hideKeyboard(getActivity());

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		DistrictFragment itemFragment = new DistrictFragment();
		fragmentTransaction.setCustomAnimations(
				R.anim.nimation_enter,
				R.anim.nimation_leave,
				R.anim.nimation_leave_back,
				R.anim.nimation_enter_back);
		fragmentTransaction.replace(R.id.container, itemFragment);
		fragmentTransaction.addToBackStack(itemFragment.getClass().getName());
		fragmentTransaction.commit();
	}

	/**
	 * Without a connection, only a toast is shown. The form stays empty and needsLoad stays false,
	 * so the fetch is not retried until the fragment is destroyed.
	 */
	private void checkConnectionAndLoad() {
		// The session is created before the connection check, because the options menu reads it
		// even when the load cannot start.
		userSession = new SessionManager(getActivity());

		if (AppUtils.isNetworkAvailable(getActivity())) {
			fetchAddress();
		} else {
			Toast.makeText(
					getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void fetchAddress() {
		request = new StringRequest(Request.Method.POST,
				AppUtils.URL_VIEW_MY_USER_ADDRESS,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(LOG_TAG, String.format("[%s][%s] %s", "view_my_user_address",
								AppUtils.LOG_RESPONSE, response));
						try {
							JSONObject json = new JSONObject(response);
							boolean error = json.getBoolean(AppUtils.KEY_ERROR);

							if (! error) {
								// A null user_address ends the screen with RESULT_OK instead of
								// showing an empty form.
								if (! json.isNull("user_address")) {
									JSONObject userAddressJson = json.getJSONObject("user_address");
									address = new UserAddress(userAddressJson, 0);
									// Passes the loaded address to the host activity when it is an
									// AddressUpdActivity; other hosts do not get it.
									if (getActivity() instanceof AddressUpdActivity)
										((AddressUpdActivity) getActivity()).setUserAddress(address);

									showAddress();
								} else {
									getActivity().setResult(Activity.RESULT_OK);
									getActivity().finish();
								}
							} else {
								String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
								Log.e(LOG_TAG, String.format("[%s][%s] %s", "view_my_user_address",
										AppUtils.LOG_ERROR, message));

								Toast.makeText(
										getContext(), message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(LOG_TAG, String.format("[%s][%s] %s", "view_my_user_address",
								AppUtils.LOG_ERROR, error.getMessage()));
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put(AppUtils.KEY_TOKEN, userSession.getToken());
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(request, "view_my_user_address");
	}

	private void showAddress() {
		formViews.nameField.setText(address.fullName);
		formViews.addressField.setText(address.streetAddress);
		formViews.phoneField.setText(address.phoneNumber);
		fillFields();
	}

	private Boolean validateForm() {
		String error_empty = getString(R.string.form_error_empty);
		String error_min_length = getString(R.string.form_error_min_length);
		// Every field is checked, even after one has failed, so all errors show at once instead of
		// one per submit.
		Boolean valid = true;

		// Name Field
		String name = getString(R.string.my_user_address_form_name);
		Integer name_min_length = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
		// An empty field and a too-short field get different messages. error_empty takes only the
		// label; error_min_length also takes the minimum. For example, with a minimum of 3, "ab"
		// gets the min-length message.
		if (formViews.nameField.length() == 0) {
			formViews.nameLayout.setError(String.format(error_empty, name));
			valid = false;
		} else if (formViews.nameField.length() < name_min_length) {
			formViews.nameLayout.setError(String.format(error_min_length, name, name_min_length));
			valid = false;
		}

		// Address Field
		String addressLabel = getString(R.string.my_user_address_form_address);
		Integer address_min_length = getResources().getInteger(R.integer.my_user_address_form_address_min_length);
		if (formViews.addressField.length() == 0) {
			formViews.addressLayout.setError(String.format(error_empty, addressLabel));
			valid = false;
		} else if (formViews.addressField.length() < address_min_length) {
			formViews.addressLayout.setError(String.format(error_min_length, addressLabel, address_min_length));
			valid = false;
		}

		// Phone Number Field
		String phone_number = getString(R.string.my_user_address_form_phone_number);
		Integer phone_number_min_length = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);
		if (formViews.phoneField.length() == 0) {
			formViews.phoneLayout.setError(String.format(error_empty, phone_number));
			valid = false;
		} else if (formViews.phoneField.length() < phone_number_min_length) {
			formViews.phoneLayout.setError(String.format(error_min_length, phone_number, phone_number_min_length));
			valid = false;
		}

		// Province Field
		String province = getString(R.string.my_user_address_form_province);
		// Province, city and district are checked through the names stored in address, not through
		// the text fields; before address is loaded they count as empty.
		if (this.address == null || this.address.provinceName == null) {
			formViews.provinceLayout.setError(String.format(error_empty, province));
			valid = false;
		}

		// City Field
		String city = getString(R.string.my_user_address_form_city);
		if (this.address == null || this.address.cityName == null) {
			formViews.cityLayout.setError(String.format(error_empty, city));
			valid = false;
		}

		// District Field
		String district = getString(R.string.my_user_address_form_district);
		if (this.address == null || this.address.districtName == null) {
			formViews.districtLayout.setError(String.format(error_empty, district));
			valid = false;
		}

		return valid;
	}

	/**
	 * Initializes the contents of the Activity's standard options menu.  You
	 * should place your menu items in to <var>menu</var>.  For this method
	 * to be called, you must have first called {@link #setHasOptionsMenu}.  See
	 * {@link Activity#onCreateOptionsMenu(Menu) Activity.onCreateOptionsMenu}
	 * for more information.
	 *
	 * @param menu         The options menu in which you place your items.
	 * @see #setHasOptionsMenu
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Chooses between two menu resources by the session's icon setting. userSession must
		// already be set when the menu is built.
		menuInflater.inflate(userSession.useDarkIcons() ? R.menu.chk_black : R.menu.chk, menu);
	}

	/**
	 * Called to have the fragment instantiate its user interface view.
	 * This is optional, and non-graphical fragments can return null (which
	 * is the default implementation).  This will be called between
	 * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
	 *
	 * <p>If you return a View from here, you will later be called in
	 * {@link #onDestroyView} when the view is being released.
	 *
	 * @param layoutInflater     The LayoutInflater object that can be used to inflate
	 *                           any views in the fragment,
	 * @param viewGroup          If non-null, this is the parent view that the fragment's
	 *                           UI should be attached to.  The fragment should not add the view itself,
	 *                           but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 *                           from a previous saved state as given here.
	 * @return Return the View for the fragment's UI, or null.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = layoutInflater.inflate(R.layout.frag_user_frm, viewGroup, false);

		formViews = new FormViews(rootView, getActivity());
		// Stores the holder on the root view so code that has only the view can reach its fields.
		rootView.setTag(formViews);

		bindListeners();
		// onCreateView runs again when the user comes back from a province, city or district
		// screen, because those screens replace this one on the back stack. The flag keeps the
		// address from being fetched again and overwriting unsaved edits; onDestroy sets it back.
		if (needsLoad) {
			needsLoad = false;
			checkConnectionAndLoad();
		}

		return rootView;
	}

	/**
	 * Called when the fragment is no longer in use.  Marks the address to be
	 * loaded again the next time the view is created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		needsLoad = true;
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate).  You can use this method for any items
	 * for which you would like to do processing without those other
	 * facilities.
	 * <p/>
	 * <p>Derived classes should call through to the base class for it to
	 * perform the default menu handling.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.check:
				submitForm(item);
				break;
		}

		// Calls super even after handling the check item, so the base class still sees every
		// selection.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the fragment is visible to the user and actively running.
	 * This is generally tied to {@link android.app.Activity#onResume() Activity.onResume}
	 * of the containing Activity's lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Reloads the region fields from address on every resume, so the picker results show up
		// when this screen is visible again. address stays null until the first fetch succeeds, so
		// nothing is filled before then; a fetch that onStop cut off is sent again.
		if (address != null) fillFields();
		else if (request != null && request.isCanceled()) fetchAddress();
	}

	/**
	 * Called when the Fragment is no longer started.  This is generally
	 * tied to {@link android.app.Activity#onStop() Activity.onStop} of the containing
	 * Activity's lifecycle.
	 */
	@Override
	public void onStop() {
		// Cancels the pending fetch or update when the fragment stops, so Volley delivers no
		// callback that would touch the activity or views after that. A cancelled fetch is sent
		// again in onResume.
		if (request != null) request.cancel();
		super.onStop();
	}
}
