/*
 * Drives checkout of one service item. onCreateView reads the item view uid and note from the host
 * activity's Intent and, on first creation only, makes a Cart order with paymentType -1 and hands
 * it to a CartServiceActivity host. The date and time pickers store the choice in calendar and in
 * hour and minute and write it into the date and time fields. validateForm checks those fields,
 * the network, the login and the payment type, then submitCheckout posts them with the phone, note
 * and payment type. The payment type screen replaces this fragment in the container, and onResume
 * shows the order's payment name on return.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutResultActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartServiceActivity;
import com.evdevel.jasauploadapkplaystore.model.Cart;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

/**
 * Screen for checking out a service item: the user picks a date, a time and a payment type and may
 * add phone and note before the order is posted; on success CheckoutResultActivity opens with the new order's
 * unique id.
 */
public class CartServiceFragment extends Fragment {
    private static final String TAG = CartServiceFragment.class.getSimpleName();

    // UI references.
    private View rootView;
    private ViewHolder views;
    /**
     * Holds the picked date; it starts at the current date and time, which is also where the date
     * picker opens before any pick. Only its year, month and day are ever set.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * -1 means no time has been picked, and the time picker then opens at the resource defaults.
     * Once a time is picked, these are posted as plain numbers, e.g. 9 and 5, not as the "09:05"
     * shown in the field.
     */
    private int hour = -1;
    private int minute = -1;
    /**
     * Set false by the first onCreateView and reset by onDestroy, so a view recreated from the
     * back stack keeps the existing order.
     */
    private Boolean firstLoad = true;
    /**
     * Read again from the host Intent on each view creation; note only seeds the order and note
     * field the first time.
     */
    private String itemViewUid, note;
    /**
     * Assigned in setupViews on each view creation; it provides the login check and the token sent
     * with the checkout.
     */
    private SessionManager session;

    /**
     * Shared with a CartServiceActivity host through setItem; a paymentType of -1 means no payment
     * type has been set yet.
     */
    private Cart order;
    /**
     * Only the checkout assigns this, so it stays null until the first submit.
     */
    private StringRequest request;

    /**
     * Runs on every view creation, so each freshly inflated view gets its own listeners.
     */
    private void setupViews() { // Mengatur tampilan
        session = new SessionManager(getContext());
        views.toolbarTitle.setText(getString(R.string.cart_service_view_title));

        // Listener untuk DatePickerDialog
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is zero-based, the same as Calendar.MONTH, so it is stored
                // unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                // Clears the empty-field error that validateForm may have set on the date.
                views.dateLayout.setErrorEnabled(false);
                updateDateText();
            }
        };

        views.dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the calendar's current fields, so a second pick starts from the date
                // chosen last.
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        views.timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mengiatur jam.
                int initialHour = hour != -1 ? hour :
                        getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_hour);

                // Mengatur menit.
                int initialMinute = minute != -1 ? minute :
                        getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_minute);

                // Mendefinisikan objek timepicker
                TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        hour = hourOfDay;
                        minute = minuteOfHour;

                        // %02d pads each part to two digits, e.g. hour 9 and minute 5 show as
                        // "09:05"; the picker is created in 24-hour mode.
                        views.timeView.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                        // Clears the empty-field error that validateForm may have set on the time.
                        views.timeLayout.setErrorEnabled(false);
                    }
                }, initialHour, initialMinute, true);

                // Mengubah judul timePicker
                timePicker.setTitle(getContext().getString(R.string.cart_service_time_picker));

                // Menampilkan timePicker
                timePicker.show();
            }
        });

        views.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();

            }
        });

        views.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentTypeFragment();
            }
        });

        AppUtils.applyTextStyle(getContext(), views.paymentTypeButton);
        AppUtils.applyViewStyle(getContext(), views.checkoutButton);
    }

    /**
     * The pattern comes from a string resource but is applied with Locale.US, so any month or day
     * names in it come out in English whatever the device language. This text is also the value
     * posted as date.
     */
    private void updateDateText() {
        String format = getString(R.string.cart_service_form_date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

        views.dateView.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Checks the date, network, login, time and payment type in that order. The else-if chain
     * stops at the first failure, so each tap shows at most one error or toast. Date and time are
     * judged only by whether their text fields are empty.
     */
    private void validateForm() {
        String requiredForm = getString(R.string.form_error_empty);

        Boolean validForm = true;

        if (views.dateView.getText().toString().length() == 0) {
            // Tanggal layanan.
            validForm = false;
            String field = getString(R.string.cart_service_form_date);
            // requiredForm is a format string that takes the field's label, filled here with the
            // date label and below with the time label.
            views.dateLayout.setError(String.format(requiredForm, field));
        } else if (!AppUtils.isNetworkAvailable(getActivity())) {
            validForm = false;
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!session.isLoggedIn()) {
            validForm = false;
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (views.timeView.getText().toString().length() == 0) {
            // Waktu layanan.
            validForm = false;
            String field = getString(R.string.cart_service_form_time);
            views.timeLayout.setError(String.format(requiredForm, field));
        } else if (order.paymentType == -1) {
            // Jenis pembayaran
            validForm = false;
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        }

        if (validForm) {
            submitCheckout();
        }
    }

    private void submitCheckout() {
        // Menonaktifkan tombol periksa.
        views.checkoutButton.setEnabled(false);

        // On success the result screen opens with the server's order unique id, and the host
        // activity finishes so Back does not return to this checkout. Each failure path below
        // enables the button again.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_CHECKOUT_SERVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "checkout_service", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    Boolean error = json.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        JSONObject orderJson = json.getJSONObject("order");
                        Intent intent = new Intent(getContext(), CheckoutResultActivity.class);
                        intent.putExtra(AppUtils.EXTRA_ORDER_ID, orderJson.getString("unique_id"));
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        String errorMessage = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "checkout_service", AppUtils.LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        views.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not JSON or lacks a read field gets a generic toast,
                    // while a server-reported error shows the server's own message.
                    Toast.makeText(getContext(), R.string.cart_checkout_error, Toast.LENGTH_SHORT).show();
                    views.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "checkout_service", AppUtils.LOG_ERROR, error.getMessage()));
                views.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so the date, phone and note are read
                // from their fields at send time.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // Sends the name of the default locale's language in that same locale, e.g.
                // "English", not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                params.put("item_view_uid", itemViewUid);
                params.put("date", views.dateView.getText().toString());
                params.put("hour", String.valueOf(hour));
                params.put("minute", String.valueOf(minute));
                params.put("phone", views.phoneView.getText().toString());
                params.put("note", views.noteView.getText().toString());
                params.put("payment_type", String.valueOf(order.paymentType));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "checkout_service");
    }

    /**
     * The keyboard is hidden first so it does not stay over the new screen. Because the
     * transaction goes on the back stack, Back brings this fragment's view back through
     * onCreateView and onResume with firstLoad already false.
     */
    private void openPaymentTypeFragment() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        PaymentTypeFragment fragment = new PaymentTypeFragment();

        transaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Menampilkan pembayaran yang dipilih pada pesanan.
     */
    private void showOrderInfo() {
        // Leaves the field as it is until a payment name has been set on the order.
        if (order.paymentName != null) {
            views.paymentView.setText(order.paymentName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ment_crt_svc, container, false);
        // The activity is passed as well because the toolbar title is looked up in the host's
        // layout.
        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        /*
         * Mendapatkan data salinan item cart dari {@link android.content.Intent}.
         */
        Intent intent = getActivity().getIntent();
        itemViewUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);
        note = intent.getStringExtra(AppUtils.EXTRA_NOTE);

        setupViews();

        // Only the first creation makes the order; later recreations keep the existing order and
        // its chosen payment type.
        if (firstLoad) {
            firstLoad = false;

            // Membuat objek item cart yang baru.
            order = new Cart();
            order.paymentType = -1;
            order.note = note;
            views.noteView.setText(note);

            // Only a CartServiceActivity host receives the order; under any other activity it
            // stays inside this fragment.
            if (getActivity() instanceof CartServiceActivity) {
                ((CartServiceActivity) getActivity()).setItem(order);
            }
        }

        // View yang akan ditmpilkan.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // order is null only before the first onCreateView; after a return from the payment type
        // screen, this shows the chosen payment's name.
        if (order != null) {
            showOrderInfo();
        }
    }

    @Override
    public void onStop() {
        // Cancels any checkout still running so its callback never touches views or finishes the
        // activity after the screen has stopped; the checkout button comes back, as its callbacks
        // would bring it back.
        if (request != null) {
            request.cancel();
            // Enabled again here because a cancelled request never reaches the callbacks that
            // would have done it.
            views.checkoutButton.setEnabled(true);
        }
        super.onStop();
    }

    // ViewHolder Pattern
    public static class ViewHolder {
        /**
         * Looked up through the activity rather than the inflated view, because the toolbar
         * belongs to the host.
         */
        public final TextView toolbarTitle;
        /**
         * Their errors are set by validateForm and cleared when the matching picker delivers a
         * value.
         */
        public final TextInputLayout dateLayout, timeLayout;
        public final EditText dateView, timeView, phoneView, noteView;
        public final Button checkoutButton;

        public final TextInputLayout paymentLayout;
        public final TextInputEditText paymentView;
        public final Button paymentTypeButton;

        /**
         * Each field is found once for each inflated view. A type cast fails if an id points at a
         * view of another class.
         */
        public ViewHolder(View v, Activity a) {
            toolbarTitle = (TextView) a.findViewById(R.id.toolbar_title);

            dateLayout = (TextInputLayout) v.findViewById(R.id.date_layout);
            timeLayout = (TextInputLayout) v.findViewById(R.id.time_layout);

            dateView = (EditText) v.findViewById(R.id.date);
            timeView = (EditText) v.findViewById(R.id.time);
            phoneView = (EditText) v.findViewById(R.id.phone);

            noteView = (EditText) v.findViewById(R.id.note);

            checkoutButton = (Button) v.findViewById(R.id.button_checkout);

            paymentLayout = (TextInputLayout) v.findViewById(R.id.input_payment_type_layout);
            paymentView = (TextInputEditText) v.findViewById(R.id.payment);
            paymentTypeButton = (Button) v.findViewById(R.id.cart_payment_type_button);
        }
    }
}
