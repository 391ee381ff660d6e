package com.dalrovo.tech.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    private boolean needsLazyInit;
    private boolean dataLoaded;
    private View cachedView;
    private boolean useCachedView;

    private void resetFlags() {
        needsLazyInit = true;
        dataLoaded = false;
        cachedView = null;
        useCachedView = true;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        if (cachedView == null) {
            cachedView = view;
            if (e_()) {
                if (needsLazyInit) {
                    lazyInit();
                    needsLazyInit = false;
                }
                onVisibilityChanged(true);
                dataLoaded = true;
            }
        }
        super.a(useCachedView ? cachedView : view, savedInstanceState);
    }

    protected void lazyInit() {
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        resetFlags();
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void u() {
        super.u();
    }

    @Override
    public void v() {
        super.v();
        resetFlags();
    }
}
