// Stands in for the terms-and-privacy dialog library's PrivacyPolicyDialog (with its
// OnClickListener). Written from the app's calls; it shows a plain framework AlertDialog and keeps
// the acceptance in its own preferences file, "terms_dialog".
package net.khirr.android.privacypolicy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class PrivacyPolicyDialog {

    /** onAccept(true) after the user accepts for the first time; onCancel() after a decline. */
    public interface OnClickListener {
        void onAccept(boolean isFirstTime);

        void onCancel();
    }

    private static final String PREFS = "terms_dialog";
    private static final String KEY_ACCEPTED = "accepted";

    private final AppCompatActivity activity;
    private final String termsUrl;
    private final String policyUrl;
    private final List<String> lines = new ArrayList<>();
    private OnClickListener listener;
    private Integer textColor;
    private Integer accentColor;
    private String title = "Terms and privacy policy";
    private String subtitle;

    public PrivacyPolicyDialog(AppCompatActivity activity, String termsUrl, String policyUrl) {
        this.activity = activity;
        this.termsUrl = termsUrl;
        this.policyUrl = policyUrl;
    }

    public PrivacyPolicyDialog setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    /** Adds a line of text above the links. */
    public PrivacyPolicyDialog addPoliceLine(String line) {
        lines.add(line);
        return this;
    }

    /** Colour (a colour value, not a resource) of the text. */
    public PrivacyPolicyDialog setTitleTextColor(int color) {
        this.textColor = color;
        return this;
    }

    /** Colour (a colour value, not a resource) of the buttons' text. */
    public PrivacyPolicyDialog setAcceptButtonColor(int color) {
        this.accentColor = color;
        return this;
    }

    public PrivacyPolicyDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** A line of text below the links. */
    public PrivacyPolicyDialog setTermsOfServiceSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /** Shows the dialog unless the terms were accepted before. */
    public void show() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ACCEPTED, false)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\n\n");
        }
        text.append("Terms and conditions: ").append(termsUrl)
                .append("\n\nPrivacy policy: ").append(policyUrl);
        if (subtitle != null) {
            text.append("\n\n").append(subtitle);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
                        if (listener != null) {
                            listener.onAccept(true);
                        }
                    }
                })
                .setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        dialog.show();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            if (textColor != null) {
                message.setTextColor(textColor);
            }
            Linkify.addLinks(message, Linkify.WEB_URLS);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (accentColor != null) {
            for (Button button : new Button[]{dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)}) {
                if (button != null) {
                    button.setTextColor(accentColor);
                }
            }
        }
    }
}
