/*
 * Finds where signature boxes belong on the last rendered page image of a document and returns
 * them as a JSON array string of {page, x, y, w, h} values, each as a fraction of the page. find
 * probes the page files in order, decodes the last one and passes the bitmap to addFooterSpots.
 * addFooterSpots scores rows with readRow to choose one anchor row per column. putBlank then grows
 * a blank area upward from each anchor, stopping where rowBusy finds ink, and emits the box
 * through put. Every box is 0.44 of the page wide, and detection yields at most two boxes.
 */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在已转成图片的 PDF 页上找签名区（本地像素检测）。
 *
 * <p>判定方式：
 *  1. 只看最后一页底部约 30%，逐行统计左栏、右栏里的短笔画数量，得分最高的行作为锚行。
 *  2. 从锚行向上找空白区作为签名框。
 *  3. 若均未命中，在页底（y≈96%）左栏给一个框；页图读不出时给默认框（y≈88%）。</p>
 *
 * <p>输出坐标按页宽、页高归一化到 0-1。</p>
 */
final class SignDetect {

    // ——— 入口 ———
    static String find(MainDocs docs, String docId) {
        // 找出该文件已转出的页（最多 20 页），只检测最后一页
        File lastHit = null; int pages = 0;
        final int MAX_PROBE = 20;
        // Probing stops at the first missing file, so a gap hides every later page; with pages 0–4
        // present, pages becomes 5 and lastIndex becomes 4.
        for (int p = 0; p < MAX_PROBE; p++) {
            File f = docs.pdfPageFile(docId, p);
            if (f == null || !f.exists()) break;
            pages = p + 1; lastHit = f;
        }
        final int lastIndex = Math.max(0, pages - 1);

        JSONArray items = new JSONArray();
        if (lastHit != null) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(lastHit.getAbsolutePath());
                // An exception from addFooterSpots lands in the catch below, and any boxes already
                // added stay in items.
                if (bmp != null) { addFooterSpots(items, bmp, lastIndex); bmp.recycle(); }
            } catch (Exception e) { /* 页图损坏则忽略，改用下面的默认框 */ }
        }
        // 兜底：没检出签名区也要给一个可调整的默认签名框
        if (items.length() == 0) put(items, lastIndex, 0.04, 0.88, 0.44, 0.07);
        return items.toString();
    }

    // 扫描页底部（70% 以下），判断左栏/右栏是否有像签字的短笔画行。
    static void addFooterSpots(JSONArray items, Bitmap b, int page) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        if (w < 40 || h < 40) return; // 页图过小，不检测
        // Rows are scanned bottom-up in steps of 2, and only a strictly higher score replaces the
        // best, so on ties the lowest row keeps the anchor; for h=1000, rows 994 down to 700 are
        // checked.
        int y0 = (int)(h * 0.70f), y1 = h - 6, best1 = -1, best2 = -1, s1 = 0, s2 = 0;
        for (int y = y1; y >= y0; y -= 2) {
            Row r = readRow(b, y, w); if (r.table) continue;
            if (r.leftScore > s1 && r.leftScore >= 3) { s1 = r.leftScore; best1 = y; }
            if (r.rightScore > s2 && r.rightScore >= 3) { s2 = r.rightScore; best2 = y; }
        }
        final int MIN = 3;
        boolean one = s1 >= MIN, two = s2 >= MIN;
        if (!one && !two) { putBlank(items, b, page, (int)(h*0.96f), true); return; }
        if (one) putBlank(items, b, page, best1, true);
        if (two) putBlank(items, b, page, best2, false);
    }

    // 从锚行向上找同一栏里“确实为空”的签名区：不超过页高 58%，框高夹在 5%–9%。
    static void putBlank(JSONArray items, Bitmap b, int page, int anchor, boolean left) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int x0 = (int)(w*(left?0.03f:0.52f)), x1 = (int)(w*(left?0.48f:0.97f));
        // The box bottom sits 4 px above the anchor; maxH and minH are h/12 and h/18 with a 16 px
        // floor, e.g. 83 and 55 for h=1000.
        int bottom = Math.max(8, anchor-4), top = bottom; int maxH = Math.max(16, h/12), minH = Math.max(16, h/18);
        // Walks up two rows at a time and stops at the first busy row, at 58% of the height, or
        // after maxH+6 px.
        for (int y = bottom; y > h*0.58f && bottom-y < maxH+6; y -= 2) { if (rowBusy(b,y,x0,x1)) break; top = y; }
        if (bottom-top < minH) top = Math.max((int)(h*0.58f), bottom-minH);
        // Height is clamped to 5–9% of the page: a 30 px run on h=1000 becomes 0.05, and a 120 px
        // run becomes 0.09.
        double ht = Math.max(0.05, Math.min(0.09, (bottom-top)/(double)h)), y = (double)top/h;
        if (y+ht > 0.98) y = 0.98-ht;
        put(items, page, left ? 0.04 : 0.52, y, 0.44, ht);
    }

    // 同一行若在目标栏内的黑色字/线足够多，就说明是下一行正文或表格，不是空签名区。
    static boolean rowBusy(Bitmap b, int y, int x0, int x1) {
        int run=0, best=0, dark=0, w=Math.max(1, x1-x0);
        // Luminance is the plain RGB average; the ink cutoff of 200 is looser than readRow's 118,
        // so mid-gray pixels that readRow ignores count as busy here.
        for (int x=x0;x<x1;x++) { int p=b.getPixel(x,y), lum=((p>>16&255)+(p>>8&255)+(p&255))/3;
            if (lum < 200) { run++; dark++; best=Math.max(best,run); } else run=0; }
        return best > 0.38f*w || dark > 0.16f*w;
    }

    static void put(JSONArray items, int page, double x, double y, double w, double h) {
        // JSON errors are swallowed, so a failed put adds no box.
        try { items.put(new JSONObject().put("page", page).put("x",x).put("y",y)
                .put("w",w).put("h",h)); } catch (Exception ignore) {}
    }

    static final class Row { int leftScore, rightScore; boolean table; }

    // 用黑色连续笔画的宽度与位置给左右两栏打分；过长的横线会把该行判为表格行。
    static Row readRow(Bitmap b, int y, int w) {
        // max is the longest run that still counts as a short stroke: w/28 with a floor of 8, e.g.
        // 35 px on a 1000 px row.
        Row r = new Row(); int center=w/2, max=Math.max(8, w/28), streak=0, lines=0, peak=0, left=0, right=0, ls=0, rs=0;
        int la=(int)(w*.03f), lb=(int)(w*.48f), ra=(int)(w*.52f), rb=(int)(w*.97f);
        for (int x=0;x<w;x++) { int p=b.getPixel(x,y), lum=((p>>16&255)+(p>>8&255)+(p&255))/3;
            if(lum<118){streak++; if(x>=la&&x<lb)left++; if(x>=ra&&x<rb)right++;} else {
                if(streak>0){ lines++; peak=Math.max(peak,streak);
                    // A stroke is assigned to a column by its start x, s = x - streak.
                    if(streak>=2&&streak<=max){ int s=x-streak; if(s>=la&&s<lb)ls++; if(s>=ra&&s<rb)rs++; }}
                streak=0; } }
        // Closes a run that reaches the right edge, so that run counts toward peak.
        if(streak>0){lines++;peak=Math.max(peak,streak);}
        r.table = peak > w*.50f || (lines<=2 && peak>w*.38f);
        int leftSpan=Math.max(1,lb-la), rightSpan=Math.max(1,rb-ra);
        // A column scores its short-stroke count only with at least 3 strokes and ink covering
        // between 4% and 42% of its span; empty or dense columns score 0.
        if(!r.table&&ls>=3&&left>leftSpan*.04f&&left<leftSpan*.42f) r.leftScore=ls; if(!r.table&&rs>=3&&right>rightSpan*.04f&&right<rightSpan*.42f) r.rightScore=rs; return r;
    }
}
