/*
 * Binds a FingerprintSetupDialogFragment to its layout. The confirm and enable views go into the
 * fragment's fields, and the cancel and enable buttons get debouncing listeners that call
 * onCancelClick and onEnableClick. The returned InnerUnbinder holds both buttons, so that its one
 * allowed unbind can null the fields and detach the listeners.
 */
package com.elrilio.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class FingerprintSetupDialogFragment$$ViewBinder<T extends FingerprintSetupDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with this description if the layout lacks the id, so every id used
    // here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.fingerprint_confirm, "field 'confirm_view'");
    target.confirm_view = view;
    view = finder.findRequiredView(source, R.id.fingerprint_enable, "field 'enable_view'");
    target.enable_view = view;
    view = finder.findRequiredView(source, R.id.cancelBtn, "method 'onCancelClick'");
    unbinder.cancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.enableBtn, "method 'onEnableClick'");
    unbinder.enableBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onEnableClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FingerprintSetupDialogFragment> implements Unbinder {
    private T target;

    View cancelBtn;

    View enableBtn;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(final T target) {
      target.confirm_view = null;
      target.enable_view = null;

      // Removing the listeners drops the hold that the anonymous listener classes keep on the
      // fragment.
      cancelBtn.setOnClickListener(null);
      enableBtn.setOnClickListener(null);
    }
  }
}
