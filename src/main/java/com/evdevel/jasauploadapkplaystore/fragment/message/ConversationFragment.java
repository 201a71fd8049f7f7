package com.evdevel.jasauploadapkplaystore.fragment.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.adapter.message.MessageAdapter;
import com.evdevel.jasauploadapkplaystore.model.MessageParser;
import com.evdevel.jasauploadapkplaystore.model.Participant;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation fragment showing the conversation
 * between two participants.
 */

public class ConversationFragment extends Fragment {

    private static final String TAG = ConversationFragment.class.getSimpleName();

    /**
     * Caches the fragment's views. The title comes from the activity toolbar rather than from the
     * fragment layout, so the activity must already be created when this is built.
     */
    public static class ViewHolder {
        public final TextView title;
        public final EditText messageInput;
        public final ImageButton photoButton;
        public final ImageButton sendButton;
        public final ListView messageList;

        public ViewHolder(View view, Activity activity) {
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            messageInput = (EditText) view.findViewById(R.id.msg_input);
            photoButton = (ImageButton) view.findViewById(R.id.btn_photo);
            sendButton = (ImageButton) view.findViewById(R.id.btn_send);
            messageList = (ListView) view.findViewById(R.id.list);
        }
    }

    private ViewHolder views;
    private ProgressDialog progressDialog;
    private View rootView;
    private MessageAdapter adapter;
    private ArrayList<MessageParser> messages;
    private SessionManager session;
    /**
     * Holds only the latest request of any kind.
     */
    private StringRequest request;
    /**
     * Every request sent since the last stop, so that onStop cancels them all.
     */
    private ArrayList<StringRequest> requests = new ArrayList<>();
    private Participant fromUser;
    private Participant toUser;
    /**
     * Boxed Boolean fields, and keyboardVisible is only written here, never read.
     */
    private Boolean firstLoad = true;
    private Boolean keyboardVisible = false;
    private String fromViewUid;
    private String toViewUid;
    private int fromType;
    private int toType;

    /**
     * If the user is online then upload image, otherwise show error.
     *
     * @param imageUri The image uri
     */
    private void uploadImageIfConnected(Uri imageUri) {
        // Checks connectivity before each network action and shows a short toast when offline,
        // instead of queueing the request.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            uploadImage(imageUri);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show on-screen progress dialog.
     */
    private void showProgress() {
        // The isShowing guard makes repeated show calls harmless. hideProgress mirrors it.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Hide the on-screen progress dialog.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Scrolls to the last message of the listview.
     */
    private void scrollToBottom(Boolean smooth) {
        if (adapter != null) {
            // On an empty list this selects position -1. The adapter null check only protects
            // calls made before the first conversation is shown, such as the keyboard listener
            // firing early.
            views.messageList.setSelection(adapter.getCount() - 1);
        }
    }

    /**
     * Constructs and shows the conversation information in the chat box.
     *
     * @param message The conversation message json
     * @throws JSONException
     */
    private void showConversation(JSONObject message) throws JSONException {
        // Setup title
        final String title = message.getString("title");
        // getString throws JSONException for missing keys. Every field read in this method is
        // therefore required, and a failure partway leaves the title or participants already
        // updated.
        views.title.setText(title);

        // Setup from user
        final String fromName  = message.getString("from_name");
        final String fromImage = message.getString("from_image");
        final int fromType     = message.getInt("from_type");
        // Builds the local fromType and toType from the response. These shadow the fields, so the
        // fields sent in later requests still come from the intent.
        fromUser = new Participant(fromName, fromImage, fromType);

        // Setup to user
        final String toName  = message.getString("to_name");
        final String toImage = message.getString("to_image");
        final int toType     = message.getInt("to_type");
        toUser = new Participant(toName, toImage, toType);

        // Setup messages
        messages = MessageParser.parseArray(message.getJSONArray("messages"));
        // The parsed array is reversed before it is handed to the adapter, so the last position
        // holds the message that scrollToBottom targets as the latest one.
        Collections.reverse(messages);
        // Each response builds a new adapter over a freshly parsed list, replacing the previous
        // one instead of updating it. The current request and this fragment are passed in so the
        // adapter can call back, for example into deleteMessage.
        adapter = new MessageAdapter(getContext(), R.layout.limel, messages,
                fromUser, toUser, session, request, this);
        views.messageList.setAdapter(adapter);

        // Scroll to the last message
        scrollToBottom(false);
    }

    private void uploadImage(final Uri imageUri) {
        // Show progress dialog
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        // Setup request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPLOAD_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hide progress dialog
                        hideProgress();

                        // Log the response
                        Log.d(TAG, String.format("[%s][%s] %s", "upload_image",
                                AppUtils.LOG_RESPONSE, response));

                        try {
                            // Convert to JSON object
                            JSONObject jResponse = new JSONObject(response);

                            // Response error
                            boolean error = jResponse.getBoolean(AppUtils.KEY_ERROR);
                            // Upload errors are only logged, not shown on screen. The progress
                            // dialog has already been hidden above whether or not the upload
                            // succeeded.
                            if (error) {
                                // Log the error message
                                String errorMessage = jResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "upload_image",
                                        AppUtils.LOG_ERROR, errorMessage));
                            } else if (!jResponse.isNull("message")) {
                                // Get the conversation
                                final JSONObject message = jResponse.getJSONObject("message");

                                // Show the conversation
                                showConversation(message);
                            }
                        } catch (JSONException e) {
                            // A malformed or incomplete response, such as a missing error flag or
                            // a missing participant field, ends here. The conversation shown is
                            // left as it was.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hide the progress dialog
                hideProgress();

                // Log the error message
                Log.e(TAG, String.format("[%s][%s] %s", "upload_image",
                        AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            // Add request parameters
            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the URI path and then sent as image_type. If the
                // path has no recognisable extension the value may be empty or null, and it is
                // passed on to encodeImage and the parameters unchanged.
                String imageType = MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(new File(imageUri.getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // getParams runs on the request's worker thread when the body is built, so
                    // decoding and scaling happen off the UI thread. If decoding throws
                    // IOException, bitmap stays null and still goes to encodeImage.
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(), imageUri);
                    // Scales the photo down to the configured maximum width and height before
                    // encoding, which keeps the upload body small.
                    bitmap = AppUtils.scaleBitmap(bitmap,
                            getResources().getInteger(R.integer.message_photo_max_width),
                            getResources().getInteger(R.integer.message_photo_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String image = AppUtils.encodeImage(bitmap, imageType);

                // Add the parameters
                Map<String, String> params = new HashMap<>();
                // Every request sends the same participant identity fields: token, language, both
                // types and both view uids. The server responds with the whole conversation, which
                // is then redrawn in full.
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // Sends the display name of the default locale's language in the current locale,
                // not a language code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);
                params.put("image", image);
                params.put("image_type", imageType);

                return params;
            }
        };

        // Make the request
        AppController.getInstance().addToRequestQueue(request, "upload_image");
        requests.add(request);
    }

    /**
     * If the user is online then send message, otherwise show error.
     *
     * @param input The message
     */
    private void sendMessageIfConnected(String input) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            sendMessage(input);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up the UI.
     */
    private void setupViews() {
        // Session manager
        session = new SessionManager(getActivity());

        // Progress dialog
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so a running upload cannot be dismissed by the user. Only the response
        // or error callbacks hide it, or onStop when it cancels the upload.
        progressDialog.setCancelable(false);

        // Set listener to photo button
        views.photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the cropper activity with this fragment as the target, so the result
                // returns to onActivityResult here.
                CropImage.activity().start(getContext(), ConversationFragment.this);
            }
        });

        // Set listener to send button
        views.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is never sent, but whitespace-only text passes this check.
                if (views.messageInput.getText().length() > 0) {
                    sendMessageIfConnected(views.messageInput.getText().toString());
                }
            }
        });

        // Listen to the keyboard visibility
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // The difference between the full root view height and the visible window frame is
                // treated as the keyboard height. A gap above 500 pixels counts as the keyboard
                // being shown, so on a 1920 pixel screen with a visible frame of 1100 the gap of
                // 820 marks it visible.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) {
                    keyboardVisible = true;
                    // Jumps to the newest message whenever a layout pass finds the keyboard open,
                    // so the last message stays above the keyboard. This runs on every global
                    // layout while it is open, not only when it first appears.
                    scrollToBottom(true);
                } else {
                    keyboardVisible = false;
                }
            }
        });

        // Style the buttons
        AppUtils.styleImageButton(getContext(), views.photoButton);
        AppUtils.styleImageButton(getContext(), views.sendButton);

        // Theme
        if (session.useDarkIcons()) {
            views.photoButton.setImageResource(R.drawable.ic_photo_black);
            views.sendButton.setImageResource(R.drawable.send_black);
        }
    }

    private void removeMessage(final String viewUid) {
        // Setup request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_REMOVE_MESSAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Log the response
                        Log.d(TAG, String.format("[%s][%s] %s", "remove_message", AppUtils.LOG_RESPONSE, response));

                        try {
                            // Convert to JSON object
                            JSONObject jResponse = new JSONObject(response);

                            // Response error
                            boolean error = jResponse.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                // Log the error message and show on-screen toast
                                String errorMessage = jResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "remove_message",
                                        AppUtils.LOG_ERROR, errorMessage));
                                // Unlike upload errors, remove errors are also shown to the user.
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else if (!jResponse.isNull("message")) {
                                // Get the conversation
                                final JSONObject message = jResponse.getJSONObject("message");

                                // Show the conversation
                                showConversation(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log the error message
                Log.e(TAG, String.format("[%s][%s] %s", "remove_message", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            // Add request parameters
            @Override
            protected Map<String, String> getParams() {
                // Add the parameters
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);

                return params;
            }
        };

        // Make request
        AppController.getInstance().addToRequestQueue(request, "remove_message");
        requests.add(request);
    }

    private void loadMessagesIfConnected() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadMessages();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load the conversation.
     */
    public void loadMessages() {
        // Setup request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_GET_MESSAGES,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Log the response
                        Log.d(TAG, String.format("[%s][%s] %s", "get_messages",
                                AppUtils.LOG_RESPONSE, response));

                        try {
                            // Convert to JSON object
                            JSONObject jResponse = new JSONObject(response);

                            // Response error
                            boolean error = jResponse.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                // Log the error message and show on-screen toast
                                String errorMessage = jResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "get_messages",
                                        AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage,
                                        Toast.LENGTH_SHORT).show();
                            } else if (!jResponse.isNull("message")) {
                                // Get the conversation
                                final JSONObject message = jResponse.getJSONObject("message");

                                // Show the conversation
                                showConversation(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log the error message
                Log.e(TAG, String.format("[%s][%s] %s", "get_messages", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            // Add request parameters
            @Override
            protected Map<String, String> getParams() {
                // Add the parameters
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);

                return params;
            }
        };

        // Add request to queue
        AppController.getInstance().addToRequestQueue(request, "get_messages");
        requests.add(request);
    }

    /**
     * Sends the message to the other participant.
     *
     * @param input The message
     */
    public void sendMessage(final String input) {
        // Clear the input
        views.messageInput.setText(null);

        // Setup request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SEND_MESSAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Log the response
                        Log.d(TAG, String.format("[%s][%s] %s", "send_message",
                                AppUtils.LOG_RESPONSE, response));

                        try {
                            // Convert to JSON object
                            JSONObject jResponse = new JSONObject(response);

                            // Response error
                            boolean error = jResponse.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                // Log the error message and show on-screen toast
                                String errorMessage = jResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "send_message",
                                        AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage,
                                        Toast.LENGTH_SHORT).show();
                            } else if (!jResponse.isNull("message")) {
                                // Get the conversation
                                final JSONObject message = jResponse.getJSONObject("message");

                                // Show the conversation
                                showConversation(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log the error message
                Log.e(TAG, String.format("[%s][%s] %s", "send_message",
                        AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            // Add request parameters
            @Override
            protected Map<String, String> getParams() {
                // Add the parameters
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);
                params.put("input", input);

                return params;
            }
        };

        // Add request to queue
        AppController.getInstance().addToRequestQueue(request, "send_message");
        requests.add(request);
    }

    /**
     * Refreshes the message thread.
     */
    public void refreshMessages() {
        // Refreshing reloads the whole conversation from the server.
        loadMessagesIfConnected();
    }

    public void deleteMessage(String viewUid) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                // Removal is skipped silently when the host activity is finishing. This assumes
                // getContext() is an Activity and will throw ClassCastException otherwise.
                if (!((Activity) getContext()).isFinishing()) {
                    // Remove the message
                    removeMessage(viewUid);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 203: crop image request, 204: crop error result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                // The URI of the cropped image is uploaded only after the connectivity check.
                uploadImageIfConnected(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // Logs only the message of the crop error, as "null" when it has none, since
                // Log.e throws on a null message.
                Log.e(AppUtils.LOG_TAG, String.valueOf(error.getMessage()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view
        rootView = inflater.inflate(R.layout.frg_msg_conv, container, false);

        // View holder pattern
        views = new ViewHolder(rootView, getActivity());
        // Stores the holder as the root view's tag, which follows the view holder pattern named in
        // the comment above.
        rootView.setTag(views);

        // Read the intent extras
        final Intent intent = getActivity().getIntent();
        fromViewUid = intent.getStringExtra(AppUtils.EXTRA_USER_ID);
        if (fromViewUid == null) {
            // A missing view uid is sent as "-" rather than null, so the parameter map never holds
            // a null for this key.
            fromViewUid = "-";
        }
        // A missing type extra defaults to 0.
        fromType = intent.getIntExtra(AppUtils.EXTRA_MESSAGE_TYPE, 0);
        toViewUid = intent.getStringExtra(AppUtils.EXTRA_TARGET_ID);
        if (toViewUid == null) {
            // Same "-" placeholder as fromViewUid, for a missing recipient uid.
            toViewUid = "-";
        }
        toType = intent.getIntExtra(AppUtils.EXTRA_MESSAGE_MODE, 0);
        String message = intent.getStringExtra(AppUtils.EXTRA_MESSAGE_TEXT);

        // Prefill the input with a pending message
        if (message != null) {
            views.messageInput.setText(message);
            int len = views.messageInput.getText().length();
            views.messageInput.setSelection(len);
        }

        // Setup the UI
        setupViews();

        // firstLoad stops a recreated view from loading again while the fragment instance
        // survives; the new list gets the conversation already shown. onDestroy resets it, so a
        // new instance always loads once.
        if (firstLoad) {
            firstLoad = false;

            // Load conversation if not loaded
            loadMessagesIfConnected();
        } else if (adapter != null) {
            views.messageList.setAdapter(adapter);
            scrollToBottom(false);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A first load that onStop cancelled is sent again.
        if (firstLoad) {
            firstLoad = false;
            loadMessagesIfConnected();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag so the next onCreateView on a fresh instance triggers the initial load.
        firstLoad = true;
    }

    @Override
    public void onStop() {
        // Cancels every load, send, upload and remove still in flight, so none calls
        // showConversation after the fragment stops. A cancelled upload never hides its dialog, so
        // it is hidden here, and a first load cancelled before the conversation came is sent again
        // by onStart.
        for (StringRequest sent : requests) {
            sent.cancel();
        }
        requests.clear();
        hideProgress();
        if (request != null && adapter == null) {
            firstLoad = true;
        }

        super.onStop();
    }

}
