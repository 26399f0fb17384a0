/*
 * The rewards and reward-admin APIs of the replacement for the app's own servers (see
 * ReplacementServer): the user's timezone, one daily check-in per calendar day in that timezone
 * with its streak, the coin balance and history, and for admins (checked again from users/{uid})
 * the video-reward settings, totals, reward history and T-shirt campaign. Coins are credited only
 * when the ad network's server-side verification reports a watched ad; that never happens here, so
 * a check-in is recorded as awaiting that verification, with no coins.
 */
package com.lanvarex.server;

import static com.lanvarex.server.ReplacementServer.obj;
import static com.lanvarex.server.ReplacementServer.put;
import static com.lanvarex.server.ReplacementServer.token;

import com.lanvarex.server.ReplacementServer.HttpError;
import com.lanvarex.server.ReplacementServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RewardsApi {

    // uid -> {timezone, lastDay, streak, balance}; reward records oldest first.
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final List<JSONObject> records = new ArrayList<>();
    private static JSONObject settings;
    private static JSONObject tshirt;

    static {
        reset();
    }

    private RewardsApi() {
    }

    static void reset() {
        accounts.clear();
        records.clear();
        settings = obj("coinsPerReward", 10, "videosPerReward", 4, "dailyLimit", 100, "enabled", false);
        tshirt = obj("enabled", false, "challengeDays", 30, "requiredActiveDays", 25, "stock", 0,
                "startAt", 0, "endAt", 0);
    }

    /** /api/rewards/...: the caller's own timezone, daily claim, balance and history. */
    static JSONObject rewards(Req r, String path) throws Exception {
        String uid = r.uid();
        JSONObject in = "POST".equals(r.method) ? r.json() : null;
        synchronized (ReplacementServer.class) {
            JSONObject account = accounts.computeIfAbsent(uid,
                    k -> obj("timezone", "", "lastDay", "", "streak", 0, "balance", 0));
            switch (r.method + " " + path) {
                case "GET /timezone":
                    return obj("success", true, "timezone", account.optString("timezone"));
                case "POST /timezone":
                    String zone = in.optString("timezone").trim();
                    try {
                        ZoneId.of(zone);
                    } catch (Exception e) {
                        throw new HttpError(400, "invalid_timezone");
                    }
                    put(account, "timezone", zone);
                    return obj("success", true, "timezone", zone);
                case "POST /daily-streak/claim":
                    return claim(uid, account);
                case "GET /balance":
                    return obj("success", true, "balance", account.optLong("balance"));
                case "GET /history":
                    JSONArray history = new JSONArray();
                    for (int i = records.size() - 1; i >= 0; i--) {
                        JSONObject record = records.get(i);
                        if (uid.equals(record.optString("uid"))) history.put(shown(record));
                    }
                    return obj("success", true, "history", history);
                default:
                    throw new HttpError(404, "not_found");
            }
        }
    }

    /**
     * The first claim of a calendar day in the user's timezone records the check-in (streak +1
     * after yesterday's, else 1) and hands out the claim token the ad's verification would carry.
     */
    private static JSONObject claim(String uid, JSONObject account) {
        String zone = account.optString("timezone");
        if (zone.isEmpty()) throw new HttpError(409, "timezone_required");
        LocalDate today = LocalDate.now(ZoneId.of(zone));
        String last = account.optString("lastDay");
        int streak = account.optInt("streak");
        if (!last.isEmpty() && !today.isAfter(LocalDate.parse(last))) {
            return obj("success", true, "claim", obj("eligible", false, "reason", "already_claimed",
                    "streakDay", streak, "date", last));
        }
        streak = today.minusDays(1).toString().equals(last) ? streak + 1 : 1;
        put(account, "lastDay", today.toString());
        put(account, "streak", streak);
        String claimToken = token(16);
        records.add(obj("id", "rw_" + token(6), "uid", uid, "coins", 0, "type", "daily_checkin",
                "status", "awaiting_ad_verification", "streakDay", streak, "day", today.toString(),
                "claimToken", claimToken, "createdAt", System.currentTimeMillis()));
        return obj("success", true, "claim", obj("eligible", true, "claimToken", claimToken,
                "streakDay", streak, "date", today.toString(), "coins", 0,
                "status", "awaiting_ad_verification"));
    }

    private static JSONObject shown(JSONObject record) {
        return obj("id", record.optString("id"), "uid", record.optString("uid"),
                "coins", record.optLong("coins"), "type", record.optString("type"),
                "status", record.optString("status"), "createdAt", record.optLong("createdAt"));
    }

    /** /api/reward-admin/...: only for users whose record makes them admin. */
    static JSONObject admin(Req r, String path) throws Exception {
        String uid = r.uid();
        if (!ReplacementServer.isAdmin(uid)) throw new HttpError(403, "admin_required");
        JSONObject in = "POST".equals(r.method) ? r.json() : null;
        long now = System.currentTimeMillis();
        synchronized (ReplacementServer.class) {
            switch (r.method + " " + path) {
                case "GET /settings":
                    return obj("success", true, "settings", new JSONObject(settings.toString()));
                case "POST /settings":
                    settings = obj("coinsPerReward", whole(in, "coinsPerReward", 1, 10000),
                            "videosPerReward", whole(in, "videosPerReward", 1, 1000),
                            "dailyLimit", whole(in, "dailyLimit", 1, 100000),
                            "enabled", flag(in, "enabled"), "updatedAt", now, "updatedBy", uid);
                    return obj("success", true, "settings", new JSONObject(settings.toString()));
                case "GET /overview":
                    return obj("success", true, "stats", overview());
                case "GET /history":
                    int limit;
                    try {
                        String asked = r.query("limit");
                        limit = asked == null ? 30 : Math.max(1, Math.min(100, Integer.parseInt(asked)));
                    } catch (NumberFormatException e) {
                        throw new HttpError(400, "invalid_limit");
                    }
                    JSONArray history = new JSONArray();
                    for (int i = records.size() - 1; i >= 0 && history.length() < limit; i--) {
                        history.put(shown(records.get(i)));
                    }
                    return obj("success", true, "history", history);
                case "GET /tshirt-campaign":
                    return obj("success", true, "settings", new JSONObject(tshirt.toString()));
                case "POST /tshirt-campaign":
                    long challengeDays = whole(in, "challengeDays", 1, 365);
                    long requiredDays = whole(in, "requiredActiveDays", 1, challengeDays);
                    long stock = whole(in, "stock", 0, 100000);
                    long startAt = in.isNull("startAt") ? 0 : whole(in, "startAt", 0, Long.MAX_VALUE);
                    long endAt = in.isNull("endAt") ? 0 : whole(in, "endAt", 0, Long.MAX_VALUE);
                    if (startAt > 0 && endAt > 0 && endAt <= startAt) throw new HttpError(400, "end_not_after_start");
                    tshirt = obj("enabled", flag(in, "enabled"), "challengeDays", challengeDays,
                            "requiredActiveDays", requiredDays, "stock", stock, "startAt", startAt,
                            "endAt", endAt, "updatedAt", now, "updatedBy", uid);
                    return obj("success", true, "settings", new JSONObject(tshirt.toString()));
                default:
                    throw new HttpError(404, "not_found");
            }
        }
    }

    /** Totals of credited rewards, all time and today (UTC). */
    private static JSONObject overview() {
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        long coins = 0;
        long count = 0;
        long todayCoins = 0;
        long todayCount = 0;
        for (JSONObject record : records) {
            if (!"credited".equals(record.optString("status"))) continue;
            coins += record.optLong("coins");
            count++;
            if (record.optLong("creditedAt") / 86_400_000L == today) {
                todayCoins += record.optLong("coins");
                todayCount++;
            }
        }
        return obj("totalCoinsAwarded", coins, "totalRewards", count, "todayCoinsAwarded", todayCoins,
                "todayRewards", todayCount);
    }

    /** A whole number within [min, max]; anything else is a 400 naming the field. */
    private static long whole(JSONObject in, String key, long min, long max) {
        Object v = in.opt(key);
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && d >= min && d <= max) return ((Number) v).longValue();
        }
        throw new HttpError(400, "invalid_" + key);
    }

    private static boolean flag(JSONObject in, String key) {
        Object v = in.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        throw new HttpError(400, "invalid_" + key);
    }
}
