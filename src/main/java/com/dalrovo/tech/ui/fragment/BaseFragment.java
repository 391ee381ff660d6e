/*
 * Runs a one-time lazyInit and a visible callback the first time a view is created while the
 * fragment is user-visible. resetFlags runs in onCreate and onDestroy, and it rearms this once per
 * fragment instance.
 */
package com.dalrovo.tech.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    private boolean needsLazyInit;
    private boolean dataLoaded;
    private View cachedView;
    private boolean useCachedView;

    public void resetFlags() {
        needsLazyInit = true;
        dataLoaded = false;
        cachedView = null;
        useCachedView = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // cachedView is cleared only by resetFlags. Later views made by the same instance skip
        // this block, and super receives the first cached view because useCachedView is true.
        if (cachedView == null) {
            cachedView = view;
            if (getUserVisibleHint()) {
                if (needsLazyInit) {
                    lazyInit();
                    needsLazyInit = false;
                }
                onVisibilityChanged(true);
                dataLoaded = true;
            }
        }
        super.onViewCreated(useCachedView ? cachedView : view, savedInstanceState);
    }

    protected void lazyInit() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFlags();
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetFlags();
    }
}
