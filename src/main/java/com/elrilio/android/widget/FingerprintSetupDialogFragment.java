/*
 * Takes the user through turning on fingerprint use by exchanging InitFingerprint events on the
 * default EventBus. The enable button posts an INIT_KEY request and swaps the confirm view for the
 * enable view. An INIT_KEY response with a null result is taken to mean the key is ready, and the
 * fragment answers it with an INIT_ENCRYPT request; a FAIL response to that request shakes the
 * dialog. Cancelling posts an INIT_KEY CANCEL response, and bus registration lasts from
 * onCreateView to onDestroyView.
 */
package com.elrilio.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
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

/**
 * Setup view
 */
public class FingerprintSetupDialogFragment extends DialogFragment
{
	@BindView(R.id.fingerprint_confirm) View confirm_view;
	@BindView(R.id.fingerprint_enable) View enable_view;
	private View			m_View;
	private Unbinder		m_Unbinder;

	public FingerprintSetupDialogFragment()
	{
		super();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	/**
	 * if cancel dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// This fragment is itself subscribed to Response. If it receives this one, response is
		// CANCEL rather than null, so onMessageEvent does nothing.
		EventBus.getDefault().post(new InitFingerprint.Response(InitFingerprint.EventType.INIT_KEY, InitFingerprint.Response.ResponseType.CANCEL));
	}

	/**
	 * Click cancel
	 */
	@OnClick(R.id.cancelBtn)
	public void onCancelClick()
	{
		// cancel() runs onCancel, which posts CANCEL.
		getDialog().cancel();
	}

	/**
	 * Click enable: requests the key and switches to the enabling view.
	 */
	@OnClick(R.id.enableBtn)
	public void onEnableClick()
	{
		EventBus.getDefault().post(new InitFingerprint(InitFingerprint.EventType.INIT_KEY));
		confirm_view.setVisibility(View.GONE);
		enable_view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView()
	{
		m_Unbinder.unbind();
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();
		dialog.setTitle("Fingerprint authentication");
		// Touches outside the dialog neither cancel it nor reach onCancel.
		dialog.setCanceledOnTouchOutside(false);

		m_View = inflater.inflate(R.layout.fingerprint_dialog_setup, container, false);

		m_Unbinder = ButterKnife.bind(this, m_View);

		EventBus.getDefault().register(this);
		return m_View;
	}

	/**
	 * Message received
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(InitFingerprint.Response response)
	{
		// The two checks are separate ifs but cannot both match, since each needs a different
		// type; MAIN delivery is what allows m_View to be animated here.
		if(response.type == InitFingerprint.EventType.INIT_KEY && response.response == null) // The key has been created.
			EventBus.getDefault().post(new InitFingerprint(InitFingerprint.EventType.INIT_ENCRYPT));
		if(response.type == InitFingerprint.EventType.INIT_ENCRYPT && response.response == InitFingerprint.Response.ResponseType.FAIL)
		{
			YoYo.with(Techniques.Shake)
					.delay(250)
					.duration(600)
					.playOn(m_View);
		}
	}
}
