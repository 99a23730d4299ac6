package app.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle2.android.FragmentEvent;

import java.util.Objects;

import subjects.LifecycleSubject;

import binding.EventPredicate;
import binding.LifecycleObservable;
import binding.RxLifecycleUtils;

import functions.LifecycleFunctions;

import observables.BaseObservable;

import operators.SubjectObservable;
import operators.TakeUntil;

/**
 * Publishes fragment callbacks to the lifecycle subject. Setup events follow super; teardown
 * events precede it, so bound streams end while the fragment is still usable.
 */
public abstract class LifecycleFragment extends Fragment
{
	public final LifecycleSubject<FragmentEvent> lifecycle = new LifecycleSubject<FragmentEvent>();

	public final <T> LifecycleObservable<T> bindToLifecycle()
	{
		return RxLifecycleUtils.bind(lifecycle, LifecycleFunctions.FRAGMENT);
	}

	/**
	 * The returned binding ends the stream when the lifecycle emits the given event. It does not
	 * wait for the matching opposite of the current state.
	 */
	public final <T> LifecycleObservable<T> bindUntilEvent(FragmentEvent event)
	{
		Objects.requireNonNull(lifecycle, "lifecycle == null");
		EventPredicate predicate = new EventPredicate(event);
		TakeUntil untilEvent = new TakeUntil<>(lifecycle, predicate);
		return new LifecycleObservable<>(untilEvent);
	}

	/**
	 * Each call returns a new wrapper around the same subject.
	 */
	public final BaseObservable<FragmentEvent> lifecycle()
	{
		return new SubjectObservable<>(lifecycle);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		lifecycle.onNext(FragmentEvent.ATTACH);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		lifecycle.onNext(FragmentEvent.CREATE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		lifecycle.onNext(FragmentEvent.CREATE_VIEW);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		lifecycle.onNext(FragmentEvent.START);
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

	/**
	 * Emitted before super so subscribers tied to the view stop while the view still exists.
	 */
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

	/**
	 * DETACH is the last event emitted. Nothing follows it on this subject.
	 */
	@Override
	public void onDetach()
	{
		lifecycle.onNext(FragmentEvent.DETACH);
		super.onDetach();
	}

}
