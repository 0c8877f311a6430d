/*
 * Draws a PIN entry row from two layers: an EditText that fills the widget and shows no text of
 * its own takes the digits, and a row of marker TextViews drawn over it shows how many digits have
 * been typed. setPinLength clears the input and builds one marker per digit. Every text change
 * refreshes the markers, and when the text grows to exactly the PIN length the Callback receives
 * the PIN. With the default length of 0 there are no markers and the callback never fires.
 */
package com.elrilio.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilio.android.R;

import java.util.LinkedList;

public class ChoosePinWidget extends FrameLayout
{
	public interface Callback
	{
		void pinSet(String pin);
	}

	private static final String			EMPTY	= "\u005F";

	// Private stuff
	private EditText						m_EditText;
	private LinearLayout					m_LinearLayout;
	private Callback						m_Callback;
	private LinkedList<TextView>			m_TextViewsList				= new LinkedList<TextView>();
	private int								m_PinLength					= 0;

	public ChoosePinWidget(Context context)
	{
		super(context);
		init();
	}

	public ChoosePinWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ChoosePinWidget(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ChoosePinWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public View getInputView()
	{
		return m_EditText;
	}

	private void init()
	{
		m_EditText = new EditText(getContext());
		// MATCH_PARENT on both axes, so a tap anywhere on the widget focuses the input.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_EditText.setLayoutParams(params);
		m_EditText.setVisibility(View.VISIBLE);
		// A zero text size and a transparent background keep the typed digits from showing; the
		// marker row added after this view is drawn on top of it.
		m_EditText.setTextSize(0);
		m_EditText.setBackgroundColor(Color.TRANSPARENT);

		// this should force vendor issued keyboards to show numpad so we don't
		// have to do it
		m_EditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		addView(m_EditText);

		// =====================TextView================================
		m_LinearLayout = new LinearLayout(getContext());
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
		m_LinearLayout.setLayoutParams(params);
		m_LinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(m_LinearLayout);

		m_EditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				int textLength = s.length();
				updateShowFillPin(textLength);

				// Fires only when the text has grown to the PIN length. With a length of 4, typing
				// the fourth digit gives before 0, count 1 and length 4, so pinSet is called.
				// Deleting from five digits back to four gives before 1 and count 0, so it is not.
				if ((textLength == m_PinLength) && (before < count))
				{
					if (m_Callback != null)
						m_Callback.pinSet(s.toString());
				}
				else if (textLength == m_PinLength + 1)// Too much digits.
				{

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}

	/**
	 * Fills the first amount markers and resets the rest to EMPTY. With four markers and amount 2,
	 * markers 0 and 1 are filled and markers 2 and 3 are emptied; an amount above the marker count
	 * fills them all.
	 */
	private void updateShowFillPin(int amount)
	{
		int i = 0;
		for (TextView textView : m_TextViewsList)
		{
			if (i < amount)
			{
				textView.setText("\u25CF");
			}
			else
			{
				textView.setText(EMPTY);
			}
			i++;
		}
	}

	/**
	 * Sets the listener notified once the full PIN has been entered.
	 */
	public void setCallback(Callback callback)
	{
		m_Callback = callback;
	}

	public void setPinLength(int pinLength)
	{
		m_PinLength = pinLength;

		// Clearing the text runs the watcher with length 0 against the old markers before they are
		// replaced below; count is 0 there, so before < count fails and no callback fires.
		m_EditText.setText("");
		// Resetup internal textViews
		setupInternalTextViews();
	}

	/**
	 * Rebuilds the markers from scratch, so repeated setPinLength calls never pile up views, and
	 * each new marker starts as EMPTY.
	 */
	private void setupInternalTextViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		m_LinearLayout.removeAllViews();
		m_TextViewsList.clear();

		for (int i = 0; i < m_PinLength; i++)
		{
			TextView textView = (TextView) inflater.inflate(R.layout.item_choose_pin_widget_text_view, m_LinearLayout, false);
			textView.setText(EMPTY);
			m_LinearLayout.addView(textView);
			m_TextViewsList.add(textView);
		}
	}

	public void erasePin()
	{
		m_EditText.setText("");
		updateShowFillPin(0);
	}
}
