/*
 * Connects an AlertDialogFragment to its inflated layout. bind looks up the body and title text
 * views and the OK button by id, stores the text views in the fragment's fields, and sends OK
 * clicks to onCancelClick through a debouncing listener. It returns an InnerUnbinder, which must
 * be called exactly once to undo these bindings.
 */
package com.elrilio.android.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class AlertDialogFragment$$ViewBinder<T extends AlertDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.alertBody, "field 'alertBody'");
    target.alertBody = finder.castView(view, R.id.alertBody, "field 'alertBody'");
    view = finder.findRequiredView(source, R.id.alertTitle, "field 'alertTitle'");
    target.alertTitle = finder.castView(view, R.id.alertTitle, "field 'alertTitle'");
    view = finder.findRequiredView(source, R.id.okBtn, "method 'onCancelClick'");
    // The fragment has no field for this button, so the unbinder keeps it in order to detach the
    // click listener later.
    unbinder.okBtn = view;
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

  protected static class InnerUnbinder<T extends AlertDialogFragment> implements Unbinder {
    private T target;

    View okBtn;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call throws instead of acting twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(final T target) {
      target.alertBody = null;
      target.alertTitle = null;

      okBtn.setOnClickListener(null);
    }
  }
}
