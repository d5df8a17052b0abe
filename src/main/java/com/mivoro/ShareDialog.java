/*
 * Shows a share-options dialog and reports the choice through an optional callback once the dialog
 * closes. Okay passes true plus the states of the secrets and PDF switches, while dismiss passes
 * false for all three.
 */
package com.mivoro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.jaldalor.cpuinformation.R;

public class ShareDialog {
    public Activity mActivity = null;
    public Dialog mDialog = null;
    public ButtonCallback mCB = null;

    /**
     * Called after the dialog is dismissed; shareScreenshot is true only for the okay button.
     */
    public interface ButtonCallback {
        void onClose(boolean shareScreenshot, boolean shareDeviceSecrets, boolean shareAsPdf);
    }

    /**
     * mActivity must be set before showDialog reads the package name and resources from it.
     */
    public void launch(Activity activity, ButtonCallback cb) {
        mActivity = activity;
        mCB = cb;
        showDialog(mActivity);
    }

    public void showDialog(final Activity activity) {
        String myPackage = mActivity.getPackageName();

        // custom dialog
        mDialog = new Dialog(activity);
        mDialog.setContentView(R.layout.share_dialog);
        try {
            // getWindow can return null; the catch then keeps the default background.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.blue_light)));
        } catch (NullPointerException nope) {}


        Button okButton = mDialog.findViewById(R.id.btn_okay);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch sw = mDialog.findViewById(R.id.switch_secrets);
                boolean shareDeviceSecrets = sw.isChecked();

                sw = mDialog.findViewById(R.id.switch_as_pdf);
                boolean shareAsPdf = sw.isChecked();

                // The switch states are read before dismissal, and the callback runs after it.
                mDialog.dismiss();
                if (mCB != null)
                    mCB.onClose(true, shareDeviceSecrets, shareAsPdf);
            }
        });
        Button closeButton = mDialog.findViewById(R.id.btn_dismiss);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (mCB != null)
                    mCB.onClose(false, false, false);
            }
        });
        mDialog.show();
    }
}
