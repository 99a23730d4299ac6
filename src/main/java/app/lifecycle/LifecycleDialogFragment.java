/*
 * Dialog fragment base that reports each fragment callback from attach to detach on a public
 * BehaviorSubject, which replays the latest event to late subscribers.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.subjects.BehaviorSubject;

public abstract class LifecycleDialogFragment extends DialogFragment
{
	/**
	 * No bindToLifecycle helper is defined here, so consumers read this subject directly.
	 */
	public final BehaviorSubject<FragmentEvent> lifecycle = BehaviorSubject.create();

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Set-up events go out after the superclass call and teardown events before it, so
		// observers react while the fragment's state and view still exist.
		lifecycle.onNext(FragmentEvent.ATTACH);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		lifecycle.onNext(FragmentEvent.CREATE);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		lifecycle.onNext(FragmentEvent.START);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		lifecycle.onNext(FragmentEvent.CREATE_VIEW);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		lifecycle.onNext(FragmentEvent.RESUME);
	}

	@Override
	public void onPause()
	{
		lifecycle.onNext(FragmentEvent.PAUSE);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		lifecycle.onNext(FragmentEvent.STOP);
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		lifecycle.onNext(FragmentEvent.DESTROY_VIEW);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		lifecycle.onNext(FragmentEvent.DESTROY);
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		lifecycle.onNext(FragmentEvent.DETACH);
		super.onDetach();
	}

}
