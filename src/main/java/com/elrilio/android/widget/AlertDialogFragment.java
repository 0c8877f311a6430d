package com.elrilio.android.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.elrilio.android.R;

/**
 * Shows a title and body given as string resource ids, with one button that cancels the dialog.
 */
public class AlertDialogFragment extends DialogFragment
{
	private View			m_View;
	@BindView(R.id.alertTitle) TextView alertTitle;
	@BindView(R.id.alertBody) TextView alertBody;
	private Unbinder		m_Unbinder;

	private int title;
	private int body;

	public AlertDialogFragment()
	{
		super();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments outlive a recreation by the system, which does not call show.
		title = getArguments().getInt("title");
		body = getArguments().getInt("body");
	}

	@OnClick(R.id.okBtn)
	public void onCancelClick()
	{
		getDialog().cancel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setCanceledOnTouchOutside(false);

		m_View = inflater.inflate(R.layout.alert_dialog, container, false);
		m_Unbinder = ButterKnife.bind(this, m_View);

		// setText(int) treats these values as string resource ids, so show() must have set them
		// before the fragment is created.
		alertTitle.setText(title);
		alertBody.setText(body);

		return m_View;
	}

	@Override
	public void onDestroyView()
	{
		m_Unbinder.unbind();
		super.onDestroyView();
	}

	/**
	 * Stores the ids in the arguments before super.show because onCreate reads them.
	 */
	public void show(int title, int body, FragmentManager manager, String tag)
	{
		this.title = title;
		this.body = body;
		Bundle arguments = new Bundle();
		arguments.putInt("title", title);
		arguments.putInt("body", body);
		setArguments(arguments);
		super.show(manager, tag);
	}
	@Override
	public void onStart ()
	{
		// Width fills the screen and height wraps the content. This is set here because the dialog
		// window exists by onStart.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onStart();
	}
}
