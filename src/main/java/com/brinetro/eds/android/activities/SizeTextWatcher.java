/*
 * Watches the container size field. After each edit, while an outer container URI is set, it
 * parses the text as a whole number and sets an error on the size field when that number is
 * greater than outerFreeSpaceMb. The other two callbacks do nothing.
 */
package com.brinetro.eds.android.activities;

import android.text.Editable;
import android.text.TextWatcher;

import com.brinetro.eds.android.R;

/**
 * For a hidden container, marks a size larger than the outer container's free space.
 */
class SizeTextWatcher implements TextWatcher
{
	SizeTextWatcher(CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if(_activity.outerContainerUri == null)
			return;
		int size;
		try
		{
			// Empty text, text that is not a number, or a value beyond int range throws here and
			// leaves the field as it is. For example, 500 with outerFreeSpaceMb at 400 sets the
			// error, while 400 does not.
			size = Integer.parseInt(s.toString());
		}
		catch(NumberFormatException e)
		{
			return;
		}
		if(size > _activity.outerFreeSpaceMb)
			_activity.sizeEdit.setError(_activity.getString(R.string.not_enough_free_space_for_hidden_container));
	}

	private final CreateContainerActivity _activity;
}
