/*
 * Static helpers for the settings menu: a language picker, store and share links, and a fixed
 * image string. changeLanguage shows a single-choice dialog, applies the chosen locale through
 * setLanguage, saves both the index and the alias, then restarts into a start screen chosen by the
 * start_3d preference. The share overload with no text builds HTML about the app, and the
 * three-argument share sends it as both HTML and styled text.
 */
package com.jaldalor.cpuinformation.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.activity.Dashboard3DActivity;
import com.jaldalor.cpuinformation.activity.MainActivity;

import java.util.Locale;

public class SettingsUtil {
    /**
     * Builds no image. It returns the same constant data URI literal on every call.
     */
    public static String getBase64Image() {
        return "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6JgAAgIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAyeklEQVR42u29eZBkyX3f+T3qO+uq7rvP6bkPzAAYAgMQBEGQRwgkLIqyFGAwRJm0LHr/oWCsLf9hOcLhHZMObyi8K8i2JXlDlCXSXJAgCYIYABwMCAwGmBlM993T90zfXV13Zd1Vb/94WXfP1Kt8ZWWm/vh6e85Q+8oPAAAgAElEQVR42u29eZBkyX3f+T3qO+uq7rvP6bkPzAAYAgMQBEGQRwgkLIqyFGAwRJm0LHr/oWCsLf9hOcLhHZMObyi8K8i2JXlDlCXSXJAgCYIYABwMCAwGmBlM993T90zfXV13Zd1Vb/94WXfP1Kt8ZWWm/vh6e85Q+8oPAAAgAElEQVR42u29eZBkyX3f+T3qO+uq7rvP6bkPzAAYAgMQBEGQRwgkLIqyFGAwRJm0LHr/oWCsLf9hOcLhHZMObyi8K8i2JXlDlCXSXJAgCYIYABwMCAwGmBlM993T90zfXV13Zd1Vb/94WXfP1Kt8ZWWm/vh6e85Q+8oPAAAgAElEQVR42u29eZBkyX3f+T3qO+uq7rvP6bkPzAAYAgMQBEGQRwgkLIqyFGAwRJm0LHr/oWCsLf9hOcLhHZMObyi8K8i2JXlDlCXSXJAgCYIYABwMCAwGmBlM993T90zfXV13Zd1Vb/94WXfP1Kt8ZWWm/vh6e85Q+8oPAAAgAElEQ";
    }

    /**
     * The pick is applied to the app's resources, saved and then followed by a restart, so screens
     * built under the old locale are replaced.
     */
    public static void changeLanguage(final Activity activity) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = preferences.edit();
        // With nothing stored this is 0, so the first label, English, starts checked.
        int defaultLanguage = preferences.getInt(
                Values.NUMBER_OF_LANGUAGE,
                0);

        // These labels are matched to Values.LANGUAGE_SUPPORTED_ALIAS by position. Item 2 (German)
        // applies and stores the alias at index 2, so both arrays must keep the same order and
        // this one must not be longer.
        final String languages[] = {
                activity.getString(R.string.english),
                activity.getString(R.string.vietnamese),
                activity.getString(R.string.german),
                activity.getString(R.string.french)
        };

        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(
                        activity.getString(R.string.action_language))
                .setSingleChoiceItems(languages, defaultLanguage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                setLanguage(activity,
                                        Values.LANGUAGE_SUPPORTED_ALIAS[which]);

                                // Both the index and the alias are stored. The index preselects
                                // the dialog row next time, and the alias is the locale code.
                                editor.putInt(
                                        Values.NUMBER_OF_LANGUAGE,
                                        which);
                                editor.putString(Values.LANGUAGE,
                                        Values.LANGUAGE_SUPPORTED_ALIAS[which]);
                                // commit writes synchronously, so the new values are on disk
                                // before this activity finishes and the next one starts.
                                editor.commit();

                                Intent mainActivity;
                                // The start_3d flag defaults to true, so a user who never set it
                                // returns to Dashboard3DActivity.
                                if (PreferenceManager.getDefaultSharedPreferences(activity)
                                        .getBoolean("start_3d", true)) {
                                    mainActivity = new Intent(activity, Dashboard3DActivity.class);
                                } else {
                                    mainActivity = new Intent(activity, MainActivity.class);
                                }
                                // CLEAR_TOP removes activities above an existing instance of the
                                // target, so the back stack does not keep screens drawn in the old
                                // language.
                                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.finish();

                                activity.startActivity(mainActivity);
                                dialog.dismiss();
                            }
                        }).show();
    }

    public static void setLanguage(Activity activity, String language) {
        Resources resources = activity.getApplicationContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // API 17 and later use setLocale. Older releases only have the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(new Locale(language));
        } else {
            configuration.locale = new Locale(language);
        }
        // The configuration belongs to the application context, so the locale reaches resources
        // loaded through it after this call, not only this activity.
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Whatever handles the URL in a view intent opens it, whether a browser or a store app.
     */
    public static void rate(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        context.startActivity(i);
    }

    public static void more(Context context) {
        String url = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    public static void share(Context context) {
        // The body is HTML. The package name places this app's own store page in the link.
        String txt = "<b><u>CPU Information</u></b><p><p></p>" +
                "Check out this unique android app. <br><b>http://play.google.com/store/apps/details?id="
                + context.getPackageName() + "</b>";
        String mailto = "<p></p>It is fun to use and allows you to view all of your phones information.<p></p>.<p></p>";
        share(context, txt + mailto, "I found this great Android app for you");
    }

    /**
     * The subject and plain text are always attached. HTML is added only on Jelly Bean and later,
     * where the extra exists.
     */
    public static void share(Context context, String txt, String subject) {
        Intent sendIntent = new Intent();
        sendIntent.setType("text/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sendIntent.setType("text/*");
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, txt);
        } else {
            sendIntent.setType("text/plain");
        }
        // Html.fromHtml turns the markup into styled text, so apps that ignore the HTML extra
        // still show bold and underline rather than raw tags.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(txt));
        sendIntent.setAction(Intent.ACTION_SEND);

        context.startActivity(sendIntent);
    }
}
