package com.solrora.reversetext;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.a;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private g delegate;

    public a getSupportActionBar() {
        return getDelegate().a_5();
    }

    private g getDelegate() {
        if (delegate == null) {
            delegate = g.a(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().a_7();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().d();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getDelegate().a(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().f();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().e();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().c();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().b();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        getDelegate().a_9(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }
}
