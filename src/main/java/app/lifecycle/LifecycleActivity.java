/*
 * Activity base that publishes each lifecycle callback as an event on a BehaviorSubject, so RxJava
 * streams bound with bindToLifecycle end at the matching teardown event.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.subjects.BehaviorSubject;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

public abstract class LifecycleActivity extends Activity
{
	public final BehaviorSubject<ActivityEvent> lifecycle = BehaviorSubject.create();

	public final <T> LifecycleTransformer<T> bindToLifecycle()
	{
		return RxLifecycleAndroid.bindActivity(lifecycle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Start-up events are emitted after super, so subscribers see the activity already set up;
		// teardown events below are emitted before super runs.
		lifecycle.onNext(ActivityEvent.CREATE);
	}

	@Override
	public void onDestroy()
	{
		lifecycle.onNext(ActivityEvent.DESTROY);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		lifecycle.onNext(ActivityEvent.PAUSE);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		lifecycle.onNext(ActivityEvent.RESUME);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		lifecycle.onNext(ActivityEvent.START);
	}

	@Override
	public void onStop()
	{
		lifecycle.onNext(ActivityEvent.STOP);
		super.onStop();
	}
}
