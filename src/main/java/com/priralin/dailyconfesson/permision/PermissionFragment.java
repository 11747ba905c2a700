package com.priralin.dailyconfesson.permision;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Utility;

/**
 * Explains why the app needs Utility.READ_WRITE_PERMISSION and asks for it. The host activity
 * forwards its onRequestPermissionsResult here, and the listener hears the answer.
 */
public class PermissionFragment extends DialogFragment {
    private static final int REQUEST_PERMISSION = 7;

    private PermissionListener mListener;

    public PermissionFragment(PermissionListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.text_permission_needed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(requireActivity(), Utility.READ_WRITE_PERMISSION, REQUEST_PERMISSION);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onPermissionDeny();
                    }
                })
                .create();
    }

    /**
     * The callers check the first permission (reading the pictures), so its answer decides.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mListener.onPermissionGrant();
        } else {
            mListener.onPermissionDeny();
        }
    }
}
