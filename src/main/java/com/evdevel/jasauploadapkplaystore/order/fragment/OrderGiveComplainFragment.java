/*
 * Collects a complaint note and up to five cropped images for one order. It sends the note, then
 * uploads each chosen image, and opens the submitted screen once every upload has answered, or at
 * once when no image was chosen. validateAndSubmit checks the note, network and login and disables
 * the button before submitComplain posts. The success reply supplies a view_uid that each
 * uploadImage call sends with its image. onActivityResult fills imageUris, shared with
 * UploadImageAdapter, at the slot chosen through setImagePosition. pendingUploads, the progress
 * dialog and navigateToNext together decide when to leave.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderSubmittedActivity;
import com.evdevel.jasauploadapkplaystore.adapter.order.UploadImageAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGiveComplainFragment extends Fragment {
	private ComplainViewHolder viewHolder;

    private View rootView;
    private SessionManager session;

    /**
     * Holds the most recent request of either kind: submitComplain sets it and each uploadImage
     * replaces it.
     */
    private StringRequest request;
    private ProgressDialog progressDialog;

    /**
     * viewUid is null until the complaint reply arrives, and uploads only start after it is set.
     */
    private String uniqueId, viewUid;

    /**
     * Five slots indexed by pager position, with null marking an empty slot. The same array object
     * is given to the adapter, so writes here show once the adapter is set again.
     */
    private Uri[] imageUris;
    private UploadImageAdapter imageAdapter;
    /**
     * Slot that the next crop result fills; saved in the instance state under "image_index".
     */
    private int imagePosition;

    // true while the image at that index is still being uploaded
    private boolean[] pendingUploads;
    // the upload request of each image, so that onStop cancels them all
    private StringRequest[] uploadRequests = new StringRequest[5];

    private static final String TAG = OrderGiveComplainFragment.class.getSimpleName();

    /**
     * Posts the note with the token, language and order id. An error reply, a bad reply or a
     * failure re-enables the button so the user can retry. Success starts one upload per filled
     * slot and then calls navigateToNext.
     */
    private void submitComplain(final String note) {
        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_ORDER_GIVE_COMPLAIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,
                                String.format("[%s][%s] %s",
                                        "order_give_complain",
                                        AppUtils.LOG_RESPONSE,
                                        response));

                        try {
                            JSONObject jRoot = new JSONObject(response);
                            boolean error = jRoot.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                String errorMessage = jRoot.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG,
                                        String.format("[%s][%s] %s",
                                                "order_give_complain",
                                                AppUtils.LOG_ERROR,
                                                errorMessage));

                                viewHolder.giveComplainButton.setEnabled(true);
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                // getString throws when view_uid is absent; the catch re-enables
                                // the button and no upload starts.
                                viewUid = jRoot.getString("view_uid");

                                // Every slot is set before navigateToNext runs. For example,
                                // images in slots 0 and 3 give {true,false,false,true,false}.
                                pendingUploads = new boolean[5];
                                for (int i = 0; i < 5; ++i) {
                                    if (imageUris[i] != null) {
                                        pendingUploads[i] = true;
                                        uploadImage(i);
                                    } else {
                                        pendingUploads[i] = false;
                                    }
                                }

                                // With at least one image, the dialog is showing and a flag is
                                // still set, so this returns at once. With no images the dialog
                                // never showed, and the user moves on immediately.
                                navigateToNext();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.giveComplainButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,
                                String.format("[%s][%s] %s",
                                        "order_give_complain",
                                        AppUtils.LOG_ERROR,
                                        error.getMessage()));
                        viewHolder.giveComplainButton.setEnabled(true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN,
                        session.getToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("unique_id",
                        uniqueId);
                params.put("note",
                        note);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "order_give_complain");
    }

    /**
     * Must run after the view holder exists. It builds the session, a dialog the user cannot
     * dismiss, and the five-slot array the pager adapter displays.
     */
    private void setup() {
        session = new SessionManager(getContext());

        viewHolder.toolbarTitle.setText(getString(R.string.order_give_complain_title));
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        imageUris = new Uri[5];
        imageAdapter = new UploadImageAdapter(getContext(), imageUris, this);
        viewHolder.imagePager.setAdapter(imageAdapter);

        viewHolder.giveComplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
        AppUtils.applyTextStyle(getContext(), viewHolder.giveComplainButton);
    }

    /**
     * Uploads one slot. Every outcome, whether a server error, a bad reply or a network failure,
     * clears that slot and calls navigateToNext, so a failed image still counts as done.
     */
    private void uploadImage(final int position) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        // Shown only once; each later upload just sets the message again.
        showProgress();

        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_SAVE_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,
                                String.format("[%s][%s] %s",
                                        "save_image",
                                        AppUtils.LOG_RESPONSE,
                                        response));

                        try {
                            JSONObject jRoot = new JSONObject(response);
                            boolean error = jRoot.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                String errorMessage = jRoot.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG,
                                        String.format("[%s][%s] %s",
                                                "save_image",
                                                AppUtils.LOG_ERROR,
                                                errorMessage));

                                viewHolder.giveComplainButton.setEnabled(true);
                            }
                            // Cleared after an error reply as well as after success.
                            pendingUploads[position] = false;
                            navigateToNext();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.giveComplainButton.setEnabled(true);
                            pendingUploads[position] = false;
                            navigateToNext();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,
                                String.format("[%s][%s] %s",
                                        "save_image",
                                        AppUtils.LOG_ERROR,
                                        error.getMessage()));
                        viewHolder.giveComplainButton.setEnabled(true);
                        pendingUploads[position] = false;
                        navigateToNext();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Reading and encoding happen inside getParams, when Volley builds the body. The
                // extension comes from the file-URL form of the path, so ".../crop.jpg" gives
                // "jpg".
                String imagePath = imageUris[position].getPath();
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagePath))
                        .toString());

                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                            imageUris[position]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String imgStr = AppUtils.encodeImage(bitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN,
                        session.getToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("unique_id",
                        uniqueId);
                params.put("view_uid",
                        viewUid);
                params.put("image",
                        imgStr);
                params.put("image_type",
                        extension);
                // Slot index sent as a decimal string, 0 to 4.
                params.put("position",
                        String.valueOf(position));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "save_image");
        // Stored per slot because the request field keeps only the last upload, and onStop needs
        // every one.
        uploadRequests[position] = request;
    }

    /**
     * The button is disabled first so a second tap cannot submit twice. Each failing branch
     * re-enables it, and on the sending path the request callbacks re-enable it.
     */
    private void validateAndSubmit() {
        viewHolder.giveComplainButton.setEnabled(false);

        // Only an empty note is rejected; a note of spaces counts as text.
        if (viewHolder.complainNote.getText().length() > 0) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    submitComplain(viewHolder.complainNote.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.giveComplainButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.giveComplainButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.order_give_complain_no_complain, Toast.LENGTH_SHORT).show();
            viewHolder.giveComplainButton.setEnabled(true);
        }
    }

    // Leaves the screen once no image upload is pending any more.
    private void navigateToNext() {
        // A showing dialog means uploads were started, so it waits until all five flags are clear.
        // Without the dialog it leaves at once. pendingUploads is created in submitComplain before
        // the first call.
        if (progressDialog.isShowing()) {
            boolean finish = true;
            for (int i = 0; i < 5; ++i) {
                if (pendingUploads[i]) {
                    finish = false;
                }
            }

            if (!finish) {
                return;
            }

            progressDialog.dismiss();

            Intent in = new Intent(getContext(), OrderSubmittedActivity.class);
            startActivity(in);
            // Finishing the host activity means Back does not return to the complaint form.
            getActivity().finish();
        } else {
            progressDialog.dismiss();

            Intent in = new Intent(getContext(), OrderSubmittedActivity.class);
            startActivity(in);
            getActivity().finish();
        }
    }

    private void showProgress() {
        // Keeps a second upload from calling show on a dialog that is already open.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    
    /**
     * Public because the adapter is handed this fragment; it selects the slot the next crop result
     * fills.
     */
    public void setImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 203 = crop request, 204 = crop error result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // Only a successful crop writes the slot; a cancelled crop leaves it as it was.
                imageUris[imagePosition] = resultUri;

                // Setting the same adapter again makes the pager rebuild its pages, so the new
                // image appears.
                viewHolder.imagePager.setAdapter(imageAdapter);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(AppUtils.LOG_TAG, String.valueOf(error.getMessage()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ord_gv_cmp, container, false);

        viewHolder = new ComplainViewHolder(rootView,
                getActivity());
        rootView.setTag(viewHolder);

        uniqueId = getActivity().getIntent().
                getStringExtra(AppUtils.EXTRA_ORDER_ID);

        setup();

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the chosen slot so a crop result that arrives after recreation fills the
            // slot the user picked.
            imagePosition = savedInstanceState.getInt("image_index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("image_index",
                imagePosition);
    }

    public static class ComplainViewHolder {

        public final TextView toolbarTitle;
        public final Button giveComplainButton;
        public final EditText complainNote;
        public final ViewPager imagePager;

        public ComplainViewHolder(View rootView, Activity activity) {
            // Looked up in the activity, so the host layout must contain toolbar_title.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            giveComplainButton = (Button) rootView.findViewById(R.id.button_give_complain);
            complainNote = (EditText) rootView.findViewById(R.id.give_complain_note);
            imagePager = (ViewPager) rootView.findViewById(R.id.image_pager);
        }
    }

    @Override
    public void onStop() {
        // Cancels the complaint and every image upload still in flight. Their callbacks then
        // never run, so the dialog and the button are set back here for the user to send again.
        if (request != null) {
            request.cancel();
            for (StringRequest upload : uploadRequests) {
                if (upload != null) {
                    upload.cancel();
                }
            }
            progressDialog.dismiss();
            viewHolder.giveComplainButton.setEnabled(true);
        }
        super.onStop();
    }

}
