/*
 * Wires a MainActivity to its layout. It looks up the WebView and PinScreen fields and attaches
 * click listeners on three buttons that call testBtn, logout and login. It returns an
 * InnerUnbinder that keeps the button views so the bindings can later be removed. Every lookup
 * uses findRequiredView, so a layout missing any of these ids fails at bind time rather than
 * leaving a null field.
 */
package com.elrilio.android;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
  /**
   * Fields are assigned before listeners are attached, so by the time a click can reach logout or
   * login, m_WebView and m_PinScreen are already set on the target.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.m_WebView = finder.castView(finder.<View>findRequiredView(source, R.id.webview, "field 'm_WebView'"), R.id.webview, "field 'm_WebView'");
    target.m_PinScreen = finder.castView(finder.<View>findRequiredView(source, R.id.pin_screen, "field 'm_PinScreen'"), R.id.pin_screen, "field 'm_PinScreen'");
    unbinder.testButton = finder.findRequiredView(source, R.id.btn_test_button, "method 'testBtn'");
    // DebouncingOnClickListener drops repeated clicks that arrive in quick succession, so a double
    // tap calls the target method once.
    unbinder.testButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.testBtn();
      }
    });
    unbinder.logoutButton = finder.findRequiredView(source, R.id.btn_logout, "method 'logout'");
    unbinder.logoutButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.logout();
      }
    });
    unbinder.loginButton = finder.findRequiredView(source, R.id.btn_login, "method 'login'");
    unbinder.loginButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.login();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the three button views, because unbind needs the same View objects to
   * detach their listeners.
   */
  protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
    private T target;

    View testButton;

    View logoutButton;

    View loginButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Runs only once. target is set to null after clearing, so a second call finds null and throws
     * instead of touching views that were already released.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls the activity's bound fields and removes each button's listener, so none of these views
     * keeps a reference to the activity.
     */
    protected void unbind(T target) {
      target.m_WebView = null;
      target.m_PinScreen = null;

      testButton.setOnClickListener(null);
      logoutButton.setOnClickListener(null);
      loginButton.setOnClickListener(null);
    }
  }
}
