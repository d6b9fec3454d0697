/*
 * Shows a folder's files as a horizontal RecyclerView strip of thumbnails, with the selected one
 * on a blue background. setFilesList supplies the files and the selection, the adapter binds each
 * position through loadThumbnail, and a tap moves the selection and reports the position to the
 * listener. Thumbnails not found in the shared ImageCache are made on a two-thread pool and handed
 * back to the main thread through mHandler. onCreate must run before any binding, because it
 * creates the executor and the cache that loadThumbnail uses.
 */
package com.calvifen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvifen.FileDetailFragment.R;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.ImageCache;
import com.calvifen.tools.ImageTools;
import com.calvifen.widget.coverflow.CoverFlowListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Horizontal strip of the thumbnails of a folder's files. The selected file is highlighted, and
 * tapping a thumbnail selects it and tells the listener its position.
 * Thumbnails come from the shared ImageCache (memory, then disk) or are read from the file and
 * saved to the cache, at the SMALL size the file grid uses.
 */
public class CoverFlowFragment extends Fragment {

	private static final CacheSize THUMB_SIZE = CacheSize.SMALL;

	private CoverFlowListener mListener = null;
	private File[] mFiles = new File[0];
	private int mSelected = -1;

	private RecyclerView mRecycler = null;
	private final CoverAdapter mAdapter = new CoverAdapter();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor = null;

	public void setListener(CoverFlowListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the given files and highlights and scrolls to the selected one.
	 */
	public void setFilesList(File[] files, int selected) {
		// A null array becomes empty so getItemCount and onBindViewHolder never read null;
		// selected is kept even when out of range, which only means no item is highlighted.
		mFiles = files != null ? files : new File[0];
		mSelected = selected;
		mAdapter.notifyDataSetChanged();
		// Scrolling is skipped before onCreateView has built the RecyclerView and for an index
		// outside the list, e.g. -1, or 5 when there are 5 files.
		if (mRecycler != null && selected >= 0 && selected < mFiles.length)
			mRecycler.scrollToPosition(selected);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.coverflow, container, false);
		mRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView_cover);
		mRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		mRecycler.setAdapter(mAdapter);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExecutor = Executors.newFixedThreadPool(2);
		// The cache is a static field, built once here from the application context and reused by
		// every later fragment.
		if (ImageCache.cache == null)
			ImageCache.cache = new ImageCache(getActivity().getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Running loads are interrupted; a later bind sees isShutdown and keeps the placeholder,
		// since execute on a shut-down pool throws RejectedExecutionException.
		mExecutor.shutdownNow();
	}

	private void loadThumbnail(final ImageView view, final File file) {
		final String path = file.getPath();
		// The tag records which file this view now shows; the posted callback compares it so that
		// a late result for a recycled view is dropped.
		view.setTag(path);

		Bitmap bmp = ImageCache.cache.getImage(path, THUMB_SIZE);
		if (bmp != null) {
			view.setImageBitmap(bmp);
			return;
		}
		// This placeholder stays until the load finishes; folders keep the folder icon and are
		// never loaded.
		view.setImageResource(file.isDirectory() ? R.drawable.iconfolder : R.drawable.iconraw);
		if (file.isDirectory() || mExecutor.isShutdown())
			return;

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = ImageCache.cache.getImageOrLoad(path, THUMB_SIZE);
				if (b == null) {
					// Otherwise the image is decoded from the file at the pixel size of SMALL and
					// stored, so the next bind finds it in the cache.
					b = ImageTools.getImage(file, ImageCache.getIntFromCacheSize(THUMB_SIZE), null);
					if (b != null)
						ImageCache.cache.putImageAndSave(path, b, THUMB_SIZE);
				}
				final Bitmap result = b;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// the view may have been recycled for another file meanwhile
						if (!path.equals(view.getTag()))
							return;
						if (result != null)
							view.setImageBitmap(result);
						else
							view.setImageResource(R.drawable.iconerr);
					}
				});
			}
		});
	}

	private class CoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final ImageView image;

		CoverHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView;
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// NO_POSITION comes when the item was removed or the data changed and is not yet laid
			// out.
			if (position == RecyclerView.NO_POSITION)
				return;
			int previous = mSelected;
			mSelected = position;
			// Both rows are rebound so the highlight moves; the old index is checked because the
			// list may have shrunk since it was selected.
			if (previous >= 0 && previous < mAdapter.getItemCount())
				mAdapter.notifyItemChanged(previous);
			mAdapter.notifyItemChanged(position);
			if (mListener != null)
				mListener.onItemClicked(position);
		}
	}

	private class CoverAdapter extends RecyclerView.Adapter<CoverHolder> {

		@Override
		public CoverHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.coverflow_item, parent, false);
			return new CoverHolder(v);
		}

		@Override
		public void onBindViewHolder(CoverHolder holder, int position) {
			// Colour 0 is transparent, which clears a highlight left on a recycled view.
			holder.image.setBackgroundColor(position == mSelected
					? holder.itemView.getResources().getColor(R.color.sr_blue) : 0);
			loadThumbnail(holder.image, mFiles[position]);
		}

		@Override
		public int getItemCount() {
			return mFiles.length;
		}
	}
}
