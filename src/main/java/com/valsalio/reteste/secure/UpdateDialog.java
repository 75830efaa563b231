/*
 * Builds in code and shows an update-announcement dialog from a release JSON object, reading
 * mandatory, version_name and release_notes, with explicit focus links for D-pad navigation. A
 * mandatory release gets no later button and cannot be cancelled; otherwise the later button and
 * cancelling both call later with BUTTON_NEGATIVE. The update button dismisses the dialog and
 * calls update with BUTTON_POSITIVE. The window is sized to the screen after it is shown.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class UpdateDialog {
    private static final int BG = 0xFF171D28;
    private static final int ORANGE = 0xFFFF982F;
    private static final int TEXT = 0xFFF5F7FB;
    private static final int MUTED = 0xFFAEB9CA;

    /**
     * Converts dp to pixels with rounding; at density 2.0, 16 dp gives 32 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke colour of 0 means no border, so a fully transparent border colour cannot be
     * requested through this helper.
     */
    private static GradientDrawable shape(Activity activity, int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, 16));
        if (stroke != 0) drawable.setStroke(dp(activity, 2), stroke);
        return drawable;
    }

    private static TextView text(Activity activity, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Builds a button whose fill and text colour swap on focus; the generated id lets the focus
     * links in show refer to it.
     */
    private static Button button(Activity activity, String value, boolean primary) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Both minimum heights are zeroed so the 50 dp height set in show is not raised by the
        // default button minimum.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
        button.setFocusable(true);
        button.setId(View.generateViewId());
        View.OnFocusChangeListener focus = (view, focused) -> {
            // Focused buttons get an orange fill, light border and dark text; unfocused primary
            // ones a darker orange, secondary ones slate, both without border.
            button.setBackground(shape(activity, focused ? ORANGE : primary ? 0xFFBE6514 : 0xFF263142, focused ? 0xFFFFD39E : 0));
            button.setTextColor(focused ? BG : TEXT);
        };
        button.setOnFocusChangeListener(focus);
        // Calling the listener once with false paints the unfocused look before the button is ever
        // focused.
        focus.onFocusChange(button, false);
        return button;
    }

    /**
     * Returns without showing anything when the activity is finishing or destroyed, so no dialog
     * is attached to an activity that is going away.
     */
    public static void show(
            Activity activity,
            JSONObject release,
            DialogInterface.OnClickListener update,
            DialogInterface.OnClickListener later
    ) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A missing "mandatory" field counts as optional.
        final boolean mandatory = release.optBoolean("mandatory", false);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cancels only optional releases; touches outside never cancel.
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 28), dp(activity, 24), dp(activity, 28), dp(activity, 24));
        root.setBackground(shape(activity, BG, 0xFF344154));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        // A failed icon lookup leaves the ImageView empty and the header layout unchanged.
        try {
            icon.setImageDrawable(activity.getPackageManager().getApplicationIcon(activity.getPackageName()));
        } catch (Exception ignored) {
            // The icon is optional; the dialog is shown without it.
        }
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = lp(dp(activity, 48), dp(activity, 48));
        iconParams.rightMargin = dp(activity, 16);
        header.addView(icon, iconParams);

        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView brand = text(activity, "ReTeste", 13, ORANGE, true);
        titles.addView(brand);
        titles.addView(text(activity, "Nova versão disponível", 24, TEXT, true));
        header.addView(titles, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With version_name "1.4" and mandatory true the line reads "Versão 1.4  •  Atualização
        // necessária"; an empty name gives the generic label.
        String versionName = release.optString("version_name", "").trim();
        TextView version = text(
                activity,
                (versionName.isEmpty() ? "Atualização do aplicativo" : "Versão " + versionName)
                        + (mandatory ? "  •  Atualização necessária" : ""),
                14,
                MUTED,
                false
        );
        LinearLayout.LayoutParams versionParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.topMargin = dp(activity, 18);
        root.addView(version, versionParams);

        TextView changesTitle = text(activity, "O que mudou", 16, TEXT, true);
        LinearLayout.LayoutParams changesParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changesParams.topMargin = dp(activity, 20);
        changesParams.bottomMargin = dp(activity, 10);
        root.addView(changesTitle, changesParams);

        String notes = release.optString("release_notes", "").trim();
        if (notes.isEmpty()) notes = "Melhorias e correções para uma experiência ainda melhor.";
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true);
        // The scroll view is focusable so a D-pad can reach and scroll long notes, and its orange
        // border shows when it has focus.
        scroll.setFocusable(true);
        scroll.setId(View.generateViewId());
        scroll.setBackground(shape(activity, 0xFF101620, 0));
        scroll.setOnFocusChangeListener((view, focused) ->
                view.setBackground(shape(activity, 0xFF101620, focused ? ORANGE : 0)));

        TextView notesView = text(activity, notes, 16, 0xFFDCE3ED, false);
        notesView.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 20), dp(activity, 14));
        notesView.setLineSpacing(dp(activity, 5), 1f);
        scroll.addView(notesView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Height 0 with weight 1 lets the notes take whatever vertical space the header, labels
        // and buttons leave.
        root.addView(
                scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        );

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        Button updateButton = button(activity, "Atualizar agora", true);
        // Mandatory releases get no later button, so the user can only update.
        Button laterButton = mandatory ? null : button(activity, "Depois", false);
        if (laterButton != null) {
            LinearLayout.LayoutParams laterParams = lp(dp(activity, 140), dp(activity, 50));
            laterParams.rightMargin = dp(activity, 12);
            actions.addView(laterButton, laterParams);
            // The dialog is dismissed before the callback runs, and a null listener just closes
            // it.
            laterButton.setOnClickListener(view -> {
                dialog.dismiss();
                if (later != null) later.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            });
            // Links left and right between the two buttons and up into the notes, since the views
            // are built in code with no layout-defined focus order.
            laterButton.setNextFocusRightId(updateButton.getId());
            updateButton.setNextFocusLeftId(laterButton.getId());
            laterButton.setNextFocusUpId(scroll.getId());
        }
        actions.addView(updateButton, lp(dp(activity, 210), dp(activity, 50)));
        updateButton.setNextFocusUpId(scroll.getId());
        // Down from the notes always lands on the update button, which is present in both modes.
        scroll.setNextFocusDownId(updateButton.getId());
        updateButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (update != null) update.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        });
        LinearLayout.LayoutParams actionParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(activity, 20);
        root.addView(actions, actionParams);

        if (!mandatory) {
            // Dismissing through a button is not a cancel, so later is not called twice; only back
            // triggers this listener.
            dialog.setOnCancelListener(ignored -> {
                if (later != null) later.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            });
        }
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded root shape show without square
            // corners.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.72f;
            window.setAttributes(attrs);
        }
        dialog.show();
        // Sizing after show caps the window at 660x450 dp or 92%/86% of the screen; at 1920x1080
        // px and density 2 that is min(1320, 1766) by min(900, 928), giving 1320x900 px.
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int maxWidth = (int) (metrics.widthPixels * 0.92f);
            int maxHeight = (int) (metrics.heightPixels * 0.86f);
            window.setLayout(
                    Math.min(dp(activity, 660), maxWidth),
                    Math.min(dp(activity, 450), maxHeight)
            );
        }
        // The update button starts focused so a single confirm press updates.
        updateButton.requestFocus();
    }
}
