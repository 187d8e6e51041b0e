/*
 * Exposes JavaScript-callable methods on the activity's WebView bridge for share-server requests,
 * urgent-check sync, clipboard reading, text sharing and QR scans. Each @JavascriptInterface
 * method first checks isTrusted and returns a neutral value ("", false, "fail" or nothing) when
 * the flag is off. cloudJob moves a request onto a background executor, where the static call()
 * turns a job kind and three loose string arguments into a path, HTTP method, body and header map.
 * The answer is then delivered asynchronously to the page through activity.loc.deliverHttp under
 * the caller's request id. ShareAuth state is loaded once, in the constructor, before any bridge
 * call runs.
 */
package com.melreza.office;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

abstract class BridgeCloud {
  final MainActivity activity;
  BridgeCloud(MainActivity a){ activity=a; ShareAuth.load(a); }
  /**
   * The flag is read live on every call, so a change to activity.trusted applies from the next
   * bridge call on.
   */
  final boolean isTrusted(){ return activity.trusted; }

  @JavascriptInterface
  public void setShareAuth(String phone, String perm){
    if(!isTrusted())return;
    ShareAuth.set(activity,phone,perm);
  }

  @JavascriptInterface
  public void urgentSync(String json){
    if(!isTrusted())return;
    UrgentCheck.sync(activity,json);
  }

  @JavascriptInterface
  public void urgentAck(String id){ if(!isTrusted())return; UrgentCheck.ack(activity,id); }

  // True when the app is still subject to battery optimizations.
  @JavascriptInterface public boolean batteryRestricted(){
    // A false result is ambiguous: it also comes back when the gate fails, PowerManager is
    // missing, or the query throws.
    if(!isTrusted())return false;
    try{
      PowerManager pm=(PowerManager)activity.getSystemService(Context.POWER_SERVICE);
      if(pm!=null&&!pm.isIgnoringBatteryOptimizations(activity.getPackageName()))return true;
    }catch(Exception e){}
    return false;
  }

  // Runs the job off the UI thread and hands the response to deliverHttp under requestId.
  @JavascriptInterface public void cloudJob(String requestId,String kind,String ip,int port,String argA,String argB,String argC){
    if(!isTrusted())return;
    // Document pushes and pulls run on Bg.DOCS, while every other kind runs on Bg.NET.
    java.util.concurrent.Executor pool=("pushDoc".equals(kind)||"pullDoc".equals(kind))?Bg.DOCS:Bg.NET;
    pool.execute(new Runnable(){public void run(){
      String r="";
      // A null kind becomes "", which call() rejects with "". Any exception leaves r as "", so the
      // page still gets exactly one delivery for requestId.
      try{ r=call(activity, kind==null?"":kind, ip,port,argA,argB,argC); }catch(Exception e){}
      activity.loc.deliverHttp(requestId,r);
    }});
  }

  @JavascriptInterface public void scanQr(String rid){
    if(!isTrusted())return;
    QrScan.start(activity,rid);
  }

  // Text of the first clip item, cut to 2000 chars.
  @JavascriptInterface public String readClipboard(){
    if(!isTrusted())return "";
    try{
      ClipboardManager cm=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if(cm!=null&&cm.hasPrimaryClip()){
        ClipData cd=cm.getPrimaryClip();
        if(cd!=null&&cd.getItemCount()>=1){
          // coerceToText turns non-text clips, such as URIs or intents, into text, so the result
          // is not limited to plain-text clips.
          CharSequence v=cd.getItemAt(0).coerceToText(activity);
          if(v==null)return"";
          String s=v.toString();
          if(s.length()>2000)s=s.substring(0,2000);
          return s;
        }
      }
    }catch(Exception e){}
    return "";
  }

  @JavascriptInterface public void shareText(String text){
    // Blank or whitespace-only text is dropped before anything is posted to the UI thread.
    if(!isTrusted()||text==null||text.trim().length()==0)return;
    activity.runOnUiThread(new Runnable(){public void run(){
      try{
        Intent it=new Intent(Intent.ACTION_SEND); it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the system default. A failure, such as no app handling
        // ACTION_SEND, is swallowed silently.
        activity.startActivity(Intent.createChooser(it,null));
      }catch(Exception e){}
    }});
  }

  // Hands out a large result parked in MainLoc.BIG and drops it.
  @JavascriptInterface public String takeResult(String id){
    if(!isTrusted()||id==null)return"";
    // Removing the entry makes each id single-use: a second takeResult for the same id returns "".
    // The timestamp in BIG_AT is dropped alongside it.
    String r=MainLoc.BIG.remove(id);
    MainLoc.BIG_AT.remove(id);
    return r==null?"":r;
  }

  // Builds the share-server request for one job kind; "GET" requests send no body.
  static String call(MainActivity a, String kind, String ip,int port,String x,String y,String z){
    if("pushDoc".equals(kind)) return ShareDocs.pushDoc(a, ip,port,x,y,z);
    // pullDoc takes only x and y. z is ignored for this kind.
    if("pullDoc".equals(kind)) return ShareDocs.pullDoc(a, ip,port,x,y);

    // kinds that build no body of their own post y as it is
    String path; String method="GET"; String body=y; Map<String,String> extra=null;
    if("pull".equals(kind)){
      path="/pull?code="+ShareNet.enc(x)+"&phone="+ShareNet.enc(y);
      // Here y is used twice: as the phone in the query and to pick the member headers. The body
      // is cleared because this is a GET.
      extra=ShareAuth.member(a,y); body=null;
    }else if("push".equals(kind)){
      path="/push?code="+ShareNet.enc(x);
      extra=ShareAuth.member(a,null);
      method="POST";
    }else if("join".equals(kind)){
      path="/join?code="+ShareNet.enc(x);
      JSONObject jj=new JSONObject();
      try{
        // A bad or blank z becomes {}, so the body still carries phone and an empty name. For
        // example, z={"name":"A","mobile":"0912"} posts {"phone":y,"name":"A","mobile":"0912"}. A
        // mobile longer than 20 characters is dropped, and email is sent only together with a
        // non-empty mailProof.
        JSONObject o=jsonOrEmpty(z);
        jj.put("phone", y==null?"":y);
        jj.put("name", o.optString("name",""));
        String mob=o.optString("mobile",""); if(mob.length()>0&&mob.length()<=20) jj.put("mobile",mob);
        String em=o.optString("email",""), mp=o.optString("mailProof","");
        if(em.length()>0&&mp.length()>0){ jj.put("email",em); jj.put("mailProof",mp); }
      }catch(Exception e){}
      body=jj.toString();
      method="POST";
    }else if("mailSend".equals(kind)||"mailCheck".equals(kind)){
      path=("mailSend".equals(kind)? "/mail/send":"/mail/check");
      JSONObject j=new JSONObject();
      try{
        j.put("email", x==null?"":x);
        j.put("purpose", y==null?"":y);
        // The same z slot means "lang" for mailSend and "code" for mailCheck. Neither kind sends
        // auth headers.
        j.put(kind.equals("mailSend")?"lang":"code", z==null?"":z);
      }catch(Exception e){}
      body=j.toString();
      method="POST";
    }else if("email".equals(kind)){
      path="/email?code="+ShareNet.enc(x);
      JSONObject j=new JSONObject();
      try{
        j.put("email", y==null?"":y);
        j.put("mailProof", z==null?"":z);
      }catch(Exception e){}
      body=j.toString();
      extra=ShareAuth.member(a,null);
      method="POST";
    }else if("oinvIssue".equals(kind)){
      path="/oinv/issue?code="+ShareNet.enc(x);
      extra=ShareAuth.member(a,null);
      method="POST";
    }else if("taxAsk".equals(kind)){
      path="/tax/ask?code="+ShareNet.enc(x);
      extra=ShareAuth.member(a,null);
      method="POST";
    }else if("cmailList".equals(kind)||"cmailGet".equals(kind)){
      // The list is fixed at 30 items per page. y becomes the before cursor only when it is
      // non-empty; for cmailGet it is the message id.
      path="cmailList".equals(kind)
        ? "/cmail/list?code="+ShareNet.enc(x)+"&n=30"+(y==null||y.length()==0?"":"&before="+ShareNet.enc(y))
        : "/cmail/get?code="+ShareNet.enc(x)+"&id="+ShareNet.enc(y);
      extra=ShareAuth.member(a,null);
      body=null;
    }else if("board".equals(kind)){
      // y is "action" or "action?query"; the query may only hold [A-Za-z0-9=&]
      Matcher bm=Pattern
        .compile("^(home|list|send|recall|read|guest|split)(?:[?]([A-Za-z0-9=&]{0,80}))?$").matcher(y==null?"":y);
      // A non-matching y returns "" without any network call. Because the query is limited to
      // [A-Za-z0-9=&], it is appended unencoded, so "list?page=2" gives /board/list?code=…&page=2.
      if(!bm.matches()) return "";
      path="/board/"+bm.group(1)+"?code="+ShareNet.enc(x)
        +(bm.group(2)==null||bm.group(2).length()==0?"":"&"+bm.group(2));
      // An empty z means GET. Otherwise z is reparsed and posted, so unparsable z is sent as "{}".
      boolean get=(z==null||z.length()==0);
      body=get?null:jsonOrEmpty(z).toString();
      method=get?"GET":"POST";
      extra=ShareAuth.member(a,null);
    }else if("ws".equals(kind)){
      // Only these seven actions are allowed. get and orders are GETs, and the other five POST z
      // as JSON.
      if(!("get".equals(y)||"orders".equals(y)||"set".equals(y)||"off".equals(y)||"sync".equals(y)||"stock".equals(y)||"in".equals(y)))return "";
      path="/ws/"+y+"?code="+ShareNet.enc(x);
      boolean get=("get".equals(y)||"orders".equals(y));
      body=get?null:jsonOrEmpty(z).toString();
      method=get?"GET":"POST";
      extra=ShareAuth.member(a,null);
    }else if("fsl".equals(kind)){
      if(!("peek".equals(y)||"in".equals(y)))return "";
      path="/fsl/"+y+"?code="+ShareNet.enc(x);
      // fsl always POSTs, even for peek.
      body=jsonOrEmpty(z).toString();
      extra=ShareAuth.member(a,null);
      method="POST";
    }else if("cmailSend".equals(kind)){
      path="/cmail/send?code="+ShareNet.enc(x);
      extra=ShareAuth.member(a,null);
      method="POST";
    }else if("recover".equals(kind)){
      path="/recover?code="+ShareNet.enc(x);
      JSONObject j=new JSONObject();
      try{
        j.put("email", y==null?"":y);
        j.put("mailProof", z==null?"":z);
      }catch(Exception e){}
      body=j.toString();
      method="POST";
    }else if("create".equals(kind)){
      // create takes its raw body from x, has no code parameter, and sends no member headers.
      path="/create"; body=x;
      method="POST";
    }else if("claim".equals(kind)){
      path="/claim?code="+ShareNet.enc(x); body="{}";
      // claim uses headers built from the phone y alone. A non-blank z is added, trimmed, as the
      // X-Claim header.
      extra=ShareAuth.phoneOnly(y);
      if(z!=null&&z.trim().length()>0){ extra.put("X-Claim", z.trim()); }
      method="POST";
    }else if("claimcode".equals(kind)){
      path="/claimcode?code="+ShareNet.enc(x)+"&phone="+ShareNet.enc(y);
      extra=ShareAuth.member(a,null);
      body="{}";
      method="POST";
    }else if("vf".equals(kind)){
      path="/vf?code="+ShareNet.enc(x);
      // y doubles as mode and payload: "get" issues a GET, and any other y is parsed and posted as
      // JSON.
      boolean get="get".equals(y); body=get?null:jsonOrEmpty(y).toString();
      method=get?"GET":"POST";
      extra=ShareAuth.member(a,null);
    }else if("poscode".equals(kind)){
      path="/poscode?code="+ShareNet.enc(x);
      boolean get="get".equals(y);
      // get→GET; set→z as JSON; off→{"off":true}; any other y posts "{}".
      body=get?null: ("set".equals(y)? jsonOrEmpty(z).toString()
         : ("off".equals(y)? "{\"off\":true}" : "{}"));
      method=get?"GET":"POST";
      extra=ShareAuth.member(a,null);
    }else if("weblogin".equals(kind)){
      if(!("peek".equals(y)||"approve".equals(y)||"list".equals(y)||"revoke".equals(y)))return "";
      path="/weblogin/"+y+"?code="+ShareNet.enc(x);
      boolean get="list".equals(y);
      body=get?null:jsonOrEmpty(z).toString();
      method=get?"GET":"POST";
      extra=ShareAuth.member(a,null);
    }else{
      // Every kind not matched above, other than activate, ends here with "" and no request.
      if(!"activate".equals(kind))return "";
      path="/activate?code="+ShareNet.enc(x);
      JSONObject j=new JSONObject(); try{ j.put("license", y==null?"":y); }catch(Exception e){}
      body=j.toString();
      extra=ShareAuth.member(a,null);
      method="POST";
    }
    String url=MainDocs.shareUrl(ip,port,path);
    // An empty URL from shareUrl means no request is made and the caller gets "".
    if(url.length()==0)return "";
    return "GET".equals(method) ? ShareNet.httpGet(url,extra)
                                : ShareNet.httpPost(url,body,extra);
  }

  /**
   * Null, blank and unparsable input all give an empty object, so POST bodies built from it are at
   * least "{}".
   */
  static JSONObject jsonOrEmpty(String s){
    try{ return (s==null||s.trim().length()==0)? new JSONObject() : new JSONObject(s); }catch(Exception e){ return new JSONObject(); }
  }

  @JavascriptInterface public String pullDoc(String ip,int port,String code,String name){
    // Unlike cloudJob, these run synchronously on the bridge thread that called them.
    if(!isTrusted())return"fail"; return ShareDocs.pullDoc(activity,ip,port,code,name); }
  @JavascriptInterface public String pushDoc(String ip,int port,String code,String name,String file){
    if(!isTrusted())return"fail"; return ShareDocs.pushDoc(activity,ip,port,code,name,file); }
}
