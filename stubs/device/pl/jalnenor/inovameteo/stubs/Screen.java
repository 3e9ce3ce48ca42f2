/*
 * Part of the start (stubs/): tells what the screen of the started app shows, as text.
 */
package pl.jalnenor.inovameteo.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
public final class Screen {

    private Screen() {
    }

    /**
     * The current tab with the texts of its visible views, the tab bar, and any dialog or toast.
     */
    public static String describe(TabActivity host) {
        StringBuilder out = new StringBuilder();
        TabHost tabs = host.getTabHost();
        Activity tab = host.getLocalActivityManager().getCurrentActivity();
        out.append("tab ").append(tabs.getCurrentTab()).append(" (").append(tabs.getCurrentTabTag())
                .append(tab == null ? "" : ", " + tab.getClass().getSimpleName()).append(")\n");
        texts(tabs.getCurrentView(), "  ", out);
        out.append("tab bar").append(tabs.getTabWidget().isEnabled() ? "" : " (disabled)").append(":");
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            View indicator = tabs.getTabWidget().getChildAt(i);
            if (indicator.getVisibility() == View.VISIBLE) {
                StringBuilder label = new StringBuilder();
                texts(indicator, "", label);
                out.append(" [").append(label.toString().trim()).append("]");
            }
        }
        out.append("\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), "  ", out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        return out.toString();
    }

    private static void texts(View view, String indent, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") : "";
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty() || !kind.isEmpty()) {
                out.append(indent).append(kind.isEmpty() ? "" : kind + " ").append(shown)
                        .append(view.isEnabled() ? "" : " (disabled)").append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
