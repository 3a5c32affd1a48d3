/*
 * Shows the saved download queue and downloads its entries one at a time, always taking the head
 * of the list. startDownload hands the head entry to OkHttpDownloader on a single background
 * thread and passes this fragment as the progress callback. onComplete and onError post to the
 * main thread, drop the head, save the queue, tell the registered listeners and start the next
 * entry. Byte counters are shared between threads under progressLock, and progress redraws are
 * limited to one every 100 ms and touch only row 0.
 */
package com.star.dima.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.star.dima.R;
import com.star.dima.downloadmm.DownloadQueues;
import com.star.dima.downloadmm.DownloadVideo;
import com.star.dima.downloadmm.OkHttpDownloader;
import com.star.dima.downloadmm.StorageHelper;
import com.star.dima.fragments.base.BaseFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadsInProgressFragment extends BaseFragment implements OkHttpDownloader.ProgressCallback {

    private static final String TAG = "DownloadsFragment";


    private RecyclerView downloadsList;
    private LinearLayout emptyView;
    private FloatingActionButton downloadsStartPauseButton;

    /**
     * Context for storage, inflation, dialogs and toasts; comes from the constructor or, when that
     * was not used, from requireActivity in onCreate.
     */
    private Activity activity;
    /**
     * Cached root view: onCreateView inflates and wires it only once per fragment instance, so a
     * re-attached fragment reuses it without adding listeners again or restarting the queue.
     */
    private View view;

    private DownloadQueues queues;
    /**
     * The list from queues.getList(); index 0 is the entry being downloaded or next to be, and
     * each removal from it is followed by saveQueues.
     */
    private List<DownloadVideo> downloads;



    private StorageHelper storageHelper;
    private OkHttpDownloader okHttpDownloader;

    /**
     * Work from the worker thread and from downloader callbacks is posted here so that it touches
     * views on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so download starts and queue saves run one at a time, in the order they were
     * submitted.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();


    /**
     * Written from the worker thread, the main thread and click handlers, so it is volatile.
     * startDownload, which only runs on the main thread, checks and sets it in one step there.
     */
    private volatile boolean isDownloading = false;


    /**
     * Registered in onCreate because AndroidX requires result launchers to be registered before
     * the fragment is started.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;



    /**
     * Used when Android recreates the fragment; onCreate then takes the activity it is attached to.
     */
    public DownloadsInProgressFragment() {
    }

    /**
     * Keeps the given activity; onCreate only looks one up when this field is still null.
     */
    public DownloadsInProgressFragment(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            activity = requireActivity();
        }
        setupPermissionLauncher();

        initializeComponents();
    }

    /**
     * Builds the storage helper and downloader, then loads the saved queue; the empty list made
     * first is replaced by the loaded list.
     */
    private void initializeComponents() {
        storageHelper = new StorageHelper(activity);
        okHttpDownloader = new OkHttpDownloader();
        downloads = new ArrayList<>();


        queues = DownloadQueues.load(activity);
        downloads = queues.getList();
    }

    private void setupPermissionLauncher() {
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // Starts true and is ANDed with each result, so one denial blocks the start;
                    // for example {read: true, write: false} gives false and shows the toast,
                    // while an empty result map leaves it true.
                    boolean allGranted = true;
                    for (Boolean isGranted : permissions.values()) {
                        allGranted &= isGranted;
                    }

                    if (allGranted) {
                        startDownload();
                    } else {
                        showToast("Storage permission required for downloading");
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.download_in_progress_lay, container, false);
            initializeViews();
            setupRecyclerView();
            setupClickListeners();


            // A queue left over from an earlier session resumes as soon as the view is first
            // built.
            if (!downloads.isEmpty()) {
                startDownload();
            }
        }
        return view;
    }

    private void initializeViews() {
        downloadsList = view.findViewById(R.id.downloadsList);
        emptyView = view.findViewById(R.id.empty_progress);
        downloadsStartPauseButton = view.findViewById(R.id.downloadsStartPauseButton);

        // Runs after the views are found, because updateEmptyState skips its work while emptyView
        // is null.
        updateEmptyState();
    }

    private void setupRecyclerView() {
        downloadsList.setLayoutManager(new LinearLayoutManager(activity));
        downloadsList.setAdapter(new DownloadListAdapter());
        downloadsList.setHasFixedSize(true);
    }

    private void setupClickListeners() {
        // The flag decides the action: while downloading, the button pauses, and otherwise it goes
        // through the permission check.
        downloadsStartPauseButton.setOnClickListener(v -> {
            if (isDownloading) {
                pauseDownload();
            } else {
                checkPermissionAndStartDownload();
            }
        });
    }

    /**
     * Asks for the storage permissions only when they are missing; the launcher callback then
     * calls startDownload if every permission was granted.
     */
    private void checkPermissionAndStartDownload() {
        if (storageHelper.hasStoragePermission()) {
            startDownload();
        } else {
            permissionLauncher.launch(storageHelper.getRequiredPermissions());
        }
    }



    /**
     * Time of the last posted redraw, used to throttle onProgressUpdate; it starts at 0, so the
     * first update always posts.
     */
    private volatile long lastUpdateTime = 0;
    private static final long UPDATE_INTERVAL_MS = 100;
    /**
     * Byte counters written by the worker and by callbacks and read by bind on the main thread;
     * progressLock guards both sides.
     */
    private volatile long currentDownloadedBytes = 0;
    private volatile long currentTotalBytes = 0;
    private final Object progressLock = new Object();

    private void startDownload() {
        // A second start while one is queued or running would fetch the same head again.
        if (downloads.isEmpty() || isDownloading) return;
        isDownloading = true;

        backgroundExecutor.execute(() -> {
            try {
                // The head is read on the worker thread; it stays in the list until onComplete or
                // onError removes it.
                DownloadVideo downloadVideo = downloads.get(0);
                File downloadDir = storageHelper.getDownloadDirectory();

                synchronized (progressLock) {
                    currentDownloadedBytes = 0L;
                    // An unknown (null) or non-numeric size is kept as 0, so the download still
                    // runs.
                    try {
                        currentTotalBytes = Long.parseLong(downloadVideo.size);
                    } catch (NumberFormatException e) {
                        currentTotalBytes = 0L;
                    }
                }

                isDownloading = true;
                // Posts the icon change to pause and redraws row 0 as the active row.
                updateDownloadState();

                // The fragment is the callback, so the result comes back through onProgressUpdate,
                // onComplete or onError.
                okHttpDownloader.performDownload(
                        downloadVideo.link,
                        downloadVideo.name,
                        downloadVideo.type,
                        downloadDir,
                        this
                );

            } catch (Exception e) {
                // A failure before or during the call clears the flag, so the button offers play
                // and a later start is allowed again.
                Log.e(TAG, "Download error", e);
                showToast("Download error: " + e.getMessage());
                isDownloading = false;
                updateDownloadState();
            }
        });
    }

    /**
     * Does nothing when idle; otherwise it cancels the transfer, clears the flag and posts the
     * icon change.
     */
    private void pauseDownload() {
        if (!isDownloading) return;
        // The item stays at the head of the queue, so a later start begins it again from the
        // first element.
        okHttpDownloader.cancelDownload();
        isDownloading = false;
        updateDownloadState();
    }



    /**
     * The posted code reads isDownloading when it runs, not when it is posted, so the icon shows
     * the latest state.
     */
    private void updateDownloadState() {
        mainHandler.post(() -> {
            downloadsStartPauseButton.setImageResource(isDownloading ? R.drawable.ic_pause : R.drawable.ic_play);
            DownloadListAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyItemChanged(0);
            }
        });
    }

    @Override
    public void onProgressUpdate(int progress, long downloadedBytes) {
        synchronized (progressLock) {
            currentDownloadedBytes = downloadedBytes;

            long currentTime = System.currentTimeMillis();
            if (currentTime - lastUpdateTime >= UPDATE_INTERVAL_MS) {
                mainHandler.post(this::updateUIProgress);
                lastUpdateTime = currentTime;
            }
        }
    }

    /**
     * Checks the flag again, because a pause can land between the post and its run; row 0 then
     * stays drawn as inactive.
     */
    private void updateUIProgress() {
        DownloadListAdapter adapter = getAdapter();
        if (adapter != null && isDownloading) {
            adapter.notifyItemChanged(0);
        }
    }



    @Override
    public void onComplete(String filename) {
        mainHandler.post(() -> {
            // The head can already be gone, for example after the user deleted it from the menu.
            if (!downloads.isEmpty()) {
                DownloadVideo completedDownload = downloads.get(0);

                downloads.remove(0);
                saveQueues();
                if(onAddDownloadedVideoToCompletedListener!=null)
                    onAddDownloadedVideoToCompletedListener.onAddDownloadedVideoToCompleted(completedDownload.name , completedDownload.type);
                DownloadListAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.notifyItemRemoved(0);
                }
                if (onNumDownloadsInProgressChangeListener != null) {
                    onNumDownloadsInProgressChangeListener.onNumDownloadsInProgressChange();
                }
                updateEmptyState();
            }

            synchronized (progressLock) {
                currentDownloadedBytes = 0;
                currentTotalBytes = 0;
            }
            isDownloading = false;
            updateDownloadState();
            startDownload();
        });
    }

    @Override
    public void onError(String error) {
        mainHandler.post(() -> {
            showToast("Download error: " + error);

            if (!downloads.isEmpty()) {
                DownloadVideo failedDownload = downloads.get(0);
                // The listener gets a new object carrying only name, link, page, size and type,
                // made before the head is removed from the list.
                DownloadVideo inactiveDownload = new DownloadVideo();
                inactiveDownload.name = failedDownload.name;
                inactiveDownload.link = failedDownload.link;
                inactiveDownload.page = failedDownload.page;
                inactiveDownload.size = failedDownload.size;
                inactiveDownload.type = failedDownload.type;

                downloads.remove(0);
                saveQueues();

                if (onAddDownloadItemToInactiveListener != null) {
                    onAddDownloadItemToInactiveListener.onAddDownloadItemToInactive(inactiveDownload);
                }

                DownloadListAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.notifyItemRemoved(0);
                }
                if (onNumDownloadsInProgressChangeListener != null) {
                    onNumDownloadsInProgressChangeListener.onNumDownloadsInProgressChange();
                }
                updateEmptyState();
            }

            synchronized (progressLock) {
                currentDownloadedBytes = 0;
                currentTotalBytes = 0;
            }
            isDownloading = false;
            updateDownloadState();
            // Starts the next head if one is left; with an empty list startDownload returns at
            // once.
            startDownload();
        });
    }

    /**
     * Called before the views exist too, which is why emptyView is checked for null.
     */
    private void updateEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts the toast so that it can be called from the worker thread, as the catch in
     * startDownload does.
     */
    private void showToast(String message) {
        mainHandler.post(() ->
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Callers check the result for null before notifying it.
     */
    private DownloadListAdapter getAdapter() {
        return (DownloadListAdapter) downloadsList.getAdapter();
    }

    /**
     * Writes the queue on the single background thread, after any task already submitted to it.
     */
    public void saveQueues() {
        backgroundExecutor.execute(()->{
            queues.save(activity);
        });
    }


    /**
     * Rows read the downloads list directly, so each change to that list must be followed by the
     * matching notify call.
     */
    private class DownloadListAdapter extends RecyclerView.Adapter<DownloadItem> {
        /**
         * Read by setIndeterminateProgress to stop the spinner on rows of unknown size; set only
         * through pause and unpause.
         */
        private boolean isPaused;

        @Override
        public DownloadItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity)
                    .inflate(R.layout.download_in_progress_item_lay, parent, false);
            return new DownloadItem(itemView);
        }

        @Override
        public void onBindViewHolder(DownloadItem holder, int position) {
            holder.bind(downloads.get(position));
        }

        @Override
        public int getItemCount() {
            return downloads.size();
        }

        public void pause() {
            isPaused = true;
            notifyItemChanged(0);
        }

        public void unpause() {
            isPaused = false;
            notifyItemChanged(0);
        }

        public boolean isPaused() {
            return isPaused;
        }
    }

    /**
     * Holds one row's views; bind chooses live counters for the active head and the on-disk file
     * size for every other row.
     */
    private class DownloadItem extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ProgressBar progress;
        private final TextView status;
        private final View menuButton;

        DownloadItem(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.downloadVideoName);
            progress = itemView.findViewById(R.id.downloadProgressBar);
            status = itemView.findViewById(R.id.downloadProgressText);
            menuButton = itemView.findViewById(R.id.download_progress_menu);

            setupMenuButton();
        }

        private void setupMenuButton() {
            menuButton.setOnClickListener(v -> {
                // The position is taken at click time; NO_POSITION means the row is being removed,
                // so no dialog opens.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // A confirmation dialog; only its positive button removes the entry.
                new AlertDialog.Builder(activity)
                        .setMessage("هل تريد حدف الملف ?")
                        .setPositiveButton("نعم", (dialog, which) -> {
                            // The list can shrink while the dialog is open, for example when a
                            // download completes, so the position is checked again.
                            if (position >= 0 && position < downloads.size()) {
                                downloads.remove(position);
                                saveQueues();
                                DownloadsInProgressFragment.this.getAdapter().notifyItemRemoved(position);

                                // Deleting the head cancels its transfer, if one runs, and starts
                                // the new head.
                                if (position == 0) {
                                    pauseDownload();
                                    startDownload();
                                }

                                if (onNumDownloadsInProgressChangeListener != null) {
                                    onNumDownloadsInProgressChangeListener.onNumDownloadsInProgressChange();
                                }
                                updateEmptyState();
                            }
                        })
                        .setNegativeButton("لا", null)
                        .show();
            });
        }

        void bind(DownloadVideo entry) {
            name.setText(entry.name);

            // Only row 0 while a download runs shows the shared counters; every other row reads
            // the partial file on disk.
            if (getAdapterPosition() == 0 && isDownloading) {
                updateActiveDownloadProgress(entry);
            } else {
                updateInactiveDownloadProgress(entry);
            }
        }

        /**
         * Percent is bytes*100/size, capped at 100: 25,000,000 of 100,000,000 gives 25.0, a bar at
         * 25 and "25.00%". With a size of 0 and some bytes received the ratio is infinite, and min
         * caps it at 100.
         */
        private void updateActiveDownloadProgress(DownloadVideo entry) {
            synchronized (progressLock) {
                if (entry.size != null) {
                    try {
                        long fullSize = Long.parseLong(entry.size);
                        double progressPercent = Math.min((currentDownloadedBytes * 100.0 / fullSize), 100.0);

                        progress.setProgress((int) progressPercent);

                        String downloadedSize = Formatter.formatFileSize(activity, currentDownloadedBytes);
                        String totalSize = Formatter.formatFileSize(activity, fullSize);
                        // The pattern gives at least two integer digits and exactly two decimals:
                        // 5.5 becomes "05.50" and 100 becomes "100.00".
                        String percent = new DecimalFormat("00.00").format(progressPercent);

                        status.setText(String.format("%s / %s %s%%", downloadedSize, totalSize, percent));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing file size", e);
                        setDefaultProgress();
                    }
                } else {
                    // With no size known, only the received byte count is shown and the bar spins.
                    setIndeterminateProgress(currentDownloadedBytes);
                }
            }
        }

        private void updateInactiveDownloadProgress(DownloadVideo entry) {
            // The partial file is name plus "." plus type in the download directory; its length
            // counts the bytes written so far.
            String extension = "." + entry.type;
            File file = new File(storageHelper.getDownloadDirectory(), entry.name + extension);

            if (file.exists()) {
                long downloadedSize = file.length();
                updateProgressWithSize(entry, downloadedSize);
            } else {
                setDefaultProgress();
            }
        }

        /**
         * Same percentage and text as the active row, but counted from the file length; an
         * unparsable size falls back to the zero display.
         */
        private void updateProgressWithSize(DownloadVideo entry, long downloadedSize) {
            String downloaded = Formatter.formatFileSize(activity, downloadedSize);

            if (entry.size != null) {
                try {
                    long fullSize = Long.parseLong(entry.size);
                    double progressPercent = Math.min(downloadedSize * 100.0 / fullSize, 100.0);

                    progress.setProgress((int) progressPercent);

                    String total = Formatter.formatFileSize(activity, fullSize);
                    String percent = new DecimalFormat("00.00").format(progressPercent);

                    status.setText(String.format("%s / %s %s%%", downloaded, total, percent));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Error parsing file size: " + entry.size, e);
                    setDefaultProgress();
                }
            } else {
                setIndeterminateProgress(downloadedSize);
            }
        }

        /**
         * Zero display for missing files and unparsable sizes; it also turns off any spinner the
         * recycled row still had.
         */
        private void setDefaultProgress() {
            status.setText("0KB");
            progress.setProgress(0);
            progress.setIndeterminate(false);
        }

        private void setIndeterminateProgress(long downloadedSize) {
            status.setText(Formatter.formatFileSize(activity, downloadedSize));
            // Spins while the adapter is not paused; the text still shows the bytes received so
            // far.
            progress.setIndeterminate(!DownloadsInProgressFragment.this.getAdapter().isPaused());
        }
    }


    /**
     * Each listener is optional; while it is null, that event is not reported to anyone.
     */
    private OnAddDownloadedVideoToCompletedListener onAddDownloadedVideoToCompletedListener;
    public void setOnAddDownloadedVideoToCompletedListener(OnAddDownloadedVideoToCompletedListener listener) {
        this.onAddDownloadedVideoToCompletedListener = listener;
    }
    /**
     * Receives the name and type of each entry that finished downloading.
     */
    public interface OnAddDownloadedVideoToCompletedListener {
        void onAddDownloadedVideoToCompleted(String name, String type);
    }

    private OnAddDownloadItemToInactiveListener onAddDownloadItemToInactiveListener;
    public void setOnAddDownloadItemToInactiveListener(OnAddDownloadItemToInactiveListener listener){
        this.onAddDownloadItemToInactiveListener = listener;
    }
    /**
     * Receives a copy of each entry whose download failed.
     */
    public interface OnAddDownloadItemToInactiveListener {
        void onAddDownloadItemToInactive(DownloadVideo downloadVideo);
    }

    private OnNumDownloadsInProgressChangeListener onNumDownloadsInProgressChangeListener;
    public void setOnNumDownloadsInProgressChangeListener(OnNumDownloadsInProgressChangeListener listener){
        this.onNumDownloadsInProgressChangeListener = listener;
    }
    /**
     * Called after each removal from the in-progress list, whether by completion, error or
     * deletion.
     */
    public interface OnNumDownloadsInProgressChangeListener {
        void onNumDownloadsInProgressChange();
    }



}
