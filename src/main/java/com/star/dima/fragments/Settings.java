/*
 * Settings screen that shows the combined size of the app's internal and external cache
 * directories, and clears both on tap behind a blocking progress dialog. It also has two rows that
 * open fixed web pages. The size is computed once, when the view is created, by walking each
 * directory recursively and formatting the byte total with binary units. Clearing runs in an
 * AsyncTask: the dialog is shown first, the deletion runs in the background, and then the dialog
 * closes and the label is set to zero.
 */
package com.star.dima.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.star.dima.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

public class Settings extends Fragment {
    TextView tv_cache_size;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);


        tv_cache_size = v.findViewById(R.id.tv_cachesize);
        // The dialog cannot be dismissed by back or an outside touch, so it stays up until
        // onPostExecute closes it.
        progressDialog = new ProgressDialog(requireContext(), R.style.MyAlertDialogTheme);
        progressDialog.setMessage(getString(R.string.clearing_cache));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        initializeCache();

        // Each row opens its fixed address through shareUrl.
        v.findViewById(R.id.ll_domain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrl("https://moviehub.example/");

            }
        });


        v.findViewById(R.id.goinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrl("https://web.facebook.com/sample.profile");
            }
        });

        v.findViewById(R.id.ll_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The deletion runs off the main thread. The dialog and the label updates run on
                // the main thread before and after it. The task may outlive the screen, so it uses
                // the application context rather than this fragment's.
                Context context = requireContext().getApplicationContext();
                new AsyncTask<String, String, String>() {

                    @Override
                    protected void onPreExecute() {
                        progressDialog.show();
                        super.onPreExecute();
                    }

                    @Override
                    protected String doInBackground(String... strings) {
                        // deleteQuietly removes each directory with its contents and swallows
                        // errors, so a failed or partial deletion still reaches onPostExecute and
                        // the zero label.
                        FileUtils.deleteQuietly(context.getCacheDir());
                        FileUtils.deleteQuietly(context.getExternalCacheDir());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        progressDialog.dismiss();
                        Toast.makeText(context, context.getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
                        // The label is set directly, without walking the directories again.
                        tv_cache_size.setText("0 MB");
                        super.onPostExecute(s);
                    }
                }.execute();
            }
        });



        return v;
    }

    private void initializeCache() {
        long size = 0;
        // Sizes are summed in bytes before formatting, so the label shows one combined figure.
        size += getDirSize(requireContext().getCacheDir());
        File externalCache = requireContext().getExternalCacheDir();
        // null when external storage is unavailable; there is then no external cache to count.
        if (externalCache != null) {
            size += getDirSize(externalCache);
        }
        tv_cache_size.setText(readableFileSize(size));
    }

    /**
     * Sums file lengths depth first, so a directory counts only through the files under it.
     * listFiles returns null for a path that cannot be listed; requireNonNull then throws, and the
     * exception is rethrown unchecked, so onCreateView fails instead of showing a partial size.
     */
    private long getDirSize(File dir) {
        try {
            long size = 0;
            for (File file : Objects.requireNonNull(dir.listFiles())) {
                if (file != null && file.isDirectory()) {
                    size += getDirSize(file);
                } else if (file != null && file.isFile()) {
                    size += file.length();
                }
            }
            return size;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String readableFileSize(long size) {
        // Zero or negative sizes return early because log10 is undefined for them.
        if (size <= 0) return "0 Bytes";
        final String[] units = new String[]{"Bytes", "kB", "MB", "GB", "TB"};
        // The integer part of the base-1024 logarithm picks the unit. Example: for 1536 it is
        // about 1.06, so index 1, kB; for 500 it is 0, Bytes.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The pattern #,##0.# keeps at most one decimal and groups thousands, so 1536 bytes become
        // "1.5 kB".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    private void shareUrl(String web_url) {
        if (web_url.contains("http://") || web_url.contains("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(web_url)));
        } else {
            if (!web_url.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://" + web_url)));
            } else {
                Toast.makeText(requireContext(), "Invalid URL", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
