/*
 * Shows one lease's ledger in a full-screen dialog with a header, a four-tab bar and a scrolling
 * body. Every render looks the lease up again by its id, so changes made elsewhere appear. The
 * render runnable rebuilds the header, restyles the tabs and passes the selected tab to
 * drawLeaseLedger for the body. A refresh runnable stored in livePanels lets other code redraw an
 * open panel while keeping its scroll position; the entry is removed when the dialog is dismissed.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Passed to AppAppearance.radius whenever a corner radius is computed here.
     */
    private boolean techStyle;

    /**
     * Parallel lists: the label at index i belongs to the action at index i, so both must always
     * be added together before openOperations receives the menu.
     */
    private static final class RecordMenu {

        final List<String> labels = new ArrayList<>();

        final List<Runnable> actions = new ArrayList<>();

    }

    /**
     * Maps each open ledger dialog to its refresh runnable, in insertion order; entries live only
     * until that dialog's dismiss listener fires.
     */
    private final Map<AlertDialog, Runnable> livePanels = new LinkedHashMap<>();

    private void leaseLedger(JSONObject lease) {
        // Only the id is kept; the passed object is never read again, so a stale copy cannot be
        // shown.
        String leaseId = lease.optString("id");
        // One-element array so the click lambdas can change the selected tab; index 0 is selected
        // first.
        int[] selectedTab = {0};

        LinearLayout root = form();
        root.setPadding(dp(12), dp(4), dp(12), dp(8));
        root.setBackgroundColor(uiColor(Color.rgb(248, 244, 237)));

        LinearLayout header = form();
        header.setPadding(0, 0, 0, dp(4));
        root.addView(header);

        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable tabBarBackground = new GradientDrawable();
        tabBarBackground.setColor(uiColor(Color.rgb(237, 229, 217)));
        tabBarBackground.setCornerRadius(dp(AppAppearance.radius(techStyle, 16)));
        tabBar.setBackground(tabBarBackground);
        root.addView(tabBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(8), 0, 0);
        LinearLayout body = form();
        body.setPadding(0, 0, 0, dp(12));
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view all height left below the header and tab
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).create();
        String[] tabLabels = {"\u6982\u6cc1", "\u5e33\u52d9", "\u62bc\u91d1\uff0f\u7d50\u7b97", "\u9644\u4ef6"};
        // Filled by the loop after render is defined; render skips null slots.
        Button[] tabButtons = new Button[4];

        // Rebuilds the header, tab styling and the selected tab's content from the stored lease.
        Runnable render = () -> {
            // Null when the lease no longer exists; the header then shows only the back button and
            // a placeholder title, with no more button or dates.
            JSONObject current = find("leases", leaseId);
            header.removeAllViews();

            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(titleRow);

            Button backButton = iconButton(R.drawable.action_back, "\u8fd4\u56de\u4e0a\u4e00\u9801");
            backButton.setOnClickListener(v -> dialog.dismiss());
            titleRow.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

            TextView title = text(current == null ? "\u79df\u7d04\u5df2\u4e0d\u5b58\u5728"
                    : current.optString("unitCodeSnapshot") + "\n" + current.optString("tenant"), 20,
                    uiColor(Color.rgb(90, 61, 37)));
            title.setTypeface(null, Typeface.BOLD);
            titleRow.addView(title, headerTitleParams());

            if (current != null) {
                Button moreButton = iconButton(R.drawable.action_more, "\u79df\u7d04\u66f4\u591a\u64cd\u4f5c");
                titleRow.addView(moreButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
                moreButton.setOnClickListener(v -> {
                    // Looked up again at click time, because the lease may have changed or been
                    // removed since this header was drawn.
                    JSONObject latest = find("leases", leaseId);
                    if (latest == null) {
                        return;
                    }
                    RecordMenu menu = new RecordMenu();
                    JSONObject unit = find("units", latest.optString("unitId"));
                    // Editing is offered only when the unit is found and the lease has no
                    // terminatedOn; the other two entries are always listed.
                    if (unit != null && !latest.has("terminatedOn")) {
                        menu.labels.add("\u4fee\u6539\u79df\u7d04");
                        menu.actions.add(() -> leaseForm(unit, latest));
                    }
                    menu.labels.add("\u4f5c\u5ee2\u8aa4\u5efa\u79df\u7d04");
                    menu.actions.add(() -> archiveRecord("leases", latest));
                    menu.labels.add("\u79df\u5ba2\u5831\u8868\u8207\u5206\u4eab");
                    menu.actions.add(() -> tenantReport(leaseId));
                    openOperations(moreButton, menu);
                });
                header.addView(text(current.has("terminatedOn")
                        ? "\u5df2\u9000\u79df \u00b7 " + current.optString("terminatedOn")
                        : "\u79df\u671f " + current.optString("start") + " \uff5e " + current.optString("end"),
                        13, uiColor(Color.DARKGRAY)));
            }

            for (int index = 0; index < tabButtons.length; index++) {
                Button tab = tabButtons[index];
                if (tab != null) {
                    boolean selected = index == selectedTab[0];
                    tab.setTextColor(uiColor(Color.rgb(90, 61, 37)));
                    GradientDrawable tabBackground = new GradientDrawable();
                    tabBackground.setCornerRadius(dp(AppAppearance.radius(techStyle, 12)));
                    // Color 0 is fully transparent, so unselected tabs show the tab bar's
                    // background.
                    tabBackground.setColor(selected ? uiColor(Color.rgb(255, 252, 247)) : 0);
                    tab.setBackground(new RippleDrawable(
                            ColorStateList.valueOf(uiColor(Color.argb(25, 112, 77, 50))), tabBackground, null));
                    tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                    tab.setContentDescription(tabLabels[index]
                            + (selected ? "\uff0c\u76ee\u524d\u5206\u9801" : "\uff0c\u5207\u63db\u5206\u9801"));
                    tab.setSelected(selected);
                }
            }
            // May pass a null lease; drawLeaseLedger decides what the body shows then.
            drawLeaseLedger(body, current, selectedTab[0]);
        };

        for (int i = 0; i < 4; i++) {
            Button tab = new Button(this);
            tabButtons[i] = tab;
            tab.setText(tabLabels[i]);
            tab.setTextSize(13.0F);
            tab.setAllCaps(false);
            tab.setIncludeFontPadding(false);
            tab.setStateListAnimator(null);
            tab.setPadding(0, dp(10), 0, dp(10));
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setMinHeight(dp(48));
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            // Copies the loop index into an effectively final local so each lambda keeps its own
            // tab number.
            int tabIndex = i;
            tab.setOnClickListener(v -> {
                selectedTab[0] = tabIndex;
                render.run();
                // A tab switch always starts the new content at the top.
                scroll.scrollTo(0, 0);
            });
        }

        // Refreshing a live panel keeps its scroll position.
        Runnable refresh = () -> {
            // Read before the rebuild, which replaces the content and can reset the offset.
            int scrollY = scroll.getScrollY();
            render.run();
            // Posted so the restore runs after the new content is laid out; an immediate scrollTo
            // could be clamped against the old height.
            scroll.post(() -> scroll.scrollTo(0, scrollY));
        };
        livePanels.put(dialog, refresh);
        dialog.setOnDismissListener(dismissed -> livePanels.remove(dialog));
        // Rendered before show so the first frame already has content.
        render.run();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(uiColor(Color.rgb(248, 244, 237))));
            // -1 is MATCH_PARENT for width and height, which makes the dialog fill the screen.
            dialog.getWindow().setLayout(-1, -1);
            allowFormInput(dialog);
        }
    }

}
