/*
 * Shows one support ticket's conversation for the signed-in Firebase user and lets them reply
 * through an HTTPS JSON API. onCreate checks the user and the TICKET_ID extra, builds every view
 * in code, then fetches a Firebase ID token; each request carries that token, so nothing loads
 * until it arrives. loadConversation fetches the ticket on OkHttp's background thread and hands
 * the body to renderConversation on the UI thread, which redraws all message bubbles and locks
 * input once the ticket is resolved. A main-looper Handler repeats loadConversation every 3
 * seconds between onResume and onPause, and the conversationLoading and sendingMessage flags stop
 * overlapping fetches and double sends.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SupportChatActivity extends Activity {

    private static final String API_BASE = ServerSetting.url("https://203.0.113.10/api/support");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client is shared by the fetch and send calls, so both use the same connection pool.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread and can touch views
     * and flags directly.
     */
    private final Handler chatHandler = new Handler(Looper.getMainLooper());

    /**
     * Read once from the launching intent and put into every request path; onCreate rejects null
     * or blank values.
     */
    private String ticketId;
    /**
     * Stays null until getIdToken succeeds; loadConversation and sendReply do nothing while it is
     * null.
     */
    private String idToken;
    private boolean chatPollingEnabled = false;
    /**
     * True from enqueue until the callback clears it on the UI thread; polls that arrive meanwhile
     * are dropped, not queued.
     */
    private boolean conversationLoading = false;
    private boolean sendingMessage = false;
    /**
     * Starts as "open" so sending is allowed before the first render; renderConversation
     * overwrites it with the server's value.
     */
    private String ticketStatus = "open";

    private LinearLayout root;
    private LinearLayout messagesLayout;
    private ScrollView messageScroll;
    private EditText replyInput;
    private TextView statusView;
    private Button sendButton;
    private Button newTicketButton;

    // Reloads the conversation every 3 seconds while polling is enabled.
    private final Runnable chatRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the chain, because the runnable only reschedules itself after
            // this check passes.
            if (!chatPollingEnabled || isFinishing() || isDestroyed()) return;
            loadConversation();
            // The 3-second delay counts from when the load starts, not from its response; if that
            // load is still running, the next tick's call returns early and the tick after
            // retries.
            chatHandler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ticketId = getIntent().getStringExtra("TICKET_ID");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Finishing before buildScreen means no views exist, and no later method runs against null
        // fields.
        if (user == null || ticketId == null || ticketId.trim().isEmpty()) {
            Toast.makeText(this, "Ticket খুলতে লগইন প্রয়োজন।", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        buildScreen();

        // Passing false lets Firebase reuse its cached token instead of forcing a refresh.
        // onResume's first poll usually runs before this succeeds and returns early, so the load
        // started here is the real first fetch.
        user.getIdToken(false)
                .addOnSuccessListener(result -> {
                    idToken = result.getToken();
                    loadConversation();
                })
                .addOnFailureListener(e -> showMessage("লগইন যাচাই করা যায়নি। আবার চেষ্টা করুন।"));
    }

    private void buildScreen() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 247, 250));
        root.setPadding(dp(16), dp(12), dp(16), dp(12));

        TextView title = new TextView(this);
        title.setText("Support Conversation");
        title.setTextSize(25);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(25, 55, 100));
        root.addView(title);

        statusView = new TextView(this);
        statusView.setText("Status: loading...");
        statusView.setTextSize(15);
        statusView.setTextColor(Color.DKGRAY);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.setMargins(0, dp(8), 0, dp(12));
        root.addView(statusView, statusLp);

        messageScroll = new ScrollView(this);
        messagesLayout = new LinearLayout(this);
        messagesLayout.setOrientation(LinearLayout.VERTICAL);
        messagesLayout.setPadding(0, dp(4), 0, dp(12));
        messageScroll.addView(messagesLayout);
        // Height 0 with weight 1 makes the scroll area take whatever space the title, input and
        // buttons leave, which keeps the buttons on screen.
        root.addView(messageScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        replyInput = new EditText(this);
        replyInput.setHint("আপনার উত্তর লিখুন...");
        replyInput.setTextSize(17);
        replyInput.setMinLines(2);
        replyInput.setMaxLines(4);
        replyInput.setGravity(Gravity.TOP | Gravity.START);
        LinearLayout.LayoutParams replyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        replyLp.setMargins(0, dp(8), 0, dp(8));
        root.addView(replyInput, replyLp);

        sendButton = new Button(this);
        sendButton.setText("উত্তর পাঠান");
        sendButton.setAllCaps(false);
        sendButton.setOnClickListener(v -> sendReply());
        root.addView(sendButton);

        Button refreshButton = new Button(this);
        refreshButton.setText("Refresh Conversation");
        refreshButton.setAllCaps(false);
        refreshButton.setOnClickListener(v -> loadConversation());
        root.addView(refreshButton);

        newTicketButton = new Button(this);
        newTicketButton.setText("＋ নতুন Support Ticket খুলুন");
        newTicketButton.setAllCaps(false);
        // Hidden until renderConversation sees a resolved status.
        newTicketButton.setVisibility(View.GONE);
        newTicketButton.setOnClickListener(v -> {
            // Finishing here stops Back from returning to the resolved ticket.
            startActivity(new Intent(this, SupportActivity.class));
            finish();
        });
        root.addView(newTicketButton);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatPollingEnabled = true;
        // Removing first ensures a quick pause and resume does not leave two polling chains
        // running; post then runs the first tick at once.
        chatHandler.removeCallbacks(chatRefreshRunnable);
        chatHandler.post(chatRefreshRunnable);
    }

    @Override
    protected void onPause() {
        chatPollingEnabled = false;
        chatHandler.removeCallbacks(chatRefreshRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        chatPollingEnabled = false;
        // Clearing every callback and message covers any post still queued, but in-flight HTTP
        // calls still finish, which is why their callbacks check isFinishing and isDestroyed.
        chatHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns a builder so each caller picks GET or POST; the token header is built from whatever
     * idToken holds at call time.
     */
    private Request.Builder authorizedRequest(String path) {
        return new Request.Builder()
                .url(API_BASE + path)
                .header("Authorization", "Bearer " + idToken)
                .header("Accept", "application/json");
    }

    private void loadConversation() {
        // Skips the fetch when there is no token yet, a fetch is already in flight, or the
        // activity is closing.
        if (idToken == null || idToken.isEmpty() || conversationLoading || isFinishing() || isDestroyed()) return;
        conversationLoading = true;

        Request request = authorizedRequest("/tickets/" + ticketId)
                .get()
                .build();

        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are silent; clearing the flag is enough for the next poll to
                // retry.
                runOnUiThread(() -> {
                    conversationLoading = false;
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // The body is read here on the background thread and before close, because it can
                // be consumed only once and must not be read on the UI thread.
                String body;
                try (Response r = response) {
                    body = r.body() != null ? r.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                runOnUiThread(() -> {
                    conversationLoading = false;
                    if (isFinishing() || isDestroyed()) return;
                    // Auth and not-found codes get their own status text; in both error branches
                    // the previously drawn messages stay and polling continues.
                    if (code == 401) refreshIdToken();
                    if (code == 401 || code == 403 || code == 404) {
                        statusView.setText("Ticket লোড হয়নি (HTTP " + code + ")");
                        return;
                    }
                    if (code < 200 || code >= 300) {
                        statusView.setText("সার্ভার সমস্যা (HTTP " + code + ")");
                        return;
                    }
                    renderConversation(body);
                });
            }
        });
    }

    /**
     * Expects an object whose "ticket" holds status, subject and a "messages" object keyed by
     * message id, each with senderType, text and createdAt.
     */
    private void renderConversation(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject ticket = json.optJSONObject("ticket");

            if (ticket == null) {
                statusView.setText("Ticket তথ্য পাওয়া যায়নি।");
                return;
            }

            ticketStatus = ticket.optString("status", "open");
            statusView.setText("Ticket: " + ticket.optString("subject", ticketId)
                    + "\nStatus: " + ticketStatus);

            // Every poll rebuilds all bubbles from scratch; a parse failure above this line leaves
            // the old bubbles in place.
            boolean atBottom = !messageScroll.canScrollVertically(1);
            messagesLayout.removeAllViews();
            JSONObject messages = ticket.optJSONObject("messages");
            List<JSONObject> messageList = new ArrayList<>();

            if (messages != null) {
                Iterator<String> keys = messages.keys();
                while (keys.hasNext()) {
                    JSONObject item = messages.optJSONObject(keys.next());
                    if (item != null) messageList.add(item);
                }
            }

            // Keys of a JSON object have no dependable order, hence the sort; a missing createdAt
            // reads as 0 and sorts first, so items with 1700 and 1500 appear as 1500 then 1700.
            Collections.sort(messageList, (a, b) ->
                    Long.compare(a.optLong("createdAt"), b.optLong("createdAt")));

            for (JSONObject item : messageList) {
                String senderType = item.optString("senderType", "customer");
                String text = item.optString("text", "");
                // Only senderType "admin", in any case, gets the support label and tinted
                // background; any other or missing value is drawn as the user's own message.
                boolean admin = "admin".equalsIgnoreCase(senderType);
                TextView bubble = new TextView(this);
                bubble.setText((admin ? "Bondi Support" : "আপনি") + "\n" + text);
                bubble.setTextSize(16);
                bubble.setTextColor(Color.rgb(35, 45, 60));
                bubble.setPadding(dp(14), dp(12), dp(14), dp(12));
                bubble.setBackgroundColor(admin ? Color.rgb(225, 237, 255) : Color.WHITE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, dp(5), 0, dp(7));
                messagesLayout.addView(bubble, lp);
            }

            // Any status other than "resolved" in any case counts as open and unlocks input.
            boolean resolved = "resolved".equalsIgnoreCase(ticketStatus);
            replyInput.setEnabled(!resolved);
            sendButton.setEnabled(!resolved);
            newTicketButton.setVisibility(resolved ? View.VISIBLE : View.GONE);
            replyInput.setHint(resolved
                    ? "এই Ticket সমাধান করা হয়েছে। নতুন Ticket খুলুন।"
                    : "আপনার উত্তর লিখুন...");

            // Posting delays the scroll until after layout, so fullScroll sees the height of the
            // new bubbles.
            if (atBottom) messageScroll.post(() -> messageScroll.fullScroll(ScrollView.FOCUS_DOWN));
        } catch (Exception e) {
            statusView.setText("কথোপকথনের তথ্য পড়া যায়নি।");
        }
    }

    /**
     * Checks run in order: empty text, more than 2000 UTF-16 chars, resolved ticket, then a silent
     * return if a send is in flight or there is no token.
     */
    private void sendReply() {
        String message = replyInput.getText().toString().trim();

        if (message.isEmpty()) {
            showMessage("উত্তর লিখুন।");
            return;
        }
        if (message.length() > 2000) {
            showMessage("উত্তর ২০০০ অক্ষরের মধ্যে রাখুন।");
            return;
        }
        if ("resolved".equalsIgnoreCase(ticketStatus)) {
            showMessage("সমাধান করা Ticket-এ উত্তর পাঠানো যাবে না।");
            return;
        }
        if (sendingMessage || idToken == null) return;

        try {
            JSONObject json = new JSONObject();
            json.put("message", message);
            // Setting the flag and disabling the button before enqueue stops a double tap from
            // sending twice.
            sendingMessage = true;
            sendButton.setEnabled(false);

            Request request = authorizedRequest("/tickets/" + ticketId + "/messages")
                    .post(RequestBody.create(json.toString(), JSON))
                    .build();

            http.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        sendingMessage = false;
                        // Re-enables the button only if the last rendered status is not resolved.
                        sendButton.setEnabled(!"resolved".equalsIgnoreCase(ticketStatus));
                        showMessage("উত্তর পাঠানো যায়নি। আবার চেষ্টা করুন।");
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    String body;
                    try (Response r = response) {
                        body = r.body() != null ? r.body().string() : "";
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(() -> {
                        sendingMessage = false;
                        sendButton.setEnabled(!"resolved".equalsIgnoreCase(ticketStatus));
                        // Success needs a 2xx code and the exact text "success":true, with no
                        // spaces, in the body; the follow-up reload is skipped if a poll is
                        // already in flight, and the reply then shows on the next tick.
                        if (code >= 200 && code < 300 && body.contains("\"success\":true")) {
                            replyInput.setText("");
                            loadConversation();
                        } else {
                            showMessage("উত্তর পাঠানো যায়নি। HTTP " + code);
                        }
                    });
                }
            });
        } catch (Exception e) {
            sendingMessage = false;
            sendButton.setEnabled(true);
            showMessage("উত্তর পাঠাতে সমস্যা হয়েছে।");
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void refreshIdToken() {
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        if (current == null) return;
        current.getIdToken(true).addOnSuccessListener(result -> idToken = result.getToken());
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
