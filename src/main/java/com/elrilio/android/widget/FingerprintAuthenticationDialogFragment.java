/*
 * Shows a dialog while fingerprint decryption is set up. When its view is created, it posts an
 * INIT_DECRYPT InitFingerprint on the default EventBus, binds the cancel button, and registers
 * itself for InitFingerprint.Response events on the main thread. Only an INIT_DECRYPT response of
 * type FAIL has an effect, which is to shake the whole dialog view, and the cancel button cancels
 * the dialog. onDestroyView unbinds and unregisters, pairing with onCreateView.
 */
package com.elrilio.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.elrilio.android.R;
import com.elrilio.android.model.eventbus.InitFingerprint;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FingerprintAuthenticationDialogFragment extends DialogFragment
{
	private View			m_View;
	private Unbinder		m_Unbinder;

	public FingerprintAuthenticationDialogFragment()
	{
		super();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@OnClick(R.id.cancelBtn)
	public void onCancelClick()
	{
		getDialog().cancel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();
		dialog.setTitle("Fingerprint authentication");
		// Touches outside the dialog do not cancel it.
		dialog.setCanceledOnTouchOutside(false);

		m_View = inflater.inflate(R.layout.fingerprint_dialog_authentication, container, false);

		EventBus.getDefault().post(new InitFingerprint(InitFingerprint.EventType.INIT_DECRYPT));
		m_Unbinder = ButterKnife.bind(this, m_View);

		EventBus.getDefault().register(this);
		return m_View;
	}

	@Override
	public void onDestroyView()
	{
		m_Unbinder.unbind();
		// Pairs with register in onCreateView. EventBus rejects registering a subscriber that is
		// already registered, so each view creation must be matched by this call.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Message received
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(InitFingerprint.Response response)
	{
		if(response.type != InitFingerprint.EventType.INIT_DECRYPT)
			return;

		if(response.response == InitFingerprint.Response.ResponseType.FAIL)
		{
			YoYo.with(Techniques.Shake)
					.delay(250)
					.duration(600)
					.playOn(m_View);
		}
	}
}
