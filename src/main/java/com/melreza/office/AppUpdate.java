/*
 * Self-update: a manifest string is accepted only if it names a newer version, a bounded size and
 * a 64-hex SHA-256, and offer stores it as latest. start then runs one background job that resumes
 * the APK download into a .part file over up to four rounds, renames it to the final file once its
 * length is exact, and verifies size, hash, package name, version code and signing certificates
 * before marking it ready. Progress and outcome live in volatile static fields that stateJson
 * exposes for polling, while running keeps a second job from starting.
 */
package com.melreza.office;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 自更新：下载新版 APK，并校验大小、SHA-256、包名、版本与签名证书。
 */
final class AppUpdate {
    static final String PKG = "com.melreza.office";

    /** 有界上限。超过拒下。 */
    static final long MAX_SIZE = 200L << 20;

    /** 最近一次收到的合法更新清单。null = 无。 */
    static volatile JSONObject latest;

    /** idle / down / verify / ready / error。 */
    static volatile String state = "idle";
    /** 错误码（state=error 时）。 */
    static volatile String err = "";
    /** down 阶段进度：已下字节 / 总字节。 */
    static volatile long done;
    /**
     * total comes from the manifest size when a job starts; done is reset each fetch round to the
     * offset where writing begins.
     */
    static volatile long total;
    /** 校验通过、待装的本地文件；其余状态 null。 */
    static volatile File readyFile;
    /** 后台下载/校验进行中，防重复开。 */
    static volatile boolean running;

    private AppUpdate() {
    }

    /** 公开拉取用请求头。 */
    static Map<String, String> plainHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", "melreza-oficce");
        return h;
    }

    /** 下载目录（app 私有）。 */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "update");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** 已装 versionCode。 */
    static long installedCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return codeOf(pi);
        } catch (Exception e) {
            return 0; // 取不到当 0
        }
    }

    /** API28+ 用 getLongVersionCode。 */
    static long codeOf(PackageInfo pi) {
        // Before API 28 only the int versionCode exists, widened here to long.
        if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
        return pi.versionCode;
    }

    static String installedName(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 验清单。仅「比当前新 + 大小在界 + 有合法 sha256」返清单；其余一律
     * null。安装候选另以 APK 内实际 versionCode 核验。
     */
    static JSONObject parse(Context c, String body) {
        try {
            if (body == null || body.length() == 0) return null;
            JSONObject m = new JSONObject(body);
            long code = m.optLong("code", 0);
            long size = m.optLong("size", 0);
            String sha = m.optString("sha256", "").toLowerCase(Locale.US);
            // Equal or older versions are rejected; when the installed code can't be read it
            // counts as 0, so any positive code passes.
            if (code <= installedCode(c)) return null;
            if (size <= 0 || size > MAX_SIZE) return null;
            // Lower-casing first lets upper-case hex pass; a 63-character or non-hex value fails.
            if (!sha.matches("[0-9a-f]{64}")) return null;
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    /** 记下最新清单；版本或校验码变了且不在下载中时重置状态。 */
    static synchronized void offer(JSONObject m) {
        JSONObject prev = latest;
        latest = m;
        // A new manifest with the same code and the same hash, ignoring case, keeps the current
        // progress or ready file.
        boolean changed = prev == null
                || prev.optLong("code") != m.optLong("code")
                || !prev.optString("sha256").equalsIgnoreCase(m.optString("sha256"));
        // While a job runs the fields are left alone, so that job's own progress and result are
        // not overwritten.
        if (changed && !running) {
            state = "idle";
            err = "";
            readyFile = null;
        }
    }

    /** 该版本安装包的本地路径。 */
    static File apkFile(Context c, long code) {
        return new File(dir(c), "melreza-" + code + ".apk");
    }

    /** 该版本下载中分段文件的本地路径。 */
    static File partFile(Context c, long code) {
        return new File(dir(c), "melreza-" + code + ".apk.part");
    }

    /** 清 ≤ 已装版本的暂存，以及一切非 "melreza-" 开头的文件。 */
    static void cleanup(Context c) {
        try {
            long cur = installedCode(c);
            File d = dir(c);
            File[] fs = d.listFiles();
            if (fs == null) return;
            for (File f : fs) {
                long code = -1;
                String n = f.getName();
                if (n.startsWith("melreza-")) {
                    try {
                        int e = n.indexOf(".apk");
                        // Skips the 8-character "melreza-" prefix and parses up to ".apk". For
                        // example, "melreza-42.apk.part" gives 42.
                        code = Long.parseLong(n.substring(8, e < 0 ? n.length() : e));
                    } catch (Exception x) {
                    }
                }
                // A name that doesn't parse keeps code -1 and is deleted; with installed code 41,
                // melreza-41.apk is deleted too, while melreza-42.apk.part stays.
                if (code <= cur) f.delete();
            }
        } catch (Exception e) {
            // 尽力清，不致命
        }
    }

    /** 后台下载→校验→置 ready（异步，立即返）。 */
    static synchronized void start(final MainActivity activity) {
        final JSONObject m = latest;
        // latest is read once, so an offer during the job does not change which version it
        // downloads.
        if (m == null || running) return;
        final long code = m.optLong("code", 0);
        final File target = apkFile(activity, code);
        // 已是这版且已校验通过：直接返
        if ("ready".equals(state) && target.equals(readyFile) && target.exists()) return;
        // running and state are set before the job is queued, so a second start on this lock
        // returns early and pollers see down right away.
        running = true;
        state = "down";
        err = "";
        done = 0;
        total = m.optLong("size", 0);
        final Context ctx = activity.getApplicationContext();
        final String url = MainDocs.shareUrl(BuildConfig.SERVER_HOST, MainDocs.TLS_PORT, "/app/apk");
        Bg.UPDATE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runUpdate(ctx, m, url);
                } catch (Throwable tracked) {
                    fail("net");
                } finally {
                    running = false;
                }
            }
        });
    }

    /**
     * Clearing readyFile means a failed version is never reported as ready to install.
     */
    static void fail(String code) {
        err = code;
        state = "error";
        readyFile = null;
    }

    /** 后台线程：分段下载→大小/sha256/包名/版本/签名校验→置 ready。任一失败置 error。 */
    private static void runUpdate(Context app, JSONObject m, String remoteUrl) throws Exception {
        final long code = m.optLong("code", 0);
        final long size = m.optLong("size", 0);
        final String sha = m.optString("sha256", "").toLowerCase(Locale.US);
        final File target = apkFile(app, code);
        final File part = partFile(app, code);

        if (!target.exists()) {
            // 断点续传：从上次 .part 续，最多 4 轮，失败间隔递增。
            if (part.length() > size) part.delete(); // 残缺超界，丢了
            // Each round resumes from the current .part length; the loop ends once the file
            // reaches size or after four rounds.
            for (int round = 0; round < 4 && part.length() < size; round++) {
                boolean ok = remoteUrl.length() != 0 && fetch(remoteUrl, part, size);
                if (ok) continue; // 下轮按 .part 长度判完成
                // fetch returns true only when the part length equals size, so only a failed
                // fourth round gives up here.
                if (round == 3) { fail("net"); return; }
                // Waits 1.5 s, 3 s and 4.5 s after the first three failed rounds.
                Thread.sleep((round + 1) * 1500L);
            }
            // The rename happens only for a part of exactly the manifest size; a part of any other
            // length is deleted so the next attempt starts over.
            if (part.length() != size) { part.delete(); fail("bad_size"); return; }
            // A false from renameTo is treated as a disk error.
            if (!part.renameTo(target)) { part.delete(); fail("disk"); return; }
        }

        state = "verify";
        String vErr = verify(app, target, size, sha, code);
        // A file that fails verification is deleted, so the next start downloads it again instead
        // of re-checking the same bytes.
        if (vErr != null) { target.delete(); fail(vErr); return; }
        readyFile = target;
        state = "ready";
    }

    /** 边下载边写边核长(.part 原地续传)：长度恰好达 expect 才返 true；
     *  Range 被忽略(200)从零写；416 删部。 */
    private static boolean fetch(String remoteUrl, File part, long expect) {
        HttpURLConnection conn = null;
        try {
            long already = part.length();
            URL u = new URL(remoteUrl);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "melreza-oficce");
            conn.setRequestProperty("Accept-Encoding", "identity"); // 关 gzip：保 Content-Length+Range
            if (already > 0) conn.setRequestProperty("Range", "bytes=" + already + "-");
            int sc = conn.getResponseCode();
            // Appending needs both a 206 reply and a non-empty part; a 206 for an empty part is
            // rejected below, since only 200 writes from zero.
            boolean append = sc == 206 && already > 0;
            if (sc == 416) { part.delete(); return false; } // Range 越界=部长≥正文，丢了重来
            if (sc != 200 && !append) return false;
            // After a 200 the part is truncated and progress restarts at 0; after a 206 it
            // continues from the existing length.
            done = append ? already : 0;
            long read = done;
            InputStream in = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(part, append);
            try {
                byte[] buf = new byte[64 << 10];
                int n;
                while ((n = in.read(buf)) > 0) {
                    read += n;
                    // Stops before writing past expect: with expect 1000, 900 already written and
                    // a 200-byte chunk, read becomes 1100 and none of that chunk is written.
                    if (read > expect) return false; // 超界：放弃本轮
                    fos.write(buf, 0, n);
                    done = read;
                }
                // Forces the bytes to storage before the caller relies on the part's length.
                fos.getFD().sync();
            } finally {
                try { fos.close(); } catch (Exception ig) {}
                try { in.close(); } catch (Exception ig) {}
            }
            // A stream that ends early returns false, but its bytes stay in the part for the next
            // round to resume.
            return read == expect;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 校验大小、sha256、包名=自身、APK 内 versionCode（须新于已装且等于清单 code）、
     *  签名集合=已装。返 null=过；否则错误码。 */
    static String verify(Context app, File apk, long size, String sha, long code) {
        try {
            // Each check returns its own error code, which runUpdate passes to fail and stateJson
            // reports.
            if (apk.length() != size) return "bad_size";
            if (!sha.equals(sha256(apk))) return "bad_sha";
            PackageManager pm = app.getPackageManager();
            // The same flag is used for the archive and the installed package, so signers compares
            // certificates read the same way.
            int fl = Build.VERSION.SDK_INT >= 28
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo ai = pm.getPackageArchiveInfo(apk.getAbsolutePath(), fl);
            // Both the archive and the running app must have the fixed package name.
            if (ai == null || !PKG.equals(ai.packageName) || !PKG.equals(app.getPackageName()))
                return "bad_pkg";
            long archiveCode = codeOf(ai);
            // With 41 installed and manifest code 42, an archive with code 42 passes, while 41 or
            // 43 fails.
            if (archiveCode <= installedCode(app) || archiveCode != code) return "bad_ver";
            PackageInfo cur = pm.getPackageInfo(app.getPackageName(), fl);
            Set<String> mine = signers(cur), theirs = signers(ai);
            // An empty installed set fails outright, so two empty sets never count as a match.
            if (mine.isEmpty() || !mine.equals(theirs)) return "bad_sig";
            return null;
        } catch (Throwable t) {
            // Any throwable while parsing or looking up the packages counts as a bad package.
            return "bad_pkg";
        }
    }

    /** APK 签名证书的 SHA-256 指纹集。API28+ 读 SigningInfo。 */
    static Set<String> signers(PackageInfo pi) {
        Set<String> out = new HashSet<>();
        if (pi == null) return out;
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo si = pi.signingInfo;
            // Only the signers of the APK contents are taken, not the signing history.
            sigs = si == null ? null : si.getApkContentsSigners();
        } else {
            sigs = pi.signatures;
        }
        if (sigs == null) return out;
        for (Signature s : sigs) {
            if (s == null) continue;
            try {
                // Each certificate becomes a lowercase hex SHA-256 string, so the two sets compare
                // by value.
                byte[] d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                out.add(hex(d));
            } catch (Exception ig) {}
        }
        return out;
    }

    /** 流式 SHA-256，不整读进内存。 */
    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[64 << 10];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        } finally {
            in.close();
        }
        return hex(md.digest());
    }

    static String hex(byte[] bs) {
        StringBuilder sb = new StringBuilder(bs.length * 2);
        // Each byte becomes exactly two lowercase hex digits, for example 10 becomes 0a and -1
        // becomes ff, matching the lowercased manifest hash.
        for (byte b : bs) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    /** 更新状态 JSON。 */
    static String stateJson() {
        // The fields are read without a lock, so state and progress may come from slightly
        // different moments.
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            o.put("err", err);
            o.put("done", done);
            o.put("total", total);
        } catch (Exception e) {
        }
        return o.toString();
    }
}
