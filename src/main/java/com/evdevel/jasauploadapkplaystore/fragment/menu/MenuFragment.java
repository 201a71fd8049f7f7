package com.evdevel.jasauploadapkplaystore.fragment.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.ComponentViewFactory;
import com.evdevel.jasauploadapkplaystore.model.AppDetail;
import com.evdevel.jasauploadapkplaystore.model.AppMenuItem;

/**
 * Hosts one menu item's component view; the item, price colour index and app come only from
 * newInstance, never from arguments.
 */
public class MenuFragment extends Fragment {

    private static final String TAG = MenuFragment.class.getSimpleName();

    // UI-related fields
    private View rootView;

    // Other data-related
    private int priceColorIndex;
    private AppMenuItem menuItem;
    private AppDetail appDetail;

    /**
     * Values are set as plain fields, not a Bundle, so they are not restored if the system
     * recreates the fragment and stay null or zero then.
     */
    public static MenuFragment newInstance(AppMenuItem menuItem, int priceColorIndex, AppDetail appDetail) {
        MenuFragment fragment = new MenuFragment();

        fragment.menuItem = menuItem;
        fragment.priceColorIndex = priceColorIndex;
        fragment.appDetail = appDetail;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_menu_view, container, false);

        FrameLayout componentViewContainer = (FrameLayout) rootView.findViewById(R.id.component_view);

        // Must empty the component view container first before inserting a new view
        componentViewContainer.removeAllViews();
        // The container is filled once per onCreateView, so the component is rebuilt every time
        // the view is recreated.
        componentViewContainer.addView(ComponentViewFactory.createComponentView(getContext(), componentViewContainer, menuItem, priceColorIndex, appDetail));

        return rootView;
    }

}
