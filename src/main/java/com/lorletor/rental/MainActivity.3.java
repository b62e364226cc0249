package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout body;
    private boolean techStyle;

    private Button styledButton(String s, boolean filled, boolean destructive) {
        Button button = new Button(this);
        button.setText(display(s));
        button.setAllCaps(false);
        button.setTextSize(15.0F);
        button.setTypeface(null, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setStateListAnimator(null);

        int red = destructive ? 160 : 100;
        int green = destructive ? 65 : 67;
        int blue = destructive ? 51 : 43;
        int rouseCol = uiColor(Color.rgb(red, green, blue));
        button.setTextColor(filled ? Color.WHITE : rouseCol);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(AppAppearance.radius(this.techStyle, 14)));
        shape.setColor(filled ? uiColor(Color.rgb(112, 77, 50)) : uiColor(Color.rgb(255, 252, 247)));
        // 次要按鈕（白底）也畫一圈淺邊
        if (!filled) {
            int ch = destructive ? 189 : 194;
            int ck = destructive ? 198 : 210;
            int cg = destructive ? 227 : 223;
            shape.setStroke(dp(1), uiColor(Color.rgb(cg, ck, ch)));
        }
        ColorStateList ripple = ColorStateList.valueOf(uiColor(Color.argb(35, 112, 77, 50)));
        RippleDrawable background = new RippleDrawable(ripple, shape, null);
        button.setBackground(background);
        return button;
    }

    private void action(String s, Runnable runnable) {
        addAction(s, runnable, false);
    }

    private void primaryAction(String s, Runnable runnable) {
        addAction(s, runnable, true);
    }

    private void addAction(String s, Runnable runnable, boolean primary) {
        Button button = styledButton(s, primary, s.startsWith("撤銷"));
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(3), 0, dp(3));
        button.setOnClickListener(view -> runnable.run());
        this.body.addView(button, params);
    }

    private void shortcut(LinearLayout row, String s, int iconRes, Runnable runnable) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(4), dp(6), dp(4), dp(6));
        tile.setMinimumHeight(dp(64));

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(uiColor(Color.rgb(104, 70, 39)));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(26)));

        TextView label = text(s, 13, uiColor(Color.rgb(90, 61, 37)));
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setPadding(0, dp(4), 0, 0);
        tile.addView(label, new LinearLayout.LayoutParams(-1, -2));

        GradientDrawable d = new GradientDrawable();
        d.setColor(uiColor(Color.rgb(238, 226, 211)));
        d.setCornerRadius(dp(AppAppearance.radius(techStyle, 12)));
        tile.setBackground(surface(uiColor(Color.rgb(238, 226, 211)), 14));
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setContentDescription(s);
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.setOnClickListener(v -> runnable.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        row.addView(tile, lp);
    }

    private void actionGroup(String s, String[] names, Runnable[] runs) {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(uiColor(Color.rgb(255, 252, 247)));
        gd.setCornerRadius(dp(AppAppearance.radius(techStyle, 12)));
        group.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(5), 0, dp(5));
        body.addView(group, lp);

        Button toggle = styledButton(s + "  ▾", false, false);
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        group.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setVisibility(View.GONE);
        group.addView(inner);

        for (int i = 0; i < names.length; i++) {
            Runnable run = runs[i];
            Button b = styledButton(names[i] + "  ›", false, false);
            b.setTextSize(14f);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setOnClickListener(v -> run.run());
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
            blp.setMargins(dp(8), dp(4), dp(8), dp(4));
            inner.addView(b, blp);
        }
        toggle.setOnClickListener(v -> {
            boolean open = inner.getVisibility() != View.VISIBLE;
            inner.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(s + (open ? "  ▴" : "  ▾"));
            toggle.setContentDescription(s + (open ? "，已展開" : "，已收合"));
        });
        toggle.setContentDescription(s + "，已收合");
    }

    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
    }

    /** 標題列中標題文字的版面參數，佔用剩餘寬度。 */
    private LinearLayout.LayoutParams headerTitleParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(8), 0, dp(8), 0);
        return lp;
    }

    private Button iconButton(int icon, String description) {
        boolean secondary = icon == R.drawable.action_more
                || icon == R.drawable.action_info;
        boolean hasBackground = secondary || icon == R.drawable.action_settings;
        int padding = dp(secondary ? 16 : 12);
        int size = dp(secondary ? 16 : 24);
        Button button = styledButton("", false, false);
        button.setPadding(padding, padding, padding, padding);
        Drawable drawable = getDrawable(icon).mutate();
        drawable.setTint(uiColor(Color.rgb(100, 67, 43)));
        drawable.setBounds(0, 0, size, size);
        button.setCompoundDrawables(drawable, null, null, null);
        if (hasBackground) {
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(uiColor(Color.rgb(235, 221, 202))),
                    new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE)));
        } else {
            button.setBackground(surface(uiColor(Color.rgb(255, 252, 247)), 12));
        }
        button.setContentDescription(description);
        return button;
    }

    private int operationIcon(String label) {
        if (label.startsWith("撤銷") || label.startsWith("移除") || label.startsWith("停止")) {
            return R.drawable.action_cancel;
        }
        if (label.contains("修改紀錄")) {
            return R.drawable.action_history;
        }
        if (label.startsWith("修改") || label.startsWith("更換")) {
            return R.drawable.action_edit;
        }
        if (label.contains("照片") || label.contains("相簿") || label.contains("拍照")) {
            return R.drawable.action_photo;
        }
        if (label.contains("PDF") || label.contains("合約")) {
            return R.drawable.action_document;
        }
        if (label.contains("報表") || label.contains("分享") || label.contains("連結")) {
            return R.drawable.action_share;
        }
        return R.drawable.action_more;
    }

    private void openOperations(View anchor, RecordMenu menu) {
        PopupMenu popup = new PopupMenu(this, anchor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);
        }
        for (int i = 0; i < menu.labels.size(); i++) {
            String label = menu.labels.get(i);
            MenuItem item = popup.getMenu().add(0, i, i, label);
            Drawable icon = getDrawable(operationIcon(label)).mutate();
            boolean danger = label.startsWith("撤銷") || label.startsWith("移除")
                    || label.startsWith("停止");
            icon.setTint(uiColor(danger ? Color.rgb(160, 65, 51) : Color.rgb(100, 67, 43)));
            item.setIcon(icon);
            if (danger) {
                SpannableString title = new SpannableString(label);
                title.setSpan(new ForegroundColorSpan(
                        uiColor(Color.rgb(160, 65, 51))), 0, label.length(), 0);
                item.setTitle(title);
            }
        }
        popup.setOnMenuItemClickListener(item -> {
            menu.actions.get(item.getItemId()).run();
            return true;
        });
        popup.show();
    }

    private void recordAction(LinearLayout card, String label, Runnable run) {
        RecordMenu menu;
        if (card.getTag() instanceof RecordMenu) {
            menu = (RecordMenu) card.getTag();
        } else {
            menu = new RecordMenu();
            card.setTag(menu);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.TOP);
            View title = card.getChildAt(0);
            card.removeView(title);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            Button more = iconButton(R.drawable.action_more, "此筆紀錄的更多操作");
            header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            card.addView(header, 0, new LinearLayout.LayoutParams(-1, -2));
            RecordMenu created = menu;
            more.setOnClickListener(v -> openOperations(more, created));
        }
        menu.labels.add(label);
        menu.actions.add(run);
    }

    private void disclosure(LinearLayout parent, String label, View content) {
        Button button = styledButton(label + "  ⌄", false, false);
        button.setTextSize(13f);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
        button.setContentDescription(label + "，已收合");
        button.setOnClickListener(v -> {
            boolean open = content.getVisibility() != View.VISIBLE;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            button.setText(label + (open ? "  ⌃" : "  ⌄"));
            button.setContentDescription(label + (open ? "，已展開" : "，已收合"));
        });
    }

    private void cardAction(LinearLayout card, String label, Runnable run) {
        recordAction(card, label, run);
    }

    private String inputFingerprint(View view) {
        StringBuilder value = new StringBuilder();
        if (view instanceof EditText) {
            value.append("T:").append(((EditText) view).getText()).append('\u0001');
        } else if (view instanceof CompoundButton) {
            value.append("C:").append(((CompoundButton) view).isChecked()).append('\u0001');
        } else if (view instanceof Spinner) {
            value.append("S:").append(((Spinner) view).getSelectedItemPosition()).append('\u0001');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                value.append(inputFingerprint(group.getChildAt(i)));
            }
        }
        return value.toString();
    }

    private void confirmDiscard(boolean changed, Runnable discard) {
        if (!changed) {
            discard.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("放棄尚未儲存的變更？")
                .setMessage("離開後不會保存這次輸入與附件變更。")
                .setNegativeButton("繼續編輯", null)
                .setPositiveButton("放棄變更", (d, w) -> discard.run())
                .show();
    }

    private void guardForm(Dialog dialog, View form,
                           Supplier<String> attachments, Button primary) {
        View content = dialog.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            View root = ((ViewGroup) content).getChildAt(0);
            if (root instanceof LinearLayout) {
                LinearLayout vertical = (LinearLayout) root;
                View title = vertical.getChildAt(0);
                if (title instanceof TextView) {
                    vertical.removeView(title);
                    LinearLayout header = new LinearLayout(this);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    header.setPadding(dp(8), 0, dp(8), 0);
                    Button back = iconButton(R.drawable.action_back, "取消並返回");
                    back.setOnClickListener(v -> primary.performClick());
                    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
                    title.setPadding(dp(4), dp(10), dp(4), dp(10));
                    header.addView(title, headerTitleParams());
                    vertical.addView(header, 0);
                }
            }
        }
        String initial = inputFingerprint(form) + attachments.get();
        Runnable attempt = () -> confirmDiscard(!initial.equals(inputFingerprint(form) + attachments.get()), dialog::dismiss);
        primary.setOnClickListener(v -> attempt.run());
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    attempt.run();
                }
                return true;
            }
            return false;
        });
    }

    /** 清除阻擋焦點與輸入法的視窗旗標，並讓版面隨鍵盤調整大小。 */
    private void allowFormInput(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** 逐層找出前方帶有標籤的輸入欄位並加以整理。 */
    private void compactInputs(View root) {
        if (root instanceof EditText || root instanceof Spinner) {
            if (root.getParent() instanceof LinearLayout
                    && ((LinearLayout) root.getParent()).getChildAt(0) instanceof TextView) {
                polishExpenseInput(root);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) compactInputs(g.getChildAt(i));
        }
    }

    private AlertDialog fullForm(String title, View form, String action) {
        return new FullFormDialog(title, form, action, null);
    }

    private void markVoided(LinearLayout card, JSONObject voided) {
        // 加註撤銷原因與時間
        card.addView(text("撤銷原因：" + voided.optString("voidReason") + "\n撤銷時間：" + voided.optString("voidedAt", voided.optString("voidDate")),
                12, uiColor(Color.GRAY)));
        markVoided(card);
    }

    private void markVoided(LinearLayout card) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(uiColor(Color.rgb(239, 237, 233)));
        d.setStroke(dp(1), uiColor(Color.rgb(221, 218, 211)));
        d.setCornerRadius(dp(AppAppearance.radius(techStyle, 16)));
        card.setBackground(d);
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof TextView) {
                TextView t = (TextView) card.getChildAt(i);
                t.setTextColor(uiColor(Color.rgb(126, 123, 117)));
                t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                t.setTypeface(null, Typeface.NORMAL);
            }
        }
        TextView voidedMark = text("已撤銷 · 僅供歷史查閱", 12, uiColor(Color.rgb(110, 107, 101))); voidedMark.setPadding(0, dp(4), 0, 0); card.addView(voidedMark);
        // 預設收合，只露一行摘要
        collapseVoided(card);
    }

    /** 逐層找出第一段文字，找不到時回傳預設標題。 */
    private String firstRecordText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String value = firstRecordText(group.getChildAt(i));
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "歷史紀錄";
    }

    private void collapseVoided(LinearLayout card) {
        String head = "已撤銷／作廢 · " + firstRecordText(card);
        LinearLayout inner = form();
        while (card.getChildCount() > 0) {
            View child = card.getChildAt(0);
            card.removeViewAt(0);
            inner.addView(child);
        }
        inner.setVisibility(View.GONE);
        Button tb = styledButton(head + "  ⌄", false, false);
        tb.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tb.setTextSize(14f);
        card.addView(tb, new LinearLayout.LayoutParams(-1, -2));
        card.addView(inner, new LinearLayout.LayoutParams(-1, -2));
        tb.setContentDescription(head + "，已收合");
        tb.setOnClickListener(v -> {
            boolean open = inner.getVisibility() != View.VISIBLE;
            inner.setVisibility(open ? View.VISIBLE : View.GONE);
            tb.setText(head + (open ? "  ⌃" : "  ⌄"));
            tb.setContentDescription(head + (open ? "，已展開" : "，已收合"));
        });
    }

    private boolean stackedInputs() {
        return getResources().getConfiguration().fontScale >= 1.3f;
    }

    private LinearLayout inputRow(LinearLayout parent, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView caption = text(label, 14, uiColor(Color.rgb(90, 61, 37)));
        caption.setPadding(0, dp(4), dp(8), dp(4));
        if (stackedInputs()) {
            row.setOrientation(LinearLayout.VERTICAL);
        }
        row.addView(caption, new LinearLayout.LayoutParams(stackedInputs() ? -1 : dp(88), -2));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }
}
