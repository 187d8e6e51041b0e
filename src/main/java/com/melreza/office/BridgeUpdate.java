/*
 * Adds app-update, ID OCR and voice entry points to the cloud bridge. Updating shares static state
 * in AppUpdate (latest, state, readyFile) and needs an order: updateCheck fills in the release
 * info, updateStart begins the download, and updateInstall runs once state is "ready" with a ready
 * file. updateCanInstall and updateOpenPerm cover the install-from-unknown-sources permission.
 * Like the parent class, every bridge method checks isTrusted first.
 */
package com.melreza.office;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

abstract class BridgeUpdate extends BridgeCloud {
  // Clears leftovers of earlier updates in the background.
  BridgeUpdate(MainActivity a){ super(a);
    Context app=a.getApplicationContext();
    // The application context is captured so the cleanup job does not hold the activity.
    Bg.UPDATE.execute(new Runnable(){public void run(){ AppUpdate.cleanup(app); }});
  }

  @JavascriptInterface public void ocrImage(String rid,String b64){
    if(!isTrusted()||rid==null)return; IdOcr.start(activity,rid,b64); }

  @JavascriptInterface public void voiceStart(String rid){
    if(!isTrusted()||rid==null)return;
    // Only start is posted to the UI thread. stop and cancel run on the calling bridge thread.
    activity.runOnUiThread(new Runnable(){public void run(){ MainVoice.start(activity,rid); }});
  }
  @JavascriptInterface public void voiceStop(String rid){
    if(!isTrusted()||rid==null)return; MainVoice.stop(activity,rid); }
  @JavascriptInterface public void voiceCancel(){ if(!isTrusted())return; MainVoice.cancel(); }

  @JavascriptInterface public String appVersion(){
    if(!isTrusted())return "{}";
    JSONObject j=new JSONObject();
    // If a put throws, a partial or empty object is returned.
    try{ j.put("code", AppUpdate.installedCode(activity)); j.put("name", AppUpdate.installedName(activity)); }catch(Exception e){}
    return j.toString();
  }

  // Fetches the latest release info, offers it when valid and delivers the raw response under rid.
  @JavascriptInterface public void updateCheck(String rid){
    if(!isTrusted())return;
    // The TLS port is fixed. An empty URL skips the fetch, but "" is still delivered under rid.
    final String url=MainDocs.shareUrl(BuildConfig.SERVER_HOST, MainDocs.TLS_PORT,"/app/latest");
    Bg.NET.execute(new Runnable(){public void run(){
      String r=""; try{ if(url.length()!=0) r=ShareNet.httpGet(url, AppUpdate.plainHeaders());
        // A null from parse means the response is not offered. Fetch or parse errors still fall
        // through to delivery.
        JSONObject j=AppUpdate.parse(activity,r); if(j!=null) AppUpdate.offer(j); }catch(Exception e){}
      activity.loc.deliverHttp(rid,r); }});
  }

  @JavascriptInterface public boolean updateStart(){
    // This returns false until a successful updateCheck has set AppUpdate.latest.
    if(!isTrusted()||AppUpdate.latest==null)return false; AppUpdate.start(activity); return true;
  }

  @JavascriptInterface public String updateState(){ if(!isTrusted())return "{}"; return AppUpdate.stateJson(); }

  @JavascriptInterface public boolean updateCanInstall(){ if(!isTrusted())return false; return canInstall(); }
  /**
   * Before API 26 there is no per-app install permission to query, so installing counts as
   * allowed.
   */
  private boolean canInstall(){ return Build.VERSION.SDK_INT<26 || activity.getPackageManager().canRequestPackageInstalls(); }

  @JavascriptInterface public void updateOpenPerm(){
    if(!isTrusted())return;
    activity.runOnUiThread(new Runnable(){public void run(){
      // The per-app unknown-sources settings screen exists only from API 26.
      if(Build.VERSION.SDK_INT<26)return;
      try{ Intent s=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:"+activity.getPackageName())); activity.startActivity(s); }
      catch(Exception e){ activity.pay.toast(Tr.s(activity,"cantOpenSettings")); }
    }});
  }

  // Re-verifies the downloaded APK before handing it to the system installer.
  @JavascriptInterface public String updateInstall(){
    if(!isTrusted())return "fail";
    File f=AppUpdate.readyFile; JSONObject j=AppUpdate.latest;
    // The checks run in order, giving not_ready, then need_perm, then bad; "ok" is returned only
    // after all of them.
    if(f==null||j==null||!f.exists()||!"ready".equals(AppUpdate.state))return "not_ready";
    if(!canInstall())return "need_perm";
    // Missing fields default to 0 or "". The hash is lowercased before it is compared.
    String err=AppUpdate.verify(activity,f,j.optLong("size",0),
        j.optString("sha256","").toLowerCase(Locale.US),j.optLong("code",0));
    // A file that fails verification is deleted and the update state is marked failed.
    if(err!=null){ f.delete(); AppUpdate.fail(err); return "bad"; }
    activity.runOnUiThread(new Runnable(){public void run(){
      // The authority must match the FileProvider declared for the app, or getUriForFile throws.
      try{ Uri u=FileProvider.getUriForFile(activity,"com.melreza.office.fileprovider",f);
        Intent i=new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(u,"application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(i); }
      catch(Exception e){ activity.pay.toast(Tr.s(activity,"cantOpenInstaller")); }
    }});
    // "ok" only means the installer launch was queued on the UI thread, not that installation
    // succeeded.
    return "ok";
  }

}
