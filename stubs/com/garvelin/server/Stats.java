// Part of the stand-in server (see StandInServer): statistics, patterns and the report PDF,
// computed from the readings (bg) or CGM values (egv) the account has uploaded.
package com.garvelin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Stats {
    /** Glucose in the app's internal unit (mg/dL x 100). */
    private static final int VERY_LOW = 5400, VERY_HIGH = 25000;
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private Stats() {
    }

    /** One value: time (yyyy-MM-ddTHH:mm:ss...), glucose, meal tag (1 before, 2 after). */
    private static final class Value {
        final String time;
        final int value;
        final int mealTag;

        Value(String time, int value, int mealTag) {
            this.time = time;
            this.value = value;
            this.mealTag = mealTag;
        }
    }

    private static List<Value> values(Map<String, Object> store, String type, String start, String end) {
        boolean egv = "egv".equals(type) || "cgm_device".equals(type);
        List<Value> list = new ArrayList<>();
        for (JsonObject o : StandInServer.records(store, egv ? "cgm/egvs" : "readings").values()) {
            if (o.has("softDeleted") && !o.get("softDeleted").isJsonNull() && o.get("softDeleted").getAsBoolean()) continue;
            String time = StandInServer.str(o, egv ? (o.has("displayTime") ? "displayTime" : "systemTime") : "timestamp");
            if (time.length() < 19 || start != null && time.compareTo(start) < 0 || end != null && time.substring(0, 19).compareTo(end) > 0) continue;
            int meter = o.has("meterMealTag") ? o.get("meterMealTag").getAsInt() : 0;
            int mealTag = meter != 0 ? meter : o.has("userMealTag") ? o.get("userMealTag").getAsInt() : 0;
            list.add(new Value(time, (int) o.get(egv ? "glucoseValue" : "value").getAsFloat(), mealTag));
        }
        list.sort((a, b) -> a.time.compareTo(b.time));
        return list;
    }

    private static int pref(JsonObject user, String name, int fallback) {
        JsonObject p = user == null || !user.has("preference") || !user.get("preference").isJsonObject() ? null : user.getAsJsonObject("preference");
        return p != null && p.has(name) && p.get(name).getAsInt() > 0 ? p.get(name).getAsInt() : fallback;
    }

    /** The hourly/weekly/overall answer for statistics/readings/{kind}. */
    static JsonObject statistics(String kind, Map<String, String> q, Map<String, Object> store, JsonObject user) {
        List<Value> values = values(store, q.get("type"), q.get("startDate"), q.get("endDate"));
        JsonObject o = new JsonObject();
        if (kind.equals("overall")) {
            o.add("overall", summary(values, user));
        } else if (kind.equals("hourly")) {
            JsonObject hours = new JsonObject();
            for (int h = 0; h < 24; h++) {
                List<Value> inHour = new ArrayList<>();
                for (Value v : values) if (Integer.parseInt(v.time.substring(11, 13)) == h) inHour.add(v);
                if (!inHour.isEmpty()) hours.add(Integer.toString(h), summary(inHour, user));
            }
            o.add("hourly", hours);
        } else if (kind.equals("weekly")) {
            JsonObject weeks = new JsonObject();
            String end = q.get("endDate");
            java.time.LocalDate last = java.time.LocalDate.parse((end != null ? end : values.isEmpty() ? "1970-01-01" : values.get(values.size() - 1).time).substring(0, 10));
            java.time.LocalDate first = java.time.LocalDate.parse(q.getOrDefault("startDate", last.toString()).substring(0, 10));
            int index = 0;
            for (java.time.LocalDate weekEnd = last; !weekEnd.isBefore(first); weekEnd = weekEnd.minusDays(7), index++) {
                java.time.LocalDate weekStart = weekEnd.minusDays(6).isBefore(first) ? first : weekEnd.minusDays(6);
                List<Value> inWeek = new ArrayList<>();
                for (Value v : values) {
                    String day = v.time.substring(0, 10);
                    if (day.compareTo(weekStart.toString()) >= 0 && day.compareTo(weekEnd.toString()) <= 0) inWeek.add(v);
                }
                JsonObject w = new JsonObject();
                w.addProperty("weekStart", weekStart.toString());
                w.addProperty("weekEnd", weekEnd.toString());
                JsonObject s = summary(inWeek, user);
                for (String k : new String[] {"average", "max", "min"}) w.add(k, s.get(k));
                weeks.add(Integer.toString(index), w);
            }
            o.add("weekly", weeks);
        }
        return o;
    }

    private static JsonObject summary(List<Value> values, JsonObject user) {
        JsonObject s = new JsonObject();
        int n = values.size();
        s.addProperty("count", n);
        s.addProperty("includeManualReadings", false);
        s.addProperty("manualReadingsCount", 0);
        if (n == 0) return s;
        List<Integer> sorted = new ArrayList<>();
        long sum = 0, before = 0, after = 0;
        int beforeCount = 0, afterCount = 0, low = 0, high = 0;
        int min = pref(user, "normalGlucoseMin", 7000);
        int beforeMax = pref(user, "beforeMealNormalGlucoseMax", 13000);
        int afterMax = pref(user, "afterMealNormalGlucoseMax", 18000);
        for (Value v : values) {
            sorted.add(v.value);
            sum += v.value;
            if (v.mealTag == 1) {
                before += v.value;
                beforeCount++;
            } else if (v.mealTag == 2) {
                after += v.value;
                afterCount++;
            }
            if (v.value > VERY_HIGH || v.value > (v.mealTag == 1 ? beforeMax : afterMax)) high++;
            else if (v.value < VERY_LOW || v.value < min) low++;
        }
        Collections.sort(sorted);
        double mean = (double) sum / n;
        double var = 0;
        for (int x : sorted) var += (x - mean) * (x - mean);
        s.addProperty("average", Math.round((double) sum / n));
        s.addProperty("beforeMealAverage", beforeCount == 0 ? 0 : Math.round((double) before / beforeCount));
        s.addProperty("afterMealAverage", afterCount == 0 ? 0 : Math.round((double) after / afterCount));
        s.addProperty("stdDev", (int) Math.round(Math.sqrt(var / n)));
        s.addProperty("min", sorted.get(0));
        s.addProperty("max", sorted.get(n - 1));
        s.addProperty("median", percentile(sorted, 50));
        s.addProperty("tenthPercentile", percentile(sorted, 10));
        s.addProperty("twentyFifthPercentile", percentile(sorted, 25));
        s.addProperty("seventyFifthPercentile", percentile(sorted, 75));
        s.addProperty("ninetiethPercentile", percentile(sorted, 90));
        s.addProperty("highPercentage", Math.round(100f * high / n));
        s.addProperty("lowPercentage", Math.round(100f * low / n));
        s.addProperty("normalPercentage", Math.round(100f * (n - high - low) / n));
        return s;
    }

    private static int percentile(List<Integer> sorted, int p) {
        return sorted.get(Math.max(0, (int) Math.ceil(p / 100.0 * sorted.size()) - 1));
    }

    /**
     * patterns/{best_days|summary_statements|time_of_days}: the app asks without a span and keeps each pattern under its
     * dateIntervalSpan, so the answer holds the patterns of each span the trends offer, over that many days of data.
     */
    static JsonObject patterns(String kind, String sourceType, Map<String, Object> store, JsonObject user) {
        List<Value> all = values(store, sourceType, null, null);
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        String name = kind.equals("best_days") ? "bestDays" : kind.equals("summary_statements") ? "summaryStatements" : "timeOfDays";
        o.add(name, list);
        if (all.isEmpty()) return o;
        for (int span : new int[] {7, 14, 30, 90}) patterns(kind, sourceType, user, all, span, list);
        return o;
    }

    /** The patterns of one span: the last {@code span} days up to today (the server's date); none without values there. */
    private static void patterns(String kind, String sourceType, JsonObject user, List<Value> all, int span, JsonArray list) {
        java.time.LocalDate end = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        String start = end.minusDays(span - 1).toString();
        List<Value> values = new ArrayList<>();
        for (Value v : all) if (v.time.compareTo(start) >= 0 && v.time.substring(0, 10).compareTo(end.toString()) <= 0) values.add(v);
        if (values.isEmpty()) return;
        JsonObject base = new JsonObject();
        base.addProperty("dataType", "cgm_device".equals(sourceType) ? "cgm" : "smbg");
        base.addProperty("intervalStartDate", start + "T00:00:00.000Z");
        base.addProperty("intervalEndDate", end + "T23:59:59.999Z");
        base.addProperty("dateIntervalSpan", span);
        String now = StandInServer.iso(new java.util.Date());
        base.addProperty("syncTimestamp", now);
        base.addProperty("updatedAt", now);
        base.addProperty("errorCode", 0);
        base.addProperty("errorMessage", "");
        JsonObject overall = summary(values, user);
        if (kind.equals("best_days")) {
            int best = -1, bestScore = -1;
            for (int d = 0; d < 7; d++) {
                List<Value> day = new ArrayList<>();
                for (Value v : values) if (java.time.LocalDate.parse(v.time.substring(0, 10)).getDayOfWeek().getValue() % 7 == d) day.add(v);
                if (day.isEmpty()) continue;
                int score = summary(day, user).get("normalPercentage").getAsInt();
                if (score > bestScore) {
                    best = d;
                    bestScore = score;
                }
            }
            JsonObject p = base.deepCopy();
            p.addProperty("id", "best_days_" + sourceType + "_" + span);
            JsonArray days = new JsonArray();
            days.add(DAYS[best]);
            p.add("bestDays", days);
            p.addProperty("superlativeStatement", DAYS[best] + " had the most readings in range (" + bestScore + "%).");
            p.addProperty("shortStatement", DAYS[best] + " is your best day");
            p.addProperty("descriptiveStatement", DAYS[best] + " had the most readings in range (" + bestScore + "%).");
            list.add(p);
        } else if (kind.equals("summary_statements")) {
            // one statement per measure (highs, lows, in range, average): this span against the one before
            String previousStart = end.minusDays(2 * span - 1).toString();
            List<Value> previousValues = new ArrayList<>();
            for (Value v : all) if (v.time.compareTo(previousStart) >= 0 && v.time.compareTo(start) < 0) previousValues.add(v);
            JsonObject previous = previousValues.isEmpty() ? null : summary(previousValues, user);
            int middle = (pref(user, "normalGlucoseMin", 7000) + pref(user, "afterMealNormalGlucoseMax", 18000)) / 2;
            String[][] measures = {
                {"hyper", "highPercentage", "readings above range"}, {"hypo", "lowPercentage", "readings below range"},
                {"in_range", "normalPercentage", "readings in range"}, {"mean", "average", "average"},
            };
            for (String[] m : measures) {
                boolean mean = m[0].equals("mean");
                int current = overall.get(m[1]).getAsInt();
                String shown = mean ? Math.round(current / 100.0) + " mg/dL" : current + "%";
                String status, statement;
                if (previous == null) {
                    status = "change_NA";
                    statement = "Your " + m[2] + ": " + shown + " in the last " + span + " days.";
                } else {
                    int before = previous.get(m[1]).getAsInt();
                    // how much better it got: fewer highs or lows, more in range, an average nearer the middle of the range
                    int better = mean ? (Math.abs(before - middle) - Math.abs(current - middle)) / 100
                        : m[0].equals("in_range") ? current - before : before - current;
                    status = Math.abs(better) < 5 ? "no_change" : better >= 15 ? "significant_improvement" : better > 0 ? "improving" : "regressing";
                    statement = "Your " + m[2] + " went from " + (mean ? Math.round(before / 100.0) + " mg/dL" : before + "%") + " to " + shown
                        + " compared with the " + span + " days before.";
                }
                JsonObject p = base.deepCopy();
                p.addProperty("id", "summary_" + sourceType + "_" + span + "_" + m[0]);
                p.addProperty("detail", m[0]);
                p.addProperty("status", status);
                p.addProperty("statusDetail", overall.get("normalPercentage").getAsInt() + "% in range, "
                    + overall.get("highPercentage").getAsInt() + "% high, " + overall.get("lowPercentage").getAsInt() + "% low.");
                p.addProperty("emoji", status.equals("significant_improvement") ? "great" : status.equals("improving") ? "good"
                    : status.equals("regressing") ? "bad" : "neutral");
                p.addProperty("shortStatement", "Your " + m[2] + ": " + shown);
                p.addProperty("descriptiveStatement", statement);
                list.add(p);
            }
        } else {
            int rank = 1;
            for (int block = 0; block < 4; block++) {
                List<Value> inBlock = new ArrayList<>();
                for (Value v : values) if (Integer.parseInt(v.time.substring(11, 13)) / 6 == block) inBlock.add(v);
                if (inBlock.isEmpty()) continue;
                JsonObject s = summary(inBlock, user);
                String bgType = s.get("lowPercentage").getAsInt() > 0 ? "hypo" : s.get("highPercentage").getAsInt() > 0 ? "hyper" : null;
                if (bgType == null) continue;
                JsonObject p = base.deepCopy();
                p.addProperty("id", "time_of_day_" + sourceType + "_" + span + "_" + block);
                p.addProperty("bgType", bgType);
                p.addProperty("intervalStartTime", block * 6 * 3600);
                p.addProperty("intervalEndTime", (block + 1) * 6 * 3600);
                p.addProperty("rangeStart", String.format("%02d:00", block * 6));
                p.addProperty("rangeEnd", String.format("%02d:00", block * 6 + 6));
                p.addProperty("rank", rank++);
                String level = bgType.equals("hypo") ? "low" : "high";
                p.addProperty("detail", s.get(level + "Percentage").getAsInt() + "% " + level + " readings");
                p.addProperty("shortStatement", "Often " + level + " between " + String.format("%02d:00", block * 6) + " and " + String.format("%02d:00", block * 6 + 6));
                p.addProperty("descriptiveStatement", s.get(level + "Percentage").getAsInt() + "% of your readings between "
                    + String.format("%02d:00", block * 6) + " and " + String.format("%02d:00", block * 6 + 6) + " were " + level + ".");
                list.add(p);
            }
        }
    }

    /** pdf/download: a one-page PDF with the period's reading summary. */
    static byte[] pdf(Map<String, String> q, Map<String, Object> store) {
        // the report's endDate names a whole day (yyyy-MM-dd): its readings are in the report
        String end = q.get("endDate");
        JsonObject s = summary(values(store, "bg", q.get("startDate"), end != null && end.length() == 10 ? end + "T23:59:59" : end), null);
        String text = "Report " + q.getOrDefault("startDate", "") + " - " + q.getOrDefault("endDate", "")
            + ": " + s.get("count") + " readings" + (s.has("average") ? ", average " + Math.round(s.get("average").getAsInt() / 100.0) + " mg/dL" : "");
        String stream = "BT /F1 12 Tf 40 800 Td (" + text.replace("(", "[").replace(")", "]") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
