/*
 * Wires the cancel button of a FingerprintAuthenticationDialogFragment's layout to its
 * onCancelClick through a debouncing listener. It returns an InnerUnbinder whose single allowed
 * unbind removes that listener.
 */
package com.elrilio.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class FingerprintAuthenticationDialogFragment$$ViewBinder<T extends FingerprintAuthenticationDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.cancelBtn, "method 'onCancelClick'");
    // Kept here because the fragment holds no reference to the button; unbind needs it to detach
    // the listener, which otherwise keeps the fragment reachable from the view.
    unbinder.cancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCancelClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FingerprintAuthenticationDialogFragment> implements Unbinder {
    private T target;

    View cancelBtn;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so calling unbind twice throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(final T target) {
      cancelBtn.setOnClickListener(null);
    }
  }
}
