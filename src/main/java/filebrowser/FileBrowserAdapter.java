/*
 * Lists browser records and builds or reuses each row's view. For a record whose details are not
 * loaded yet, it applies cached info at once or queues a request for the shared InfoLoader.
 * Requests are keyed on currentDir plus the record, so nothing is loaded while currentDir is null.
 * The loader's bounded queue is guarded by its own monitor. This adapter adds to it and calls
 * notify after each add.
 */
package filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import loader.BoundedQueue;
import loader.InfoLoader;
import loader.InfoRequest;

import com.brinetro.eds.android.R;

import records.BrowserRecord;

public class FileBrowserAdapter extends ArrayAdapter<BrowserRecord>
{
    public FileBrowserAdapter(Context context)
    {
        super(context.getApplicationContext(), R.layout.fs_browser_row);
    }

    @Override
    public int getViewTypeCount()
    {
        // Android expects getItemViewType to return a value from 0 to 1 here, and null items map
        // to 0. This keeps a recycled convertView on the layout of the record it is handed to.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        BrowserRecord item = getItem(position);
        return item == null ? 0 : item.getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BrowserRecord item = getItem(position);
        // A null item gets a blank placeholder with no tag and no info request.
        if (item == null)
            return new View(getContext());
        if (item.needsInfoLoad() && currentDir != null)
        {
            InfoLoader infoLoader = InfoLoader.getInstance();
            InfoRequest request = new InfoRequest(currentDir, item);
            InfoLoader.CachedInfo cached = infoLoader.cache.get(request.getKey());
            if (cached != null)
                cached.applyTo(item);
            else
            {
                // Hand the request to the loader thread, dropping one entry when the queue is full
                synchronized (infoLoader.queue)
                {
                    BoundedQueue queue = infoLoader.queue;
                    // When count equals capacity, one entry is polled first so the new request
                    // still fits. For example, a capacity-8 queue holding 8 drops one and then
                    // holds the new request as its eighth.
                    if (queue.count == queue.elements.length)
                        queue.poll();
                    infoLoader.queue.add(request);
                    infoLoader.queue.notify();
                }
            }
        }
        // A recycled view is refilled with updateView. createView is used only when there is
        // nothing to reuse.
        if (convertView != null)
            item.updateView(convertView, position);
        else
            convertView = item.createView(position, parent);
        // The tag links the returned view to the record it now shows, including recycled views.
        convertView.setTag(item);
        return convertView;
    }

    public String currentDir;
}
