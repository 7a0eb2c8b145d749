/*
 * Stand-in for the Appirater rate prompt (com.sbstrm.appirater, served by no registry here),
 * written from its caller and its resources alone. It counts launches and remembers the first
 * one; once launches_until_prompt launches and days_until_prompt days have passed, or in
 * test_mode, it asks the user to rate the app. Rate opens market_url for this package and stops
 * the asking, later starts the count again for days_before_reminding days, cancel stops the
 * asking. Resources are read through com.sbstrm.appirater.R, whose numbers res/values/public.xml
 * keeps.
 */
package com.sbstrm.appirater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Appirater {

    private static final String PREFS = "appirater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String REMINDING = "reminding";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static void appLaunched(Context context) {
        boolean testMode = Boolean.parseBoolean(context.getString(R.string.test_mode));
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!testMode && prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        prefs.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();

        int days = Integer.parseInt(context.getString(prefs.getBoolean(REMINDING, false)
                ? R.string.days_before_reminding : R.string.days_until_prompt));
        if (testMode || (launches >= Integer.parseInt(context.getString(R.string.launches_until_prompt))
                && now >= firstLaunch + days * DAY_MILLIS)) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appTitle = context.getString(R.string.app_title);
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.rate_title, appTitle));

        View layout = LayoutInflater.from(context).inflate(R.layout.appirater, null);
        ((TextView) layout.findViewById(R.id.message)).setText(context.getString(R.string.rate_message, appTitle));

        Button rateButton = (Button) layout.findViewById(R.id.rate);
        rateButton.setText(context.getString(R.string.rate, appTitle));
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = context.getString(R.string.market_url, context.getPackageName());
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.rateLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis())
                        .putBoolean(REMINDING, true).commit();
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        dialog.show();
    }
}
