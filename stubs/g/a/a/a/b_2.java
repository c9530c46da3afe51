// Stands in for the obfuscated terms-and-privacy dialog library class g.a.a.a.b_2 (with its
// listener a_2). Written from the app's calls; it shows a plain framework AlertDialog and keeps
// the acceptance in its own preferences file, "terms_dialog".
package g.a.a.a;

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

public class b_2 {

    /** a(true) after the user accepts; b() after the user declines. */
    public interface a_2 {
        void a(boolean accepted);

        void b();
    }

    private static final String PREFS = "terms_dialog";
    private static final String KEY_ACCEPTED = "accepted";

    private final AppCompatActivity activity;
    private final String termsUrl;
    private final String policyUrl;
    private final List<String> lines = new ArrayList<>();
    private a_2 listener;
    private Integer textColor;
    private Integer accentColor;
    private String title = "Terms and privacy policy";
    private String acceptText = "ACCEPT";

    public b_2(AppCompatActivity activity, String termsUrl, String policyUrl) {
        this.activity = activity;
        this.termsUrl = termsUrl;
        this.policyUrl = policyUrl;
    }

    /** Sets the listener. */
    public b_2 j(a_2 listener) {
        this.listener = listener;
        return this;
    }

    /** Adds a line of text above the links. */
    public b_2 c(String line) {
        lines.add(line);
        return this;
    }

    /** Colour (a colour value, not a resource) of the text. */
    public b_2 n(int color) {
        this.textColor = color;
        return this;
    }

    /** Colour (a colour value, not a resource) of the buttons' text. */
    public b_2 h(int color) {
        this.accentColor = color;
        return this;
    }

    /** Title. */
    public b_2 m(String title) {
        this.title = title;
        return this;
    }

    /** Accept button text. */
    public b_2 l(String acceptText) {
        this.acceptText = acceptText;
        return this;
    }

    /** Shows the dialog unless the terms were accepted before. */
    public void o() {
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
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
                        if (listener != null) {
                            listener.a(true);
                        }
                    }
                })
                .setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.b();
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
