/*
 * Lets the signed-in user customize one conversation, named by the conversationId extra that
 * ChatActivity sends with receiverId and receiverName. Two tabs rebuild customizeContent: Themes
 * lists Classic, Ocean, Forest, Sunset, Lavender and Dark with their chat colours, and Quick
 * reaction lists the emoji offered first in a message's options. A tap saves the choice at once in
 * the preferences file bondi_chat_customization, under <conversationId>_theme (the theme's name)
 * and <conversationId>_reaction (the emoji itself), the keys ChatActivity.applyChatTheme and
 * ChatAdapter read.
 */
package com.lanvarex.bondi;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ChatCustomizeActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "bondi_chat_customization";

    /**
     * Theme names as ChatActivity and ChatAdapter compare them, with the chat background
     * (ChatActivity) and the sent and received bubble colours (ChatAdapter; Classic keeps the
     * default bubbles, shown here in its blue and grey).
     */
    private static final String[] THEMES = {"Classic", "Ocean", "Forest", "Sunset", "Lavender", "Dark"};
    private static final int[][] THEME_COLORS = {
            {0xFFF0F2F5, 0xFF1877F2, 0xFFE4E6EB},
            {0xFFF0F7FC, 0xFF1877F2, 0xFFE1F2FF},
            {0xFFF0F7F1, 0xFF248A52, 0xFFE4F5E7},
            {0xFFFFF5ED, 0xFFE87532, 0xFFFFEBDC},
            {0xFFF7F2FC, 0xFF8655C7, 0xFFF1E8FF},
            {0xFF181A20, 0xFF343B48, 0xFF252A33}
    };

    private static final String[] REACTIONS = {"👍", "❤️", "😂", "😮", "😢", "😡", "🔥", "🙏", "👏", "🎉"};

    private String conversationId;
    private SharedPreferences prefs;
    private LinearLayout content;
    private TextView tabThemes;
    private TextView tabQuickReaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!FirebaseSessionManager.requireValidSession(this)) {
            return;
        }

        conversationId = getIntent().getStringExtra("conversationId");
        // Without the conversation there is no key to save under.
        if (conversationId == null || conversationId.trim().isEmpty()) {
            Toast.makeText(this, "Conversation not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_chat_customize);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        String receiverName = getIntent().getStringExtra("receiverName");
        TextView subtitle = findViewById(R.id.customizeSubtitle);
        subtitle.setText(receiverName == null || receiverName.trim().isEmpty()
                ? "This conversation"
                : "Chat with " + receiverName);

        content = findViewById(R.id.customizeContent);
        tabThemes = findViewById(R.id.tabThemes);
        tabQuickReaction = findViewById(R.id.tabQuickReaction);

        findViewById(R.id.customizeBackButton).setOnClickListener(v -> finish());
        tabThemes.setOnClickListener(v -> showThemes());
        tabQuickReaction.setOnClickListener(v -> showReactions());

        showThemes();
    }

    private void showThemes() {
        selectTab(tabThemes, tabQuickReaction);
        content.removeAllViews();
        String selected = prefs.getString(conversationId + "_theme", "Classic");

        for (int i = 0; i < THEMES.length; i++) {
            String theme = THEMES[i];
            int[] colors = THEME_COLORS[i];

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackgroundColor(colors[0]);

            row.addView(swatch(colors[1]));
            row.addView(swatch(colors[2]));

            TextView name = new TextView(this);
            name.setText(theme);
            name.setTextSize(17);
            name.setTextColor("Dark".equals(theme) ? Color.WHITE : Color.rgb(5, 5, 5));
            name.setPadding(dp(12), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            if (theme.equals(selected)) row.addView(checkMark(colors[1]));

            row.setOnClickListener(v -> {
                prefs.edit().putString(conversationId + "_theme", theme).apply();
                Toast.makeText(this, theme + " theme applied", Toast.LENGTH_SHORT).show();
                showThemes();
            });
            addRow(row);
        }
    }

    private void showReactions() {
        selectTab(tabQuickReaction, tabThemes);
        content.removeAllViews();
        String selected = prefs.getString(conversationId + "_reaction", "👍");

        TextView hint = new TextView(this);
        hint.setText("Shown first when you long-press a message.");
        hint.setTextSize(14);
        hint.setTextColor(Color.DKGRAY);
        hint.setPadding(dp(4), 0, 0, dp(8));
        content.addView(hint);

        for (String reaction : REACTIONS) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(8), dp(12), dp(8));
            row.setBackgroundColor(Color.WHITE);

            TextView emoji = new TextView(this);
            emoji.setText(reaction);
            emoji.setTextSize(28);
            row.addView(emoji, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            if (reaction.equals(selected)) row.addView(checkMark(0xFF1877F2));

            row.setOnClickListener(v -> {
                prefs.edit().putString(conversationId + "_reaction", reaction).apply();
                Toast.makeText(this, "Quick reaction set to " + reaction, Toast.LENGTH_SHORT).show();
                showReactions();
            });
            addRow(row);
        }
    }

    private void selectTab(TextView selected, TextView other) {
        selected.setTextColor(0xFF1877F2);
        selected.setTypeface(null, Typeface.BOLD);
        other.setTextColor(Color.DKGRAY);
        other.setTypeface(null, Typeface.NORMAL);
    }

    private void addRow(View row) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(8));
        content.addView(row, params);
    }

    private View swatch(int color) {
        View view = new View(this);
        view.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
        params.setMargins(0, 0, dp(6), 0);
        view.setLayoutParams(params);
        return view;
    }

    private TextView checkMark(int color) {
        TextView check = new TextView(this);
        check.setText("✓");
        check.setTextSize(20);
        check.setTypeface(null, Typeface.BOLD);
        check.setTextColor(color);
        return check;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
