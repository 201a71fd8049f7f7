/*
 * Reads the courier item from the host ItemViewActivity, shows its per-km rate and collects four
 * coordinates typed by the user. On the button, finishWithRoute parses all four and computes the
 * great-circle distance with distanceKm. It then ends the host with RESULT_OK and an Intent
 * holding the coordinates as strings and the rounded price as a long. If any field fails to parse,
 * nothing is returned and the screen stays open.
 */
package com.evdevel.jasauploadapkplaystore.courier.itemview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The route of a courier chosen at checkout: the user gives the pick-up and drop-off points, and
 * the host finishes with RESULT_OK carrying them (the customer waits at the pick-up point) and the
 * price, the courier's price per km times the straight-line distance.
 */
public class CourierPickFragment extends Fragment {
    /**
     * Radius of the sphere that distanceKm measures on, in km.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    private CartItem item;
    private EditText originLat;
    private EditText originLng;
    private EditText destinationLat;
    private EditText destinationLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_courier_pick, container, false);

        // The host must be ItemViewActivity, or this cast throws. The item supplies the title, the
        // currency and the per-km price used by finishWithRoute.
        item = ((ItemViewActivity) getActivity()).getItem();

        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(item.title);
        ((TextView) rootView.findViewById(R.id.courier_pick_rate)).setText(getString(R.string.item_courier_rate,
                item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));

        originLat = (EditText) rootView.findViewById(R.id.courier_origin_lat);
        originLng = (EditText) rootView.findViewById(R.id.courier_origin_lng);
        destinationLat = (EditText) rootView.findViewById(R.id.courier_destination_lat);
        destinationLng = (EditText) rootView.findViewById(R.id.courier_destination_lng);

        Button pickButton = (Button) rootView.findViewById(R.id.courier_pick_button);
        AppUtils.applyViewStyle(getContext(), pickButton);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithRoute();
            }
        });

        return rootView;
    }

    private void finishWithRoute() {
        // Slots are origin lat, origin lng, destination lat, destination lng, matching the fields
        // array and the distanceKm arguments.
        double[] points = new double[4];
        EditText[] fields = {originLat, originLng, destinationLat, destinationLng};
        for (int i = 0; i < fields.length; i++) {
            try {
                // Empty or non-numeric text throws NumberFormatException. The first failing field
                // stops the whole pick with a toast and no result, so the host never gets a
                // partial route.
                points[i] = Double.parseDouble(fields[i].getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), R.string.item_courier_point_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        double km = distanceKm(points[0], points[1], points[2], points[3]);

        Intent data = new Intent();
        // Coordinates travel as strings of the parsed doubles, so a typed 5 arrives as 5.0.
        data.putExtra("origin_lat", String.valueOf(points[0]));
        data.putExtra("origin_lng", String.valueOf(points[1]));
        data.putExtra("destination_lat", String.valueOf(points[2]));
        data.putExtra("destination_lng", String.valueOf(points[3]));
        data.putExtra("customer_lat", String.valueOf(points[0]));
        data.putExtra("customer_lng", String.valueOf(points[1]));
        // Math.round of a double gives a long, so this extra is a long. For example, 0,0 to 0,1 is
        // about 111.195 km; at an item price of 2000 per km that gives 222390.
        data.putExtra("price", Math.round(km * item.price));
        // The result is set before finish so that the caller's onActivityResult receives it.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /** Great-circle distance between two points, in km. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine formula: a is the squared half-chord, and 2·asin(√a) is the central angle,
        // which is scaled by the radius. For 0,0 to 0,1, dLng is 0.017453 rad, a is about 7.615e-5
        // and the result is about 111.19 km.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
