/*
 * Deletes a list of photos on a background task while a progress dialog shows the current file and
 * the percent done, optionally asking for confirmation first. Local photos are removed together
 * with a sibling .xmp file, while USB photos go through MTPManager, whose callback counts them.
 * Each photo's path is also dropped from ImageCache. The task shares progress and total with its
 * UI-thread callbacks, and the listener is told once the count reaches the total or the task is
 * cancelled.
 */
package com.calvifen.tools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.mtp.MtpDevice;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class FileDeleter {

    ProgressDialog progressDialog;
    private Context mContext;
    private FileDeleterListener listener;
    private ArrayList<GridPhoto> selectedPhotos = null;
    private MtpDevice mtpDevice = null;

    public FileDeleter(Context context, ArrayList<GridPhoto> photos, boolean confirm, FileDeleterListener listener, MtpDevice mtpDevice) {
        this.mContext = context;
        this.listener = listener;
        selectedPhotos = photos;
        this.mtpDevice = mtpDevice;

        // Created up front so the confirmed path and the direct path show the same dialog.
        this.progressDialog = new ProgressDialog(this.mContext);
        if (confirm) {
            deleteFilesConfirm(selectedPhotos);
        } else {
            deleteFiles(selectedPhotos);
        }
    }

    private void deleteFilesConfirm(final ArrayList<GridPhoto> photos) {

        String msg = "Are you sure you want to delete " + photos.size() + " files ?";
        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this.mContext);
        deleteAlert.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteFiles(photos);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining only closes the prompt: nothing is deleted and the listener is
                        // not called.
                        dialog.cancel();
                    }
                });
        AlertDialog alertD = deleteAlert.create();
        alertD.show();
    }

    private void deleteFiles(ArrayList<GridPhoto> photos) {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("deleting...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Object[] params = photos.toArray();
        // The whole list travels as the single task parameter and is read back as params[0] in
        // doInBackground.
        Object[] paramsPhotos = new Object[1];
        paramsPhotos[0] = photos;
        DeleteFilesTask asyncTask = new DeleteFilesTask();
        asyncTask.execute(paramsPhotos);
    }

    class DeleteFilesTask extends AsyncTask<Object, Object, Object> {

        MTPManager.MTPManagerListener mtpListener = new MTPListenerAdapter() {

            @Override
            public void onUsbFileDeleted(GridPhoto p) {
                // Counted before the update is posted, so the update for the last photo sees the
                // full count.
                progress++;
                publishProgress("deleted " + p.getFilename());
            }
        };
        int progress = 0;
        /**
         * Set from the list size before any update is posted; progress is compared against it to
         * detect completion.
         */
        int total = 0;

        @Override
        protected Object doInBackground(Object... params) {

            ArrayList<GridPhoto> photos = (ArrayList<GridPhoto>) params[0];
            total = photos.size();

            for (GridPhoto p : photos) {

                if (!p.isUSB) {
                    // Posted before the local count is raised, so this update still shows the
                    // previous percent.
                    publishProgress("deleting " + p.getFilename());

                    File f = new File(p.filepath);
                    f.delete();
                    // Swaps the last three characters for xmp, so /sd/IMG_1.CR2 becomes
                    // /sd/IMG_1.xmp.
                    String xmpFilepath = p.filepath.substring(0, p.filepath.length() - 3) + "xmp";
                    File xmpFile = new File(xmpFilepath);
                    if (xmpFile.exists()) {
                        xmpFile.delete();
                    }
                    progress++;
                } else {
                    // USB photos are not counted here; progress rises in mtpListener when the
                    // device reports the deletion.
                    MTPManager mtpManager = MTPManager.getInstance(mContext);
                    mtpManager.deleteUSBImage(p, mtpListener);
                }
                // remove image from cache
                ImageCache.cache.removePermanently(p.filepath);

            }
            // For an all-local list, progress already equals total when this is posted, so
            // completion happens no later than this update.
            publishProgress("finished deleting files");

            return null;
        }

        @Override
        protected void onCancelled() {
            // Cancellation also counts as completion for the listener.
            progressDialog.dismiss();
            progressDialog.setProgress(0);

            listener.onFileDeleterCompleted();
        }

        //AsyncTask arguments = DoInBackground params ; progress ; result
        @Override
        public void onProgressUpdate(Object... values) {
            // Updates that arrive after cancellation are dropped; onCancelled handles the dialog
            // and the listener.
            if (isCancelled()) {
                return;
            }

            String progressStatus = (String) values[0];
            progressDialog.setMessage(progressStatus);
            // Integer percent: 3 of 8 done gives 37. An empty list has no percent and completes
            // at once.
            if (total > 0) {
                progressDialog.setProgress(progress * 100 / total);
            }

            // Completion is signalled from progress updates, since onPostExecute does nothing.
            // Updates queued before it may already see the full count: only the first one, while
            // the dialog still shows, completes.
            if (progress == total && progressDialog.isShowing()) {
                progressDialog.setProgress(100);
                progressDialog.dismiss();
                progressDialog.setProgress(0);

                listener.onFileDeleterCompleted();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }
}
