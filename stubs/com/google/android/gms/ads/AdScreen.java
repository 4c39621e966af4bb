// Stand-in for the Google Mobile Ads SDK (not to be had here): what its ads share. An ad loads
// when the device has a network connection; a shown ad is a plain full-screen placeholder.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdScreen {

    /**
     * Answers on the main thread: loaded when connected, else the network error.
     */
    public static void load(Context context, String adUnitId, final AdListener listener) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean isConnected = (networkInfo != null) && networkInfo.isConnected();
        Log.d("Ads", "load " + adUnitId + (isConnected ? ": filled" : ": no network"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isConnected) listener.onAdLoaded(); else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        });
    }

    /**
     * Opens the placeholder; Close or the back key closes it, then onClose runs.
     */
    public static void show(Context context, String text, Runnable onClose) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(0x30, 0x30, 0x80));
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(24);
        Button closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(v -> dialog.dismiss());
        layout.addView(label);
        layout.addView(closeButton);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
    }
}
