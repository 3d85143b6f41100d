/*
 * Base of each main-screen page. onAttach captures the context, the default SharedPreferences and
 * the PackageManager. onCreateView inflates fragment_list, binds its views and routes
 * swipe-to-refresh to the abstract onRefresh. Subclasses supply sorting and refreshing. Permission
 * checks and requests are forwarded to the host activity cast to BasePermissionActivity, so
 * hosting this elsewhere makes those calls throw ClassCastException.
 */
package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A page of the main screen: a list with swipe to refresh, progress, empty and path views. The
 * permission calls go to the hosting BasePermissionActivity.
 */
public abstract class BaseListFragment extends Fragment {
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected View progressView;
    protected TextView emptyView;
    protected TextView pathView;
    protected TextView availableInternalText;
    protected SharedPreferences prefs;
    /**
     * Null until onAttach; the fragment lifecycle runs onAttach before onCreateView, which needs
     * it for the layout manager.
     */
    protected Context context;
    protected PackageManager packageManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Read by isDarkTheme; available before any view exists.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        packageManager = context.getPackageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // All view fields stay null until onCreateView runs.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressView = view.findViewById(R.id.progressView);
        emptyView = (TextView) view.findViewById(R.id.emptyView);
        pathView = (TextView) view.findViewById(R.id.pathView);
        availableInternalText = (TextView) view.findViewById(R.id.availableInternalText);
        // A RecyclerView lays out no rows without a layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The qualified call is needed because the listener interface also has an onRefresh
        // method, and an unqualified call would recurse into the listener itself.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BaseListFragment.this.onRefresh();
            }
        });
        return view;
    }

    /**
     * Swipe to refresh works only while the app bar is fully expanded.
     */
    public void setAppBarExpanded(boolean expanded) {
        // Before onCreateView swipeRefresh is null and the call does nothing; the state is not
        // remembered for later.
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(expanded);
        }
    }

    /**
     * Back on this page. At the top it leaves the app.
     */
    protected void onNavigateUp() {
        closeBrowser();
    }

    protected void closeBrowser() {
        // getActivity() is null once the fragment is detached, so a call then throws
        // NullPointerException.
        getActivity().finish();
    }

    protected abstract void onSortClicked();

    /**
     * Swipe to refresh.
     */
    protected abstract void onRefresh();

    /**
     * Only the value "dark" of background_color selects the dark theme.
     */
    protected boolean isDarkTheme() {
        // An unset preference falls back to "light", giving false.
        return prefs.getString("background_color", "light").equals("dark");
    }

    protected boolean hasStoragePermission() {
        return host().hasStoragePermission();
    }

    protected void requestStoragePermission() {
        host().requestStoragePermission();
    }

    protected boolean hasUsageStatsPermission() {
        return host().hasUsageStatsPermission();
    }

    protected void requestUsageStatsPermission() {
        // Forwards to the host's checkUsageStatsPermission.
        host().checkUsageStatsPermission();
    }

    private BasePermissionActivity host() {
        // Also returns null when detached, which makes each forwarding method throw
        // NullPointerException.
        return (BasePermissionActivity) getActivity();
    }
}
