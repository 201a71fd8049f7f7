/*
 * Loads search results from the server page by page with a Volley POST and shows them in a grid.
 * The search code comes from the fragment arguments and the query from a SearchAct host. Each
 * response is merged into the accumulated product list, and the grid is rebuilt from that list.
 * The currentPage and numPage values in the response decide whether the load-more button shows.
 * The pending request is cancelled in onStop, and onStart sends it again if the first page never
 * arrived.
 */
package com.evdevel.jasauploadapkplaystore.b.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.SearchAct;
import com.evdevel.jasauploadapkplaystore.adapter.SearchProductAdapter;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.wdg.ExpandedHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductFragment extends Fragment {
    private static final String TAG = SearchProductFragment.class.getSimpleName();

    /**
     * searchCode travels in the arguments, so a fragment recreated by the system keeps it.
     */
    public static SearchProductFragment newInstance(int searchCode) {
        SearchProductFragment fragment = new SearchProductFragment();
        Bundle args = new Bundle();
        args.putInt("searchCode", searchCode);
        fragment.setArguments(args);

        return fragment;
    }

    private View rootView;
    private ProductViewHolder viewHolder;

    private SessionManager session;

    private StringRequest request;

    /**
     * Sent with every request; read from the arguments in onCreateView.
     */
    public int searchCode;
    /**
     * currentPage and numPage hold what the last good response reported. Both start at 0, so the
     * load-more button stays hidden until a response reports more pages.
     */
    private int currentPage;
    private int numPage;
    private String searchQuery;
    /**
     * Results from all pages loaded so far; resetAndLoad empties it.
     */
    private ArrayList<CartItem> products;

    private void showProducts(JSONArray array) {
        // mergeFromJson appends the next page to the current list.
        products = CartItem.mergeFromJson(products, array);

        // An empty or null result shows the no-product text instead of the grid.
        if (products != null && products.size() > 0) {
            // A fresh adapter is built over the whole accumulated list, so the grid shows earlier
            // pages together with the new one.
            viewHolder.gridView.setAdapter(new SearchProductAdapter(getActivity(), R.layout.list_search_product, products));

            viewHolder.productLayout.setVisibility(View.VISIBLE);
            viewHolder.emptyText.setVisibility(View.GONE);
        } else {
            viewHolder.productLayout.setVisibility(View.GONE);
            viewHolder.emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void setupViews() {
        // The session must exist before resetAndLoad, because the request's getParams reads the
        // token from it.
        session = new SessionManager(getActivity());

        viewHolder.gridView.setExpanded(true);
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadIfConnected();
            }
        });

        AppUtils.setAccentColor(getContext(), viewHolder.reloadButton);

        resetAndLoad();
    }

    private void showLoading() {
        // INVISIBLE rather than GONE keeps the button's space in the layout while the spinner
        // shows.
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void updateLoadMore() {
        // For example, currentPage 2 and numPage 3 show the button, while 3 and 3 hide it.
        if (currentPage < numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        }

        viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
    }

    public void resetAndLoad() {
        // Emptying the list and zeroing the page makes the next request send currentPage "0" and
        // start the merge from nothing. SearchTabFragment.reloadCurrentPage calls this method.
        products = new ArrayList<>();
        currentPage = 0;

        loadIfConnected();
    }

    public void loadIfConnected() {
        // Without a network only a toast shows; no request is made and the spinner is not shown.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (getActivity() instanceof SearchAct) {
                // The query is re-read from the host on each load, so a changed search text is
                // used. Under another host the previous value, or null, stays.
                searchQuery = ((SearchAct) getActivity()).getSearchQuery();
            }

            requestProducts();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void requestProducts() {
        showLoading();

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            public void handleResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "load_search_product", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // The server sets the error flag; when it is true the message is only logged
                    // and the list is left as it was.
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        JSONObject json = jObj.getJSONObject("products");

                        // The items are shown before the page fields are read. If reading those
                        // fields throws, the new items stay visible and the counters keep their
                        // old values.
                        showProducts(json.getJSONArray("item"));

                        currentPage = json.getInt("currentPage");
                        numPage = json.getInt("numPage");
                    } else {
                        String errorMessage = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", "load_search_product", AppUtils.LOG_ERROR, errorMessage));
                    }

                    // Every path through the response, including the catch, ends with
                    // updateLoadMore, so the spinner is hidden.
                    updateLoadMore();
                } catch (JSONException e) {
                    e.printStackTrace();

                    updateLoadMore();
                }
            }

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server failure the list stays as it was, and the button
                // reappears only if earlier pages said more remain.
                Log.e(TAG, String.format("[%s][%s] %s", "load_search_product", AppUtils.LOG_ERROR, error.getMessage()));

                updateLoadMore();
            }
        };

        request = new StringRequest(Request.Method.POST, AppUtils.URL_SEARCH_PRODUCT, requestListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language's name in the default locale, not its
                // code.
                map.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                map.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));

                // Sends the page number from the last response; after a reset this is "0".
                map.put("currentPage", String.valueOf(currentPage));

                // A null query is left out of the map entirely instead of being sent as text.
                if (searchQuery != null) {
                    map.put("searchQuery", searchQuery);
                }

                map.put("searchCode", String.valueOf(searchCode));

                return map;
            }
        };

        // The tag names this request type in the shared queue held by AppController.
        AppController.getInstance().addToRequestQueue(request, "load_search_product");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects creation through newInstance; otherwise getArguments returns null and this line
        // throws.
        searchCode = getArguments().getInt("searchCode");
        rootView = inflater.inflate(R.layout.fragment_search_product, container, false);

        viewHolder = new ProductViewHolder(rootView);
        rootView.setTag(viewHolder);

        setupViews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A first page that onStop cut off before it came is asked for again.
        if (products.isEmpty() && request != null && request.isCanceled()) {
            loadIfConnected();
        }
    }

    @Override
    public void onStop() {
        if (request != null) {
            // Cancelling keeps callbacks from touching views after the fragment has stopped; only
            // the last request is tracked. Its callbacks then never end the loading, so the
            // spinner is hidden here and the load-more button shown while pages remain.
            request.cancel();
            updateLoadMore();
        }

        super.onStop();
    }

    /**
     * Looks up the views once; onCreateView stores it as the root view's tag.
     */
    public static class ProductViewHolder {
        public final ExpandedHeightGridView gridView;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout productLayout;
        public final TextView emptyText;

        public ProductViewHolder(View view) {
            gridView = (ExpandedHeightGridView) view.findViewById(R.id.search_product_grid);
            reloadButton = (Button) view.findViewById(R.id.search_product_reload_button);
            loadingLayout = (RelativeLayout) view.findViewById(R.id.search_product_reload_loading);
            productLayout = (RelativeLayout) view.findViewById(R.id.layout_product);
            emptyText = (TextView) view.findViewById(R.id.text_no_product);
        }
    }
}
