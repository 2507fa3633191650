/*
 * Turns the JSON body of a notification poll into the new items sorted by id, plus the next
 * last-seen id, the poll interval and the unread count; it also builds endpoint URLs from a base
 * URL and derives notification ids and texts. Every member is static and keeps no state, so a
 * caller that passes the returned lastId back as lastSeen on its next parse gets only newer items.
 */
package com.wellatra.haryanvirishte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure, Android-free parsing/logic for the server poll and
 * notifications.
 */
public final class PollLogic {
    private PollLogic() {}

    public static final String CHANNEL_ID = "hr_main";
    public static final String CHANNEL_NAME = "\u0939\u0930\u093f\u092f\u093e\u0923\u0935\u0940 \u0930\u093f\u0936\u094d\u0924\u0947";
    public static final int MAX_SINGLE = 4;

    public static final class Item {
        public final long id; public final String kind, title, text, link;
        public Item(long id, String kind, String title, String text, String link) {
            this.id = id; this.kind = kind; this.title = title; this.text = text; this.link = link;
        }
    }

    public static final class Result {
        public final List<Item> items; public final long lastId;
        public final int pollSec, unread;
        Result(List<Item> items, long lastId, int pollSec, int unread) {
            this.items = items; this.lastId = lastId; this.pollSec = pollSec; this.unread = unread;
        }
    }

    public static String apiUrl(String base) {
        return ensureSlash(base) + "index.php?p=api-notify";
    }
    public static String unregisterUrl(String base) {
        return ensureSlash(base) + "index.php?p=api-notify&act=unregister";
    }
    public static String openUrl(String base, Item n) {
        return ensureSlash(base) + "index.php?p=app-open&nid=" + n.id;
    }
    public static String ensureSlash(String base) {
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Throws on malformed JSON or when "ok" is missing or false. A missing "items" array yields an
     * empty list with lastId equal to lastSeen. Otherwise the new items are kept, and lastId is
     * the largest of lastSeen and their ids, so it never goes down. Example: with lastSeen 5 and
     * ids [9, 3, 7], items 7 and 9 are kept and lastId is 9.
     */
    public static Result parse(String body, long lastSeen) throws Exception {
        JSONObject j = new JSONObject(body);
        if (!j.optBoolean("ok", false)) throw new Exception("not ok");
        JSONArray arr = j.optJSONArray("items");
        List<Item> out = new ArrayList<>();
        long newLast = lastSeen;
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long id = o.optLong("id", 0);
                // An item with no id reads as 0, so it is dropped whenever lastSeen is 0 or more.
                if (id <= lastSeen) continue;
                String kind = o.optString("kind", "");
                // titleFor supplies the title only when the item has no "title" key.
                out.add(new Item(id, kind,
                        o.optString("title", titleFor(kind)),
                        o.optString("text", ""),
                        o.optString("link", "")));
                if (id > newLast) newLast = id;
            }
        }
        // The list is sorted ascending so items come out oldest first, whatever order the server
        // sent them in.
        Collections.sort(out, (a, b) -> Long.compare(a.id, b.id));
        // A missing "poll" value gives 900. Any value below 60 is raised to 60, so a poll of 30
        // yields a pollSec of 60.
        return new Result(out, newLast,
                Math.max(60, j.optInt("poll", 900)), j.optInt("unread", 0));
    }

    /**
     * Unknown or empty kinds fall to the default title.
     */
    public static String titleFor(String kind) {
        switch (kind) {
            case "interest": return "\u0928\u0908 \u092a\u0938\u0902\u0926 \ud83d\udc8c";
            case "lead": return "\u092a\u0938\u0902\u0926 \u0915\u0940 \u0916\u092c\u0930 \ud83d\udc8c";
            case "accepted": return "\u092a\u0938\u0902\u0926 \u092e\u0902\u091c\u0942\u0930 \u2713";
            case "chat": return "\u0928\u092f\u093e \u0938\u0902\u0926\u0947\u0936 \ud83d\udcac";
            case "doc": return "\u091c\u093e\u0901\u091a \u092a\u0942\u0930\u0940 \u2713";
            case "meeting": return "Video \u092e\u0941\u0932\u093e\u0915\u093e\u0924 \ud83d\udcf9";
            case "daily": return "\u0906\u091c \u0915\u0947 3 \u0928\u090f \u0930\u093f\u0936\u094d\u0924\u0947 \ud83c\udf3c";
            default: return "\u0939\u0930\u093f\u092f\u093e\u0923\u0935\u0940 \u0930\u093f\u0936\u094d\u0924\u0947";
        }
    }

    /**
     * Maps a non-negative id into the range 1000 to 1000999. For example, id 2000042 becomes 1042,
     * so ids that differ by a multiple of a million get the same value.
     */
    public static int notifId(Item n) {
        return 1000 + (int) (n.id % 1000000L);
    }
    public static String summary(int n) {
        return n + " \u0928\u0908 \u0938\u0942\u091a\u0928\u093e \u2014 \u0926\u0947\u0916\u0923 \u0916\u093e\u0924\u0930 \u0926\u092c\u093e\u0913";
    }

    /**
     * True only for an auth failure (401/403), i.e. the saved token is
     * no longer accepted by the server.
     */
    public static boolean tokenDead(int httpCode) {
        return httpCode == 401 || httpCode == 403;
    }
}
