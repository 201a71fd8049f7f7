/*
 * Displays the app detail of the hosting AppViewActivity inside the ap_view layout. It reads the
 * AppDetail from that activity and passes it to ViewUtils.attachAppDetail.
 */
package com.evdevel.jasauploadapkplaystore.b.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.model.AppDetail;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.hlp.ViewUtils;

public class AppViewFragment extends Fragment {
    private static final String TAG = AppViewFragment.class.getSimpleName();

    private View rootView;
    private SessionManager session;
    private AppDetail appDetail;

    private void initData() {
        session = new SessionManager(getContext());

        // Under any other host, appDetail stays null and the app_view frame is left empty.
        if (getActivity() instanceof AppViewActivity) {
            appDetail = ((AppViewActivity) getActivity()).getAppInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ap_view, container, false);

        FrameLayout layoutApp = (FrameLayout) rootView.findViewById(R.id.app_view);
        // initData runs on each view creation, so a recreated view picks up the activity's current
        // AppDetail.
        initData();

        if (appDetail != null) {
            ViewUtils.attachAppDetail(getContext(), layoutApp, appDetail);
        }

        return rootView;
    }
}
