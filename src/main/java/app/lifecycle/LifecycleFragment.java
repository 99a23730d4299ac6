/*
 * Fragment base that emits each callback from attach to detach as a FragmentEvent on a
 * BehaviorSubject and offers helpers that end RxJava streams by those events. Set-up events are
 * sent after the superclass call and teardown events before it, so observers run while state and
 * view still exist.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle2.android.FragmentEvent;

import java.util.Objects;

import io.reactivex.subjects.BehaviorSubject;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import io.reactivex.Observable;

public abstract class LifecycleFragment extends Fragment
{
	public final BehaviorSubject<FragmentEvent> lifecycle = BehaviorSubject.create();

	public final <T> LifecycleTransformer<T> bindToLifecycle()
	{
		// RxLifecycleAndroid ends the stream at the event paired with the latest one, for example
		// at PAUSE when bound after RESUME, or at DESTROY_VIEW when bound after CREATE_VIEW.
		return RxLifecycleAndroid.bindFragment(lifecycle);
	}

	public final <T> LifecycleTransformer<T> bindUntilEvent(FragmentEvent event)
	{
		Objects.requireNonNull(lifecycle, "lifecycle == null");
		// Ends the stream when the given event is emitted, whatever the current state.
		return RxLifecycle.bindUntilEvent(lifecycle, event);
	}

	public final Observable<FragmentEvent> lifecycle()
	{
		// hide() returns a view that cannot be cast back to the subject, so callers of this method
		// cannot emit events.
		return lifecycle.hide();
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
