/*
 * Wires the views of a PinScreen to its fields by resource id and hooks the logout and repeat
 * buttons to the matching methods. It returns an unbinder that undoes both. bind finds each
 * required view in source, casts it to the field's type and stores it on target. The two button
 * views are also kept on the unbinder so their listeners can be detached later. unbind must follow
 * bind and may run only once.
 */
package com.elrilio.android.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class PinScreen$$ViewBinder<T extends PinScreen> implements ViewBinder<T>
{

    @Override
    public Unbinder bind(Finder finder, final T target, Object source)
    {
        // The unbinder is created first so each button view can be recorded on it as soon as it is
        // found.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.m_ChoosePinWidget = finder.castView(finder.<View>findRequiredView(source, R.id.choose_pin_widget,
                "field 'm_ChoosePinWidget'"), R.id.choose_pin_widget, "field 'm_ChoosePinWidget'");
        target.m_TitlePinTextView = finder.castView(finder.<View>findRequiredView(source, R.id.screen_title_pin,
                "field 'm_TitlePinTextView'"), R.id.screen_title_pin, "field 'm_TitlePinTextView'");
        // One view serves both a field and a click method, so it is looked up once; the
        // description names both for the error raised when the id is absent.
        View view = finder.findRequiredView(source, R.id.logoutBtn, "field 'm_LogoutBtn' and method 'logout'");
        target.m_LogoutBtn = finder.castView(view, R.id.logoutBtn, "field 'm_LogoutBtn'");
        unbinder.logoutView = view;
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
        // calls logout once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View view)
            {
                target.logout();
            }
        });
        view = finder.findRequiredView(source, R.id.repeatPinBtn, "field 'm_StartOverBtn' and method 'repeatPin'");
        target.m_StartOverBtn = finder.castView(view, R.id.repeatPinBtn, "field 'm_StartOverBtn'");
        unbinder.repeatView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View view)
            {
                target.repeatPin();
            }
        });
        target.m_UserEmail = finder.castView(finder.<View>findRequiredView(source, R.id.user_email,
                "field 'm_UserEmail'"), R.id.user_email, "field 'm_UserEmail'");
        return unbinder;
    }

    /**
     * Factory hook so a subclass binder can supply its own InnerUnbinder.
     */
    protected InnerUnbinder<T> createUnbinder(T target)
    {
        return new InnerUnbinder<>(target);
    }

    /**
     * Clears the bound views and the click listeners set by {@link #bind}.
     */
    protected static class InnerUnbinder<T extends PinScreen> implements Unbinder
    {
        private T target;

        View logoutView;
        View repeatView;

        protected InnerUnbinder(T target)
        {
            this.target = target;
        }

        @Override
        public final void unbind()
        {
            // A null target marks a finished unbind, so a second call fails instead of touching
            // the views again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Removing the listeners drops the anonymous listeners that hold target.
         */
        protected void unbind(T target)
        {
            target.m_ChoosePinWidget = null;
            target.m_TitlePinTextView = null;

            logoutView.setOnClickListener(null);
            target.m_LogoutBtn = null;

            repeatView.setOnClickListener(null);
            target.m_StartOverBtn = null;

            target.m_UserEmail = null;
        }
    }
}
