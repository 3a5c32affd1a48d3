/*
 * Sets the heading from the "title" extra and the optional "se" extra, and wires a permission
 * launcher into a DownloadButtonHandler. A ServerAdapter is shown over the shared list before any
 * server is loaded. fetchServers then requests the post with the Authorization header. On success
 * it parses repeatable_fields with Gson into ServerModel objects, appends them to the shared list
 * and refreshes the adapter. The progress bar shows while the request runs and hides on either
 * outcome, and an empty field or a failed request shows a toast.
 */
package com.star.dima.Pages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Adapter.ServerAdapter;
import com.star.dima.Model.ServerModel;
import com.star.dima.R;
import com.star.dima.baseUrl;
import com.star.dima.downloadmm.DownloadButtonHandler;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server list of a movie or an episode: the post named by the "type" and "id" extras is fetched
 * and its "repeatable_fields" fill the shared baseUrl.serverModelList.
 */
public class Serverpages extends AppCompatActivity {
    private ProgressBar serverProgressBar;
    private ServerAdapter serverAdapter;
    private DownloadButtonHandler downloadHandler;
    private ActivityResultLauncher<String[]> permissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serverpages);
        // Registered before the activity starts, as nextbeforepe does
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> downloadHandler.handlePermissionResult(!permissions.containsValue(false)));
        // The handler gets the launcher, and the launcher's callback calls the handler. The field
        // is assigned here, before any permission request can be launched through the handler, so
        // the callback finds it set.
        downloadHandler = new DownloadButtonHandler(this, permissionLauncher);

        String title = getIntent().getStringExtra("title");
        // A movie comes without "se"; it is then left out of the heading and the file names
        String se = getIntent().hasExtra("se") ? getIntent().getStringExtra("se") : "";
        TextView namechrabar = findViewById(R.id.namechrabar);
        // trim drops the trailing space when se is empty, so a movie shows just its title.
        namechrabar.setText((title + " " + se).trim());
        findViewById(R.id.backch).setOnClickListener(v -> finish());
        serverProgressBar = findViewById(R.id.serverprog);
        RecyclerView serveritem = findViewById(R.id.serveritem);

        // The list is static and shared, so entries left by the previous server page are cleared
        // before the adapter is built on it.
        baseUrl.serverModelList.clear();
        serverAdapter = new ServerAdapter(this, baseUrl.serverModelList, title, se, downloadHandler);
        serveritem.setAdapter(serverAdapter);
        fetchServers(getIntent().getStringExtra("type"), getIntent().getStringExtra("id"));
    }

    private void fetchServers(String type, String id) {
        serverProgressBar.setVisibility(View.VISIBLE);
        // The URL is Base_API_URL followed by type, "/" and id. For example, type "episodes" and
        // id "42" give Base_API_URL + "episodes/42".
        AndroidNetworking.get(baseUrl.Base_API_URL + type + "/" + id)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        serverProgressBar.setVisibility(View.GONE);
                        JSONArray repeatableFields = response.optJSONArray("repeatable_fields");
                        // A missing or empty array leaves the shared list empty, and the early
                        // return skips Gson and the refresh.
                        if (repeatableFields == null || repeatableFields.length() == 0) {
                            Toast.makeText(Serverpages.this, "لا توجد سيرفرات", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Type listType = new TypeToken<List<ServerModel>>(){}.getType();
                        List<ServerModel> fetchedServers = new Gson().fromJson(repeatableFields.toString(), listType);
                        // Appended to the list object the adapter already holds, so
                        // notifyDataSetChanged is enough. Assigning a new list would not reach the
                        // adapter.
                        baseUrl.serverModelList.addAll(fetchedServers);
                        serverAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Serverpages", "Error: " + anError.getErrorDetail());
                        serverProgressBar.setVisibility(View.GONE);
                        Toast.makeText(Serverpages.this, "تعذر تحميل السيرفرات", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
