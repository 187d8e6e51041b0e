/*
 * Holds a static table of UI strings keyed by id, each with Chinese, Spanish and English text, and
 * returns the one that matches the language stored by OfficeStore. The table is filled once in the
 * static initializer. s falls back to Chinese for any language code other than es or en, and it
 * returns the key itself when the key is unknown.
 */
package com.melreza.office;

import android.content.Context;

import java.util.HashMap;

// 多语言文案表，按当前语言取中文/西班牙文/英文。
final class Tr {
    /**
     * The field strings is declared after this method but is already assigned when the static
     * block calls put, because static initializers run in textual order and the field comes before
     * the block.
     */
    private static void put(String key, String zh, String es, String en) { strings.put(key, new String[]{zh, es, en}); }
    private static final HashMap<String, String[]> strings = new HashMap<>();
    static { // key -> [zh, es, en]
        // A repeated key replaces the earlier row, since HashMap.put overwrites.
        put("cancel", "取消", "Cancelar", "Cancel"); put("bioEnter", "进入企业版", "Entrar a empresa", "Open Business");
        put("pickFile", "选择文件", "Elegir archivo", "Choose file"); put("startErr", "启动错误: ", "Error al iniciar: ", "Startup error: ");
        put("cantOpen", "无法打开", "No se pudo abrir", "Could not open");
        put("cantOpenSettings", "无法打开设置", "No se pudieron abrir los ajustes", "Could not open settings");
        put("cantOpenInstaller", "无法打开安装程序", "No se pudo abrir el instalador", "Could not open the installer");
        put("exportFail", "导出失败", "No se pudo exportar", "Export failed"); put("fileGone", "文件不在这台手机上", "El archivo no está en este teléfono", "The file is not on this phone");
        put("cantPrint", "无法打印", "No se pudo imprimir", "Could not print"); put("open", "打开", "Abrir", "Open");
        put("exportTo", "导出: ", "Exportar: ", "Export: "); put("exported", "已导出", "Exportado", "Exported");
        put("remPunch", "打卡提醒", "Recordatorio de fichaje", "Clock-in reminder");
        put("remInvoice", "请上传正式发票", "Sube la factura oficial", "Please upload the official invoice");
        put("remSched", "日程提醒", "Recordatorio de agenda", "Schedule reminder");
        put("stop", "关闭", "Cerrar", "Stop"); put("done", "已完成", "Hecho", "Done");
        put("chLoud", "诺瓦提醒", "Avisos de NORVA", "NORVA reminders");
        put("chLoudDesc", "大声铃声", "Tono alto", "Loud ringtone");
        put("chQuiet", "诺瓦轻提醒", "Avisos suaves de NORVA", "NORVA quiet reminders");
        put("chQuietDesc", "静音或系统通知音", "Silencio o sonido de notificación del sistema", "Silent or system notification sound");
    }
    /**
     * Any exception or a null from OfficeStore yields zh, so callers always get a non-null code.
     */
    static String lang(Context cx) { try { String l = OfficeStore.lang(cx); return l == null ? "zh" : l; } catch (Exception e) { return "zh"; } }
    static String s(Context cx, String key) { return s(lang(cx), key); }
    /**
     * An unknown key comes back unchanged, e.g. s("en", "missing") returns "missing"; a null lang
     * selects Chinese.
     */
    static String s(String lang, String key) { String[] row = strings.get(key); if (row == null) return key; if ("es".equals(lang)) return row[1]; if ("en".equals(lang)) return row[2]; return row[0]; }
}
