/*
 * Turns a file path, passed in the FILE_NAME extra, into a content URI through a FileProvider and
 * asks whichever app views the "application/gbt" type to open it, granting that app read access.
 * The activity shows no layout of its own and finishes on every path, with a short toast when no
 * app can take the intent.
 */
package de.fentaro.gww.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * This activity sends an intent to gw to open a gbt file.
 */
public class DummyActivity extends Activity {

    /**
     * Start intent to this dummy to call gw for this file.
     */
    public static final String FILE_NAME = "extra_file_name";

    private static final String LOG_TAG = "GW_DA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent inIntent = getIntent();
        String fn = inIntent.getStringExtra(FILE_NAME);

        // Started without a path, the activity simply closes.
        if (fn == null) {
            finish();
            return;
        }
        final Uri contentUri = FileProvider.getUriForFile(this, "de.fentaro.gww.gbt_fileprovider", new File(fn));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/gbt");
        // setFlags replaces all earlier flags, so the read grant is set first and the task-reset
        // flag is added after it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        try {
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.lbl_gw_app_not_installed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
