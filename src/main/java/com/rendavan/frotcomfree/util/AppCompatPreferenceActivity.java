/*
 * Hosts a PreferenceActivity on an AppCompatDelegate so that settings screens get AppCompat's
 * support action bar. Each lifecycle callback and setContentView overload is handed on to the
 * delegate, in the order the delegate needs relative to the framework's own call.
 */
package com.rendavan.frotcomfree.util;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that runs through an AppCompatDelegate, so that it gets the support
 * action bar through getDelegate().getSupportActionBar().
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * The view factory must be installed before super.onCreate, because the framework call may
     * already inflate views that the delegate has to see.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * The delegate runs after the framework here, so its action bar setup sees the finished
     * content view.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Creates the delegate on first use. onCreate's call is normally that first use, and every
     * later call returns the same instance. The null argument means no callback is passed.
     */
    public AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }
}
