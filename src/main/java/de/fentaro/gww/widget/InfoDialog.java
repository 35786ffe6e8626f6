/*
 * Shows an alert dialog titled "Choose an action" with the info layout inflated into it, hosted by
 * an activity that has no title bar. Cancelling the dialog finishes the activity, and destroying
 * the activity dismisses the dialog.
 */
package de.fentaro.gww.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class InfoDialog extends Activity implements View.OnClickListener {

    /**
     * Set by showDialog from onCreate, so it is already assigned when onDestroy dismisses it.
     */
    private AlertDialog dialog;

    private void showDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Choose an action")
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without this, cancelling the dialog would leave the empty host activity
                        // on screen.
                        InfoDialog.this.finish();
                    }
                });
        dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any content is shown, so it precedes showDialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        showDialog();
    }

    @Override
    protected void onDestroy() {
        // The dialog's window must not outlive this activity, e.g. on rotation.
        dialog.dismiss();
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
    }
}
