/*
 * Shows a photo stored in a photos folder and, in edit mode, lets the user pick a new one. The
 * pick button starts a chooser whose result returns through onActivityResult. copyImageFrom then
 * adds a CopyImageTaskFragment that copies the content into the photos folder and reports the new
 * file name. CopyImageTask stores that name and calls loadImage, which adds a
 * LoadImageTaskFragment to decode a bitmap sampled to this view's size. The callbacks field then
 * displays the bitmap. The task fragments find the field again through the editor fragment's tag
 * and the field index instead of holding a reference to the view.
 */
package app.ui.fields;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import helpers.TaskCallback;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.filemanager.activities.FileManagerActivity;
import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.fragments.TaskFragment.TaskRunner;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.SrcDstSingle;
import com.brinetro.eds.fs.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import com.brinetro.eds.locations.Location;
import mount.LocationList;
import com.brinetro.eds.locations.LocationsManager;

import controllers.PhotosFolder;

import editor.CustDbEditorFragment;
import editor.ImageUtils;

import fsutil.PathUtil;

import com.brinetro.eds.android.helpers.ErrorHandler;

import provider.ContentProviderFileSystem;

public class PhotoField extends BaseFieldView {
	@Override
	public void bindViews() {
		super.bindViews();	
		pickButton = findViewById(R.id.pick_button);
		// The layout holds both title views, so this switches between them by mode.
		if(editMode) {
			findViewById(android.support.v4.R.id.title).setVisibility(View.GONE);
			findViewById(R.id.title_edit).setVisibility(View.VISIBLE);		
			pickButton.setOnClickListener(pickClickListener);			
		}
		else {
			findViewById(android.support.v4.R.id.title).setVisibility(View.VISIBLE);
			findViewById(R.id.title_edit).setVisibility(View.GONE);
			pickButton.setVisibility(View.GONE);
		}
		imageView = findViewById(android.support.design.R.id.image);
	}

	@Override
	public String getValueString() {
		// This is a file name relative to the photos folder, and loadImage combines it with that
		// path. It stays null until data is set.
		return imagePath;
	}

	@Override
	public void setFieldData(FieldDataBase fd) {
		super.setFieldData(fd);
		imagePath = fd.value;
		
		// If the view has no size yet this does nothing, and onSizeChanged starts the load later.
		loadImage();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this field's request code (its index plus 28416) with a non-null intent is handled.
		// Returning true marks the result as consumed even when it was cancelled or the copy failed.
		if(requestCode != getFieldIdx() + 28416 || data==null)
			return false;
		
		if(resultCode == Activity.RESULT_OK) {
			try {
				copyImageFrom( data.getData());
			} catch (Exception e) {
				ErrorHandler.log(getContext(), e);
			}
		}			
		
		return true;	
	}

	/**
	 * The destination is a copy of the activity's location pointed at the photos folder. The
	 * source is resolved from the picked URI. The field index travels in the arguments so the task
	 * can reach this field when it finishes. Without an activity nothing happens.
	 */
	public final void copyImageFrom(Uri uri) {
		FileManagerActivity activity = mFieldsHost.activity;
		if(activity == null)
			return;
		try {
			Location dst = activity.getLocation().copy();
			dst.setPath(PhotosFolder.getPhotosPath(mFieldsHost));
			Location src = LocationsManager.getLocationList(activity).getFromUri(uri);
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			int fieldIdx = getFieldIdx();

			Bundle args = new Bundle();
			args.putParcelable("com.brinetro.eds.android.SRC_DST", new SrcDstSingle(src, dst));
			args.putInt("com.brinetro.eds.android.FIELD_IDX", fieldIdx);
			TaskFragment taskFragment = new CopyImageTaskFragment();
			taskFragment.setArguments(args);

			transaction.
			add(taskFragment, "CopyImageTaskFragment").
			commit();
		}
		catch(Exception e) {
			ErrorHandler.log(getContext(), e);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.photo_field;
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// A touch on the pick button is never treated as a drag, even where it overlaps the drag
		// handle.
		Rect r = new Rect();
		pickButton.getHitRect(r);
		if(r.contains(x, y))
			return false;
				
		r = new Rect();
		dragButton.getHitRect(r);		
		
		return r.contains(x,y);
	}	

	@Override
	public void clear() {
		// The image view is cleared before the recycle, so it never keeps drawing a recycled
		// bitmap.
		imageView.setImageBitmap(null);
		if(bitmap!=null) {
			bitmap.recycle();
			bitmap = null;
		}		
	}		

	/**
	 * Lets the static CopyImageTaskFragment reach the private callbacks factory.
	 */
	public static TaskFragment.Callbacks callbacksOf(PhotoField pf) {
		return pf.getCopyImageCallbacks();
	}
	
	/**
	 * Reports copy progress under the copying title. When the task finishes, it takes the new file
	 * name from the result and reloads the image, unless the task was cancelled.
	 */
	public class CopyImageTask  extends TaskCallback {
    	public CopyImageTask() {
			// The field's context must be an Activity, or this cast fails.
			super((Activity) PhotoField.this.getContext(), R.string.copying_files);
		}
		
		@Override
		public void onCompleted(Bundle data, TaskFragment.Result result) {
			try {
				if(result.cancelled)
					return;
				imagePath =  (String) result.getResult();
				loadImage();
			}
			catch(Throwable e) {
				ErrorHandler.log(PhotoField.this.getContext(), e);
			}
		}
    }

	private TaskFragment.Callbacks getCopyImageCallbacks() {		
		return new CopyImageTask();
	}  	
    
	public final void loadImage() {
		// The previous picture is dropped and recycled first, so a stale image is not shown while
		// the new one decodes.
		imageView.setImageBitmap(null);
		if(bitmap!=null) {
			bitmap.recycle();
			bitmap = null;
		}
		// Without a size there is nothing to scale the image to.
		if(bounds.width()==0 || bounds.height()==0)
			return;
		FileManagerActivity activity = mFieldsHost.activity;
		if(activity == null)
			return;
		Location location = activity.getLocation().copy();
		try {			
			Path path = PhotosFolder.getPhotosPath(mFieldsHost);			
			if(path == null)
				throw new IOException("Can't get photos folder path");			
			path = path.combine(imagePath);
			if(path == null)
				throw new IOException("Can't get image file path");
			location.setPath(path);			
		}
		catch(IOException e) {
			ErrorHandler.log(getContext(), e);
			return;
		}
		final FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		int fieldIdx = getFieldIdx(); 
		int width = bounds.width();
		int height = bounds.height();
			
		Bundle args = new Bundle();
		// The location travels both through LocationsManager.putLocation and as its URI under a
		// separate key.
		LocationsManager.putLocation(args, location, null);
		args.putParcelable("com.brinetro.eds.android.LOCATION_URI", location.getUri());
		
		// The field index and the target size are the values LoadImageTaskFragment reads back in
		// getCallbacks and doWork.
		args.putInt("field_idx", fieldIdx);
		args.putInt("width", width);
		args.putInt("height", height);			
		TaskFragment taskFragment = new LoadImageTaskFragment();
		taskFragment.setArguments(args);

		transaction.
		add(taskFragment, "LoadImageTaskFragment").
		commit();
	}
	
	@Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// A load starts only when the size first goes from empty to non-empty and a path is known.
    	// For example, 0x0 to 320x240 triggers a load, but 320x240 to 300x240 does not.
    	bounds.set(0, 0, w, h);
    	if((oldw==0 || oldh==0) && w > 0 && h > 0 && imagePath!=null)
    		loadImage();    		
	}

	public static class CopyImageTaskFragment extends TaskFragment {
		@Override
		public Callbacks getCallbacks(Activity activity) {			
			// This returns null, meaning no callbacks, when the editor fragment or the field at
			// the stored index cannot be found.
			CustDbEditorFragment editor = (CustDbEditorFragment)getFragmentManager().findFragmentByTag("com.brinetro.eds.android.CustDbEditorFragment");
			if(editor == null)
				return null;
			PhotoField pf = (PhotoField)editor.mEditorView.getFieldView(getArguments().getInt("com.brinetro.eds.android.FIELD_IDX")); 
			if(pf==null)
				return null;
			return callbacksOf(pf);
		}	

		@Override
		public void initTask(Activity activity) {		
			// The application context is kept because doWork needs a content resolver that does
			// not depend on the activity.
			mContext = activity.getApplicationContext();
		}

		@Override
		public void doWork(TaskState task) throws IOException {
			final SrcDstSingle srcDst = getArguments().getParcelable("com.brinetro.eds.android.SRC_DST");
			if (srcDst == null)
				throw new IllegalArgumentException("Paths are not specified");
			
			final Location src = srcDst.src,
							 dst = srcDst.dst;			
			
			Path photosDir = dst.getPath();
			PathUtil.checkPath(photosDir);
			// The name comes from Util.getNewFileName, based on the photos directory and the
			// source's display name. It is stored as the result before any bytes are copied.
			final String filePath = Util.getNewFileName(
					photosDir.getDirectory(),
					ContentProviderFileSystem.getDisplayName(
							mContext.getContentResolver(),
							src.getUri()));
			((TaskRunner.TaskStateImpl)task).result = filePath;
			OutputStream destStream = dst.getPath().getDirectory().createFile(filePath).getOutputStream();
			try {
				InputStream srcStream = src.getPath().getFile().getInputStream();					
				try {
					// Copies in 4096-byte chunks until read returns -1. Cancellation is checked
					// before each write, and a cancel stops the loop.
					final byte[] buffer = new byte[4096];
					int read;
					while ((read = srcStream.read(buffer)) >= 0) {						
						if(((TaskRunner.TaskStateImpl)task).isCancelled())
							break;
						destStream.write(buffer, 0, read);
					}
				} finally {
					// The nested finally blocks close both streams on success and on error, the
					// source first.
					srcStream.close();
				}
			} finally {
				destStream.close();
			}										
		}

		public static final int DEFAULT_FIELD_IDX = 0;
		public Context mContext;
	}
	
	public static class LoadImageTaskFragment extends TaskFragment {
		public static final int DEFAULT_FIELD_IDX = 0;
		public Context mContext;
		@Override
		public Callbacks getCallbacks(Activity activity) {			
			FragmentManager mgr = getFragmentManager();
			CustDbEditorFragment editor = (CustDbEditorFragment)mgr.findFragmentByTag("com.brinetro.eds.android.CustDbEditorFragment");
			if(editor == null)
				return null;
			PhotoField pf = (PhotoField)editor.mEditorView.getFieldView(getArguments().getInt("field_idx")); 
			if(pf==null)
				return null;
			// Returns the field's shared callbacks instance, which puts the decoded bitmap in the
			// image view.
			return pf.callbacks;
		}	

		@Override
		public void initTask(Activity activity) {		
			mContext = activity.getApplicationContext();
		}

		@Override
		public void doWork(TaskState task) throws IOException {
			LocationList locationList = LocationsManager.getLocationList(mContext);			
			Location location = LocationsManager.getLocationFromArgs(getArguments(),
					Objects.requireNonNull(locationList),
					null);
			// Only the image bounds are decoded here, which gives the source size for choosing a
			// sample size against the target rectangle.
			BitmapFactory.Options options = ImageUtils.decodeBounds(location.getPath());
			Rect rect = new Rect(0, 0, options.outWidth, options.outHeight);
			int width = getArguments().getInt("width"),
				height = getArguments().getInt("height");
			Rect destRect = new Rect(0, 0, width, height);
			int scale = ImageUtils.calculateSampleSize(destRect, rect);			
			
			// On out of memory, retry with a doubled sample size
			for(int i=0; i<5;i++) {
				try {					
					((TaskRunner.TaskStateImpl)task).result = ImageUtils.decodeSampledBitmap(location.getPath(), scale);        	
					return;
				} 
				catch(OutOfMemoryError e) {
					// There are at most five attempts, each preceded by a collection and a
					// three-second pause. For example, a starting scale of 2 tries 2, 4, 8, 16 and
					// 32. After the fifth failure an OutOfMemoryError is thrown.
					System.gc();
					try {
						Thread.sleep(3000);
					} 
					catch (InterruptedException e1) {}
					scale *= 2;
				}
			}
			throw new OutOfMemoryError();
		}
	}
	   
    public String imagePath;
    public ImageView imageView;
    public Bitmap bitmap;
    public final Rect bounds = new Rect();    
    public Button pickButton;
    
	public PhotoField(Context context) {
		super(context);		
	}
	/**
	 * Keeps the decoded bitmap in the bitmap field so that clear and loadImage can recycle it
	 * later. The UI suspend and resume hooks turn the activity's indeterminate progress indicator
	 * off and on.
	 */
	public final TaskFragment.Callbacks callbacks = new TaskFragment.Callbacks () {					
		
		@Override
		public void onCompleted(Bundle data, TaskFragment.Result r) {
			try {
				if(r.cancelled)
					return;
				bitmap = (Bitmap) r.getResult();
				imageView.setImageBitmap(bitmap);
			}
			catch(Throwable e) {
				ErrorHandler.log(getContext(), e);
			}
		}
		
		@Override
		public void onUpdateUI(Object state) {}
		
		@Override
		public void onPrepare(Bundle data) {}

		@Override
		public void onSuspendUI(Bundle data) {
			((Activity)getContext()).setProgressBarIndeterminateVisibility(false);
			
		}
		@Override
		public void onResumeUI(Bundle data) {
			((Activity)getContext()).setProgressBarIndeterminateVisibility(true);
			
		}
	};	 	
	/**
	 * Created once and shared by every PhotoField through the static field. It is a yellow-tinted
	 * photo icon at alpha 200.
	 */
	@Override
	public synchronized Drawable getDragShadow() {
		if(shadowDrawable == null) {											
			shadowDrawable = getContext().getResources().getDrawable(R.drawable.ic_cre_photo);
			if(shadowDrawable!=null) {
				shadowDrawable.mutate().setAlpha(200);
				shadowDrawable.mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
			}
		}
		return shadowDrawable;
	}

    public View.OnClickListener pickClickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			Activity activity = mFieldsHost.activity;
			// The chooser is started through the editor fragment, found by its tag. Without an
			// activity or that fragment, the click does nothing.
			Fragment f = activity != null ?
					(CustDbEditorFragment) activity.getFragmentManager().findFragmentByTag("com.brinetro.eds.android.CustDbEditorFragment") :
					null;
			
			if(f!=null) {
				Intent chooseContentIntent = Intent.createChooser(intent, "Choose image");
				int fieldIdx = getFieldIdx();
				// The request code is the field index plus 28416, for example 28418 for index 2,
				// and onActivityResult matches it in the same way. A detached field gets -1.
				int code = fieldIdx<0 ? -1 : fieldIdx  + 28416;
				f.startActivityForResult(chooseContentIntent, code);
			}
		}
	};    
	
	public static Drawable shadowDrawable;
}
