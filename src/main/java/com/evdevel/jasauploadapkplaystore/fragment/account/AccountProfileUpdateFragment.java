/*
 * Screen fragment that lets a signed-in user edit their account profile and replace the profile
 * photo. On first view creation it posts the session token to a profile endpoint and fills the
 * form from the returned account. The check item in the options menu validates email, name and
 * username, then posts the form fields. If that save succeeds and a cropped image was picked, a
 * second POST sends the image as an encoded string, and the hosting activity is finished with
 * RESULT_OK once the save, and the upload if any, succeeds. All three requests share the single
 * request field, which onStop cancels and onResume uses to decide whether to load again.
 */
package com.evdevel.jasauploadapkplaystore.fragment.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.AccountProfile;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProfileUpdateFragment extends Fragment {

    /**
     * The inflated form layout; it also carries the views holder as its tag.
     */
    private View rootView;
    /**
     * Uri of the photo cropped on this screen; null until the cropper returns RESULT_OK. When set,
     * a successful save goes on to uploadPhoto, and onResume shows it instead of the server photo.
     */
    private Uri imageUri;
    /**
     * The latest request built by fetchAccount, updateProfile or uploadPhoto; each one overwrites
     * it, so onStop cancels only the most recent request.
     */
    private StringRequest request;
    /**
     * Created in setupViews and not cancelable; it is shown only while the photo upload runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in loadProfile, so it stays null until a first onCreateView has loaded the profile;
     * the options menu, submit and every getParams read it.
     */
    private SessionManager session;
    /**
     * Account built by fetchAccount; null until a load succeeds, and onResume uses that null to
     * tell that a load was cut off.
     */
    private AccountProfile profile;
    /**
     * Widget holder rebuilt on each onCreateView.
     */
    private AccountProfileViews views;
    /**
     * True while the next onCreateView should load the profile; onCreate and onDestroy set it, and
     * onCreateView clears it just before loading.
     */
    private Boolean loadPending = true;
    /**
     * The check item of the save in flight; onStop enables it again when it cancels that save.
     */
    private MenuItem saveItem;

    /**
     * Tag used by the request log lines.
     */
    private static final String TAG = AccountProfileUpdateFragment.class.getSimpleName();

    /**
     * Holds the form widgets, looked up once per created view so the other methods read fields
     * instead of calling findViewById. The toolbar title comes from the activity's layout rather
     * than the fragment's, so the activity's toolbar must already be inflated when this is built.
     */
    public static class AccountProfileViews {
        public final TextView  toolbarTitle;
        public final ImageView photo;
        public final TextView  photoError;
        public final TextInputEditText       emailField;
        public final TextInputLayout emailLayout;
        public final TextInputEditText       nameField;
        public final TextInputLayout nameLayout;
        public final TextInputEditText       usernameField;
        public final TextInputLayout usernameLayout;
        public final TextInputEditText       phoneField;
        public final TextInputLayout phoneLayout;
        public final TextInputEditText       bioField;
        public final TextInputLayout bioLayout;
        public final CheckBox    subscribeBox;

        public AccountProfileViews (View rootView, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            photo       = (ImageView)        rootView.findViewById(R.id.account_photo);
            photoError  = (TextView)         rootView.findViewById(R.id.account_photo_error);
            emailField = (TextInputEditText)       rootView.findViewById(R.id.account_email);
            emailLayout = (TextInputLayout)  rootView.findViewById(R.id.account_email_layout);
            nameField   = (TextInputEditText)       rootView.findViewById(R.id.account_name);
            nameLayout  = (TextInputLayout)  rootView.findViewById(R.id.account_name_layout);
            usernameField  = (TextInputEditText)       rootView.findViewById(R.id.account_username);
            usernameLayout  = (TextInputLayout)  rootView.findViewById(R.id.account_username_layout);
            phoneField  = (TextInputEditText)       rootView.findViewById(R.id.account_phone);
            phoneLayout = (TextInputLayout)  rootView.findViewById(R.id.account_phone_layout);
            bioField    = (TextInputEditText)       rootView.findViewById(R.id.account_bio);
            bioLayout   = (TextInputLayout)  rootView.findViewById(R.id.account_bio_layout);
            subscribeBox = (CheckBox) rootView.findViewById(R.id.subscribe);
        }
    }

    /**
     * Registering for the options menu is what makes onCreateOptionsMenu add the check item; the
     * no-argument public constructor is also what the system uses to recreate the fragment.
     */
    public AccountProfileUpdateFragment() {
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Each new creation starts with a load pending, so the first onCreateView fetches the
        // profile.
        loadPending = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Marks the profile as needing a load again should this instance create its view once
        // more.
        loadPending = true;
    }

    @Override
    public void onStop () {
        // Only the latest request is cancelled; whichever of load, save or upload it is, none of
        // its callbacks will run.
        if (request != null) {
            request.cancel();
        }
        // A cancelled request runs no callback, so the dialog and the check item it would have
        // released are released here, and the user can save again on return.
        hideProgress();
        if (saveItem != null) saveItem.setEnabled(true);
        super.onStop();
    }

    @Override
    public void onResume () {
        super.onResume();
        // A profile load that onStop cut off is sent again.
        if (profile == null && request != null && request.isCanceled()) {
            fetchAccount();
        }
        // A freshly cropped photo wins over the server photo, so coming back from the cropper
        // shows the new image; FIT_XY stretches it to the view's bounds and the view's background
        // is cleared.
        if (imageUri != null) {
            views.photo.setImageURI(imageUri);
            views.photo.setScaleType(ImageView.ScaleType.FIT_XY);
            views.photo.setBackground(null);
        } else if (profile != null && profile.photo != null) {
            // With no new crop, the server photo is reloaded through Glide from PHOTO_URL followed
            // by the stored photo value, the same load populateFields makes after a fetch.
            String imagePath = AppUtils.PHOTO_URL + profile.photo;
            Glide.with(getContext())
                    .load(imagePath)
                    .apply(AppUtils.getImageOptions())
                    .into(views.photo);
            views.photo.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater menuInflater) {
        // Chooses the dark-icon menu or the default one from the session preference; this relies
        // on session having been set by loadProfile.
        menuInflater.inflate(session.useDarkIcons() ?
                R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Only the check item starts a save; the call still falls through to super, which handles
        // nothing here and returns false.
        if (item.getItemId() == R.id.check) {
            submit(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_act_prf_form, container, false);
        views = new AccountProfileViews(rootView, getActivity());
        rootView.setTag(views);
        // The dialog and listeners are set up before any request is sent, so the callbacks always
        // find a dialog to hide.
        setupViews();

        // The flag is cleared before loading, so a failed or offline load is not retried when the
        // view is rebuilt; only a load cut off by onStop is sent again, from onResume.
        if (loadPending) {
            loadPending = false;
            loadProfile();
        }

        return rootView;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the image cropper started from the photo click listener
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper packs its outcome into the returned intent; when the user cancels,
            // neither branch below runs and any earlier imageUri is kept.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Keeps the cropped file's Uri for onResume to display and uploadPhoto to send,
                // and hides the photo error text.
                imageUri = result.getUri();
                views.photoError.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a cropper error only a log line is written, and any earlier imageUri stays in
                // place.
                Exception error = result.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
            }
        }
    }

    /**
     * Disables the check item first so a second tap can't send a duplicate save while this one
     * runs; every path that sends no request enables it again at the end. Example: an empty name
     * makes validateForm return false, the name error shows, and the item is enabled again at
     * once.
     */
    private void submit(final MenuItem item) {
        item.setEnabled(false);
        saveItem = item;
        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    String name = views.nameField.getText().toString();
                    // The checkbox travels as "1" when checked and "0" otherwise, the same
                    // encoding populateFields reads back.
                    String subscribe = views.subscribeBox.isChecked() ? "1" : "0";
                    updateProfile(
                        item,
                        views.emailField.getText().toString(),
                        views.usernameField.getText().toString(),
                        name,
                        views.phoneField.getText().toString(),
                        views.bioField.getText().toString(),
                        subscribe
                    );
                    // the item is enabled again by the request callbacks
                    return;
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        item.setEnabled(true);
    }

    /**
     * Posts the edited fields to the update endpoint; the form parameters are built in getParams
     * when the queue sends the request, not here. On success the account's view_uid and name go to
     * uploadPhoto if a photo was cropped; otherwise the activity is finished with RESULT_OK. A
     * server error shows a toast and enables the item again; malformed JSON or a network error
     * only logs and enables it again.
     */
    private void updateProfile (final MenuItem item, final String email, final String username, final String name, final String phone, final String bio, final String subscribe) {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_PROFILE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_profile", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject json = new JSONObject(response);
                            // getBoolean throws JSONException when the error key is missing, which
                            // lands in the catch below.
                            boolean isError = json.getBoolean(AppUtils.KEY_ERROR);
                            if (! isError) {
                                // A null or absent account still counts as success and finishes
                                // the screen, with no photo upload.
                                if (! json.isNull("account")) {
                                    JSONObject account = json.getJSONObject("account");
                                    String viewUid = account.getString("view_uid");
                                    String name = account.getString("name");
                                    // The photo request sends the id and name the server returned,
                                    // not the form values.
                                    if (imageUri != null) {
                                        uploadPhoto(item, viewUid, name);
                                    } else {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String error = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_account_profile", AppUtils.LOG_ERROR, error));
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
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
                    public void onErrorResponse (VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "update_account_profile", AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                    }
                }) {

            @Override
            protected Map<String, String> getParams () {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // The language goes as its display name in the device locale, for example
                // "English" for an English locale.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("name", name);
                params.put("email", email);
                params.put("username", username);
                params.put("phone", phone);
                params.put("bio", bio);
                params.put("subscribe", subscribe);
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(request, "update_account_profile");
    }

    /**
     * Shows the progress dialog, then posts the cropped image; both callbacks hide the dialog
     * before anything else. Only a success response finishes the activity with RESULT_OK; an error
     * response, bad JSON or a network failure leave the screen open with the item enabled, so
     * tapping it again repeats the profile update before a new upload.
     */
    private void uploadPhoto (final MenuItem item, final String viewUid, final String name) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_ACCOUNT_PROFILE_PHOTO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String response) {
                        hideProgress();
                        Log.d(TAG, String.format("[%s][%s] %s", "save_account_profile_photo", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean isError = json.getBoolean(AppUtils.KEY_ERROR);
                            if (! isError) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String error = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "save_account_profile_photo", AppUtils.LOG_ERROR, error));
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
                    public void onErrorResponse (VolleyError error) {
                        hideProgress();
                        Log.e(TAG, String.format("[%s][%s] %s", "save_account_profile_photo", AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                    }
                }) {

            @Override
            protected Map<String, String> getParams () {
                // The extension comes from the Uri's path through a file Uri; a path ending in
                // ".jpg" yields "jpg", which is sent as image_type and also passed to the encoder.
                String file = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imageUri.getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // The bitmap is decoded here, while the request body is being built; if
                    // decoding throws, the error is only printed and bitmap stays null when it
                    // reaches encodeImage.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = AppUtils.encodeImage(bitmap, file);
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("name", name);
                params.put("view_uid", viewUid);
                params.put("image", image);
                params.put("image_type", file);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(request, "save_account_profile_photo");
    }

    /**
     * fetchAccount's getParams reads the token from the session built here. With no network only a
     * toast is shown and no request is created, so onResume finds nothing cancelled to send again.
     */
    private void loadProfile() {
        // the session is also needed by the options menu and the submit action
        session = new SessionManager(getActivity());
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchAccount();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token to the view endpoint and, on success, builds an AccountProfile from the
     * account object and fills the form. A null account finishes the screen with RESULT_OK; a
     * server error shows a toast, and bad JSON or a network error only logs, leaving profile null.
     */
    private void fetchAccount () {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_ACCOUNT_PROFILE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_account_profile", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean isError = json.getBoolean(AppUtils.KEY_ERROR);
                            if (!isError) {
                                if (!json.isNull("account")) {
                                    JSONObject object = json.getJSONObject("account");
                                    profile = new AccountProfile(object, 1);
                                    populateFields();
                                }
                                else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String error = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_account_profile", AppUtils.LOG_ERROR, error));
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "view_account_profile", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            @Override
            protected Map<String, String> getParams () {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(request, "view_account_profile");
    }

    /**
     * Copies the loaded profile into the form and locks fields the user may not change: username
     * once its change count is above zero, and email whenever the profile has one. The box is
     * checked only when subscribe equals 1; for example 0 or 2 leave it unchecked.
     */
    private void populateFields() {
        views.nameField.setText(profile.name);
        views.emailField.setText(profile.email);
        views.usernameField.setText(profile.username);
        views.phoneField.setText(profile.phone);
        views.bioField.setText(profile.bio);
        views.subscribeBox.setChecked(profile.subscribe == 1);

        if (profile.usernameChangeCount > 0)
            views.usernameField.setEnabled(false);
        if (profile.email != null)
            views.emailField.setEnabled(false);

        // A profile without a photo leaves the image view as the layout set it.
        if (profile.photo != null) {
            String imagePath = AppUtils.PHOTO_URL + profile.photo;
            Glide.with(getContext())
                .load(imagePath)
                .apply(AppUtils.getImageOptions())
                .into(views.photo);
        }
    }

    /**
     * Checks email, name and username in that order without stopping at the first failure, so
     * every bad field shows its error at once. Each field gets the empty-field message when its
     * length is 0, else the min-length message when shorter than its integer resource; with a
     * minimum of 3, "ab" gets the min-length message filled with the field label and 3. Phone and
     * bio are not checked, and errors are cleared by the text watchers rather than here.
     */
    private Boolean validateForm() {
        String format;
        Boolean isValid = true;
        // A format string with one slot, which each check fills with its field label.
        String formError = getString(R.string.form_error_empty);

        String field     = getString(R.string.account_profile_form_email);
        int    minLength = getResources().getInteger(R.integer.account_profile_form_email_min_length);
        if (views.emailField.length() == 0) {
            format = String.format(formError, field);
            views.emailLayout.setError(format);
            isValid = false;
        } else if (views.emailField.length() < minLength) {
            format = String.format(getString(R.string.form_error_min_length), field, minLength);
            views.emailLayout.setError(format);
            isValid = false;
        }

        field     = getString(R.string.account_profile_form_name);
        minLength = getResources().getInteger(R.integer.account_profile_form_name_min_length);
        if (views.nameField.length() == 0) {
            format = String.format(formError, field);
            views.nameLayout.setError(format);
            isValid = false;
        } else if (views.nameField.length() < minLength) {
            format = String.format(getString(R.string.form_error_min_length), field, minLength);
            views.nameLayout.setError(format);
            isValid = false;
        }

        field     = getString(R.string.account_profile_form_username);
        minLength = getResources().getInteger(R.integer.account_profile_form_username_min_length);
        if (views.usernameField.length() == 0) {
            format = String.format(formError, field);
            views.usernameLayout.setError(format);
            isValid = false;
        } else if (views.usernameField.length() < minLength) {
            format = String.format(getString(R.string.form_error_min_length), field, minLength);
            views.usernameLayout.setError(format);
            isValid = false;
        }

        return isValid;
    }

    /**
     * Sets the toolbar title, creates the progress dialog and wires the photo and text listeners;
     * it runs once per created view.
     */
    private void setupViews () {
        views.toolbarTitle.setText(getString(R.string.account_profile_update_toolbar_title));
        progressDialog = new ProgressDialog(getActivity());
        // Back can't dismiss the dialog, so it stays up until an upload callback or onStop hides
        // it.
        progressDialog.setCancelable(false);

        views.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {

                // Aspect ratio and output size come from integer resources, so the crop shape
                // changes without touching this code.
                int aspectX  = getResources().getInteger(R.integer.account_profile_photo_aspect_x);
                int aspectY  = getResources().getInteger(R.integer.account_profile_photo_aspect_y);
                int outputX  = getResources().getInteger(R.integer.account_profile_photo_output_x);
                int outputY  = getResources().getInteger(R.integer.account_profile_photo_output_y);

                // opens the image cropper; the result arrives in onActivityResult
                CropImage.activity()
                    .setAspectRatio(aspectX, aspectY)
                    .setRequestedSize(outputX, outputY)
                    .start(getContext(), AccountProfileUpdateFragment.this);
            }
        });

        // Any edit of the name turns its layout's error display off, removing the message
        // validateForm set; the next failed setError turns it back on.
        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                views.nameLayout.setErrorEnabled(false);
            }
        });
        // Same as for the name: an edit of the email clears its error display.
        views.emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                views.emailLayout.setErrorEnabled(false);
            }
        });

        // Same again for the username field.
        views.usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                views.usernameLayout.setErrorEnabled(false);
            }
        });

    }

    /**
     * Checks isShowing first so a repeated call does not show the dialog twice.
     */
    private void showProgress() {
        if (! progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog is not showing, so onStop and both upload callbacks can each
     * call it.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
