/*
 * Lists ServerModel entries for one title and season and turns taps into intents for an external
 * video player package, or into the login screen. Rows whose select value is "iframe" open that
 * player's web-view activity directly. Other rows rewrite and encode the URL before playing it.
 * Both that playback and downloads first check that the installed player's versionName equals
 * baseUrl.WORKED_PLAYER_VERSION. The title and season fields are read at click time to name the
 * stream or file. Helpers for an external download manager, a JSON source lookup and host-label
 * extraction sit beside the binding code.
 */
package com.star.dima.Adapter;

import static android.content.ContentValues.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.star.dima.Auth.login;
import com.star.dima.Model.ServerModel;
import com.star.dima.R;
import com.star.dima.baseUrl;
import com.star.dima.downloadmm.DownloadButtonHandler;
import com.star.dima.tolls.LinkExtractoruploadws;
import com.star.dima.tolls.Utils;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

    /**
     * Typed as Activity because the dialogs and the startActivity calls below run on it.
     */
    private Activity context;
    private List<ServerModel> serverList;
    /**
     * title and season are read when a row is tapped, not when it is bound, so settitleandseason
     * also changes what rows already on screen will send.
     */
    private String season ;
    public DownloadButtonHandler downloadButtonHandler;
    private String title ;
    LinkExtractoruploadws extractor;
    private FirebaseAuth mAuth;

    /**
     * Besides storing its arguments, it initializes AndroidNetworking with this context and
     * creates the link extractor and the FirebaseAuth instance that the download button checks.
     */
    public ServerAdapter(Activity context, List<ServerModel> serverList,String title ,String season , DownloadButtonHandler downloadShowHandler) {
        this.context = context;
        this.serverList = serverList;
        this.season = season;
        this.downloadButtonHandler = downloadShowHandler;
        this.title = title;
        AndroidNetworking.initialize(context);
        extractor = new LinkExtractoruploadws();
        mAuth = FirebaseAuth.getInstance();
    }
    public void settitleandseason(String title , String season) {
        this.season = season;
        this.title = title;
    }

    @NonNull
    @Override
    public ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.serveritem, parent, false);
        return new ServerViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ServerViewHolder holder, int position) {
        ServerModel server = serverList.get(position);
        holder.episodeTextView.setText(server.getName());

        // Objects.equals sends a null select value to the non-iframe branch instead of throwing.
        if (Objects.equals(server.getSelect(), "iframe")) {
            holder.downloadImageView.setVisibility(View.GONE);
            // Iframe rows hide the download icon and pass the raw URL to the web-view player
            // without any version check.
            holder.seeEpeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        playFileWebview(server.getUrl(), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Playback and download use different URLs: play rewrites and encodes the URL, while
            // download sends server.getUrl() unchanged.
            holder.downloadImageView.setVisibility(View.VISIBLE);
            holder.seeEpeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Replace player.php with download.php
                        String finalUrl;
                        // Example: a URL ending in player.php?id=7 becomes one ending in
                        // download.php?id=7; URLs without player.php pass through unchanged.
                        if (server.getUrl().contains("player.php")) {
                            finalUrl = server.getUrl().replace("player.php", "download.php");
                        } else {
                            finalUrl = server.getUrl();
                        }
                        // Encode URL
                        String encodedUrl = encodeUrl(finalUrl);
                        Log.d(TAG, "Encoded URL: " + encodedUrl);

                        // Play the file
                        playFile(encodedUrl, context);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.downloadImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick: " + server.getUrl());
                    // Downloading needs a signed-in Firebase user; otherwise the login screen
                    // opens and nothing is downloaded. The file name is title + " - " + season,
                    // for example "Show - 2".
                    FirebaseUser user = mAuth.getCurrentUser();
                    if (user != null) {
                        startDownload(server.getUrl(), title + " - " + season);
                    } else {
                        Intent myIntent = new Intent(context, login.class);
                        context.startActivity(myIntent);
                    }
                }
            });
        }

    }
    /**
     * The download activity starts only when the installed player's versionName exactly equals
     * WORKED_PLAYER_VERSION, and only then is the download-started toast shown. Any other version
     * shows a dialog that cannot be cancelled, and a missing package shows NoPlayerDialog.
     */
    private void startDownload(String url, String name) {
        // The intent targets the player package's download action and carries the URL, the file
        // name and the player version this app expects.
        Intent i = new Intent().setAction("wiplayer.video.player.OPEN_DOWNLOAD_ACTIVITY");
        i.setPackage("wiplayer.video.player");
        i.putExtra("url", url);
        i.putExtra("fileName", name);
        i.putExtra("worked_player_version", baseUrl.WORKED_PLAYER_VERSION);
        // NEW_TASK starts the activity in its own task, and CLEAR_TOP clears any activities above
        // an existing instance of it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // getPackageInfo throws NameNotFoundException when the player is absent, and the catch
            // below turns that into NoPlayerDialog. An installed player must match the expected
            // version string exactly.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("wiplayer.video.player", 0);
            String versionName = pInfo.versionName;
            if (versionName.equals(baseUrl.WORKED_PLAYER_VERSION)) {
                context.startActivity(i);
                Toast.makeText(context, "بدا التحميل", Toast.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("تطبيق البلاير غير محدث")
                        .setMessage("فضلا تحديث تطبيق البلاير الي اخر إصدار")
                        .setCancelable(false)
                        .setPositiveButton("تحديث", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The update button reuses NoPlayerDialog, the same prompt shown
                                // when the player is not installed.
                                Utils.NoPlayerDialog(context);
                            }
                        }).show();
            }

        }catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
            // Reached when the player package is absent, or when startActivity finds no activity
            // for the download action in the matching version.
            Log.e("App Version", "App not found " + e.getMessage());
            try {
                Utils.NoPlayerDialog(context);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Utils.NoPlayerDialog(context);
            }
        }
    }

    public String encodeUrl(String url) {
        try {
            // Check if the scheme needs to be added
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            // Encode the URL component
            return Uri.encode(url, ":/\\?=&;%+");
        } catch (Exception e) {
            e.printStackTrace();
            return url; // Return the original URL in case of error
        }
    }

    public void playFile(String filepath, Context context) {
        Log.d(TAG, "playFile: " + filepath);
        // Create intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(filepath), "video/*");
        intent.putExtra("type", "webview");
        intent.putExtra("name", title + " " + season);
        intent.putExtra("worked_player_version", baseUrl.WORKED_PLAYER_VERSION);
        intent.setPackage("wiplayer.video.player");

        // Uses the same gate as startDownload: only an exact versionName match with
        // WORKED_PLAYER_VERSION starts playback. A different version shows the update dialog, and
        // a missing package shows NoPlayerDialog.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("wiplayer.video.player", 0);
            String versionName = pInfo.versionName;
            if (versionName.equals(baseUrl.WORKED_PLAYER_VERSION)) {
                context.startActivity(intent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("تطبيق البلاير غير محدث")
                        .setMessage("فضلا تحديث تطبيق البلاير الي اخر إصدار")
                        .setCancelable(false)
                        .setPositiveButton("تحديث", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Utils.NoPlayerDialog((Activity) context);
                            }
                        }).show();
            }

        }catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
            Log.e("App Version", "App not found " + e.getMessage());
            try {
                Utils.NoPlayerDialog((Activity) context);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Utils.NoPlayerDialog((Activity) context);

            }
        }
    }

    /**
     * Opens the player's WebViewPlayerActivity by explicit class name, with the URL as both the
     * intent data and the streamUrl extra. Unlike playFile there is no version check; only a
     * missing activity leads to NoPlayerDialog.
     */
    public void playFileWebview(String filepath, Context context) {
        Log.d(TAG, "playFile: " + filepath);
        // Create intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("streamUrl", filepath);
        intent.setPackage("wiplayer.video.player");
        intent.setClassName("wiplayer.video.player", "wiplayer.video.player.ui.player.WebViewPlayerActivity");
        intent.setData(Uri.parse(filepath));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Utils.NoPlayerDialog((Activity) context);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Utils.NoPlayerDialog((Activity) context);
            }
        }
    }

    /**
     * Fetches a JSON object with the Authorization header. When status is "ok" and sources is
     * non-empty, it logs the file of the first source. Every other outcome, including JSON and
     * network errors, is only logged.
     */
    private void fetchFileFromApi(String API_URL) {
        AndroidNetworking.get(API_URL)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("ok".equals(status)) {
                                JSONArray sources = response.getJSONArray("sources");
                                if (sources.length() > 0) {
                                    JSONObject firstSource = sources.getJSONObject(0);
                                    String fileUrl = firstSource.getString("file");
                                    Log.d(TAG, "File URL: " + fileUrl);
                                } else {
                                    Log.d(TAG, "No sources available");
                                }
                            } else {
                                Log.d(TAG, "API response status is not ok");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "JSON parsing error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(TAG, "Error: " + error.getErrorDetail());
                    }
                });
    }

    /**
     * Sends the URL to the player package as an ACTION_VIEW intent with type webview. It adds
     * neither the version check nor the name extra that playFile adds.
     */
    private void playinwiplayer(String url , String video_type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("type", "webview");
        intent.setPackage("wiplayer.video.player");
        intent.setData(Uri.parse(url));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Utils.NoPlayerDialog(context);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Utils.NoPlayerDialog(context);
            }
        }
    }

    @Override
    public int getItemCount() {
        return serverList.size();
    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView episodeTextView,animeTextView ,seeEpeTextView ;
        ImageView downloadImageView, clickImageView ;
        public ServerViewHolder(@NonNull View itemView) {
            super(itemView);
            episodeTextView = itemView.findViewById(R.id.episode);
            animeTextView = itemView.findViewById(R.id.anime);
            clickImageView = itemView.findViewById(R.id.click);
            downloadImageView = itemView.findViewById(R.id.download_epe);
            seeEpeTextView = itemView.findViewById(R.id.see_epe);
        }
    }

    public static String getNameBetweenHttpsAndDot(String url) {
        String regex = "https://([^\\.]+)\\.";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


    /**
     * Builds a cancellable, full-screen download dialog. The close button dismisses it; the vlc
     * button passes the URL to downloadFromAdm under a fixed file name and then dismisses it.
     */
    private void OpenDialogDownload(String url , Context context) {
        Dialog dialog = new Dialog(context, R.style.MyAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_download);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height =  WindowManager.LayoutParams.MATCH_PARENT;
        dialog.findViewById(R.id.bt_close).setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.vlc).setOnClickListener(view -> {
            downloadFromAdm(context, url , "vide 1");
            dialog.dismiss();
        });


        dialog.show();
        // The MATCH_PARENT sizes copied into lp are applied only after show, once the dialog
        // window is on screen.
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Opens the URL in one named activity of an external download-manager package and passes the
     * file-name and secure_uri extras. NEW_TASK lets a non-Activity context start it.
     */
    public static void downloadFromAdm(Context context, String url, String fileName) {


        Intent download = new Intent(Intent.ACTION_VIEW);
        download.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        download.setDataAndType(Uri.parse(url), "video/*");
        download.setPackage("com.dv.adm");
        // setComponent makes that single activity class the explicit target, beyond the package
        // match set just above.
        ComponentName componentName = new ComponentName("com.dv.adm", "com.dv.get.AEditor");
        download.setComponent(componentName);
        download.putExtra("com.android.extra.filename",fileName);
        download.putExtra("secure_uri",true);

        try {
            context.startActivity(download);
        } catch (ActivityNotFoundException e) {

            // If that activity is missing, it falls back to the package's store page through a
            // market: URI and then to the web store page. A failure of the last attempt is not
            // caught.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dv.adm")));
            } catch (ActivityNotFoundException ex) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dv.adm")));
            }
        }
    }

    /**
     * Reports whether the package manager knows packageName, treating NameNotFoundException as
     * "not installed". The GET_ACTIVITIES flag only adds activity details to the lookup and does
     * not change the true/false answer.
     */
    private static boolean isAppInstalled(Activity activity, String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
