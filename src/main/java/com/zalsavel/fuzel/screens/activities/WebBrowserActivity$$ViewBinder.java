/*
 * Copies the required R.id.webView view from the source into the target's mWebView, cast to the
 * field's type, and sets that field back to null on unbind.
 */
package com.zalsavel.fuzel.screens.activities;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class WebBrowserActivity$$ViewBinder<T extends WebBrowserActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mWebView = finder.castView((View) finder.findRequiredView(source, R.id.webView, "field 'mWebView'"), R.id.webView, "field 'mWebView'");
  }

  @Override
  public void unbind(T target) {
    target.mWebView = null;
  }
}
