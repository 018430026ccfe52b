/*
 * Fetches a response body from a meter device on the local network over plain HTTP on port 80. The
 * host must be a private IPv4 address or a single-label .local name, and the path must be on a
 * fixed allowlist. The status line, headers and body are parsed by hand, within byte limits. After
 * a first 401, one retry is made with a Basic or Digest Authorization header. Every rejection
 * surfaces as a Failure carrying a short code string instead of a message.
 */
package eu.galtenia.devices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

public final class P1Http {
 /**
  * Carries one of the short codes used throughout, such as P1_HOST, P1_INPUT, P1_AUTH,
  * P1_RESPONSE, P1_NOT_FOUND or P1_CANCELLED.
  */
 public static final class Failure extends IOException {
  public final String code; public Failure(String code){super(code);this.code=code;}}
 public static final class Request {
  private final SocketFactory sockets; private final int timeoutMs;
  /**
   * Both fields are volatile because cancel may run on another thread than execute; socket holds
   * the connection currently open, or null between attempts.
   */
  private volatile boolean cancelled; private volatile Socket socket;
  public Request() { this(SocketFactory.getDefault(), 8000); }
  Request(SocketFactory factory, int timeout) {
   // The same timeout bounds both the connect and each blocking read, so it must lie between 1 and
   // 8000 milliseconds.
   if (timeout < 1 || timeout > 8000) throw new IllegalArgumentException("timeout");
   sockets = factory; timeoutMs = timeout; }
  /**
   * Closing the live socket makes a blocked connect or read throw, and the flag then turns that
   * into P1_CANCELLED at the next check.
   */
  public void cancel(){ cancelled = true; Socket s = socket;
   if(s != null) try { s.close(); } catch(IOException ignored){}}
  private void check() throws Failure { if(cancelled) throw new Failure("P1_CANCELLED"); }
  /**
   * Inputs are validated and the host resolved before any connection; at most two GETs are made,
   * the second only when the first returned 401 and a user name was given.
   */
  public String execute(String host,String path,String user,String password,boolean sensor)
   throws IOException { P1Http.validate(host,path,user,password,sensor); check();
   InetAddress address=P1Http.resolve(host); check(); String authorization=null;
   for(int tries=0;tries<2;tries++){ Response r=get(address,path,authorization);
    // A 401 on the first try with a non-empty user builds credentials from the www-authenticate
    // challenges and loops once more; a second 401 falls through to P1_AUTH.
    if(r.status==401&&tries==0&&!user.isEmpty()){authorization=P1Http.authorization(
      r.headers.get("www-authenticate"),path,user,password); continue;}
    if(r.status==401||r.status==403) throw new Failure("P1_AUTH");
    // The body is decoded as strict UTF-8, so a single malformed byte sequence fails the whole
    // request with P1_RESPONSE.
    if(r.status==404) throw new Failure("P1_NOT_FOUND"); if(r.status!=200)
    throw new Failure("P1_RESPONSE"); try{return StandardCharsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
    .decode(ByteBuffer.wrap(r.body)).toString();}catch(CharacterCodingException e){
    throw new Failure("P1_RESPONSE");}} throw new Failure("P1_AUTH"); }
  private Response get(InetAddress address,String path,String authorization)
   throws IOException{ check(); Socket raw=sockets.createSocket(); socket=raw; try{
   Socket s=raw; check(); s.connect(new InetSocketAddress(address,80),timeoutMs);
   // Host carries the numeric address, and Connection: close lets a response without a length be
   // read to end of stream.
   s.setSoTimeout(timeoutMs); String req="GET "+path+" HTTP/1.1\r\nHost: "+
   address.getHostAddress()+"\r\nAccept: application/json\r\n"+
   "Accept-Encoding: identity\r\nConnection: close\r\n"+
   (authorization==null?"":"Authorization: "+authorization+"\r\n")+"\r\n";
   s.getOutputStream().write(req.getBytes(StandardCharsets.UTF_8));
   Response r=P1Http.response(new BufferedInputStream(s.getInputStream()));
   // The field is cleared only if it still names this socket, so a newer connection's reference is
   // never lost.
   check(); return r; } finally { try{ raw.close(); } finally { if(socket==raw)
   socket=null; } } }
 }
 static final class Response { final int status; final Map<String,List<String>> headers; final byte[] body;
  Response(int status,Map<String,List<String>> headers,byte[] body){this.status=status;this.headers=headers;this.body=body;}}
 /**
  * Cap on the decoded body, 65536 bytes, for both chunked and non-chunked responses.
  */
 static final int LIMIT=65536;
 private static final Set<String> ROUTES=new HashSet<>(Arrays.asList("/info","/meter/now","/api/v2/dev/info","/api/v2/sm/actual"));
 private static final Set<String> SENSORS=new HashSet<>();
 static { for(String name:new String[]{"Power Consumed","Power Produced","Energy Consumed Tariff 1","Energy Consumed Tariff 2","Energy Produced Tariff 1","Energy Produced Tariff 2","Gas Consumed"}) sensor("sensor",name);
  sensor("text_sensor","DSMR Identification"); }
 /**
  * Each sensor name is registered in two spellings; "Power Consumed" yields
  * "/sensor/Power%20Consumed?detail=all" and "/sensor/power_consumed?detail=all", neither
  * containing a space that would split the request line.
  */
 private static void sensor(String kind,String name){SENSORS.add("/"+kind+"/"+name.replace(" ","%20")+"?detail=all");
  SENSORS.add("/"+kind+"/"+name.toLowerCase(Locale.ROOT).replace(' ','_')+"?detail=all");}
 public static boolean isPrivate(String host){String[] p=host.split("\\.",-1);if(p.length!=4)return false;int[] a=new int[4];
  for(int i=0;i<4;i++){if(!p[i].matches("0|[1-9][0-9]{0,2}"))return false;a[i]=Integer.parseInt(p[i]);if(a[i]>255)return false;}
  return a[0]==10||(a[0]==192&&a[1]==168)||(a[0]==172&&a[1]>=16&&a[1]<=31);}
 /**
  * Normalises before checking, so " Meter.LOCAL. " becomes "meter.local"; the label must be 1 to
  * 63 letters, digits or hyphens and may not start or end with a hyphen.
  */
 public static String host(String host) throws Failure { host=host.trim().toLowerCase(Locale.ROOT);
  if(host.endsWith(".")) host=host.substring(0,host.length()-1); if(isPrivate(host)||host.matches("(?!-)[a-z0-9-]{1,63}(?<!-)\\.local"))return host;
  throw new Failure("P1_HOST");}
 /**
  * Only the first IPv4 result that is itself private is used, so a .local name resolving elsewhere
  * fails with P1_HOST.
  */
 static InetAddress resolve(String host) throws IOException { host=host(host); for(InetAddress a:InetAddress.getAllByName(host))
  if(a instanceof Inet4Address&&isPrivate(a.getHostAddress()))return a; throw new Failure("P1_HOST"); }
 /**
  * Sensor paths may carry credentials up to 100 and 200 characters; the other routes must have an
  * empty user and password.
  */
 public static void validate(String host,String path,String user,String password,boolean sensor)
  throws Failure { host(host); if(!(sensor?SENSORS:ROUTES).contains(path)||user.length()>100||password.length()>200||(!sensor&&(!user.isEmpty()||!password.isEmpty())))
  throw new Failure("P1_INPUT");
  if(user.indexOf('\r')>=0||user.indexOf('\n')>=0||password.indexOf('\r')>=0||password.indexOf('\n')>=0)
   throw new Failure("P1_INPUT"); }
 /**
  * The budget array is shared across calls, so all status and header lines together may use at
  * most 16384 bytes; each line must end in CRLF, and the CR is dropped.
  */
 private static String line(InputStream in,int[] budget) throws IOException{ByteArrayOutputStream b=
  new ByteArrayOutputStream(); while(--budget[0]>=0){int c=in.read(); if(c<0)throw new Failure("P1_RESPONSE");
  if(c=='\n'){byte[] r=b.toByteArray(); if(r.length==0||r[r.length-1]!='\r')throw new Failure("P1_RESPONSE");
  return new String(r,0,r.length-1,StandardCharsets.ISO_8859_1);} b.write(c);} throw new Failure("P1_RESPONSE");}
 static Response response(InputStream in) throws IOException{int[] header={16384};String st=line(in,header);
  // "HTTP/1.1 401 Unauthorized" gives substring(9,12) = "401".
  if(!st.matches("HTTP/1\\.[01] [0-9]{3}(?: .*|)"))throw new Failure("P1_RESPONSE");int status=Integer.parseInt(st.substring(9,12));
  Map<String,List<String>> out=new HashMap<>();for(;;){String l=line(in,header);if(l.isEmpty())break;int colon=l.indexOf(':');
   if(colon<=0||!l.substring(0,colon).matches("[A-Za-z0-9-]+"))throw new Failure("P1_RESPONSE");
   // Header names are lower-cased and repeated headers collect into one list, so lookups elsewhere
   // use lower-case keys.
   out.computeIfAbsent(l.substring(0,colon).toLowerCase(Locale.ROOT),x->new ArrayList<>()).add(l.substring(colon+1).trim());}
  // For non-200 statuses the body is never read, and callers see only status and headers.
  if(status!=200)return new Response(status,out,new byte[0]);String encoding=one(out,"content-encoding");
  if(encoding!=null&&!encoding.equalsIgnoreCase("identity"))throw new Failure("P1_RESPONSE");String length=one(out,"content-length");String transferEncoding=one(out,"transfer-encoding");
  // A response with both Content-Length and Transfer-Encoding is rejected rather than choosing
  // one.
  if(length!=null&&transferEncoding!=null)throw new Failure("P1_RESPONSE");ByteArrayOutputStream body=new ByteArrayOutputStream();
  if(transferEncoding!=null){if(!transferEncoding.equalsIgnoreCase("chunked"))throw new Failure("P1_RESPONSE");int[] chunked={16384};
   // Chunk extensions after ';' are ignored, so "1a;x" means 26 bytes; up to 8 hex digits fit a
   // long safely.
   for(;;){String size=line(in,chunked).split(";",2)[0];if(!size.matches("[a-fA-F0-9]{1,8}"))throw new Failure("P1_RESPONSE");
    // Comparing against the remaining room instead of adding avoids overflow for huge chunk sizes.
    long n=Long.parseLong(size,16);if(n==0)break;if(n>LIMIT-body.size())throw new Failure("P1_RESPONSE");copy(in,body,(int)n);if(!line(in,chunked).isEmpty())throw new Failure("P1_RESPONSE");}
   // Trailers are read and discarded until the blank line, still within the chunk budget.
   for(;;){String trailer=line(in,chunked);if(trailer.isEmpty())break;}
  }else if(length==null){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){if(body.size()+n>LIMIT)throw new Failure("P1_RESPONSE");body.write(b,0,n);}
  }else{if(!length.matches("[0-9]{1,6}"))throw new Failure("P1_RESPONSE");int n=Integer.parseInt(length);if(n>LIMIT)throw new Failure("P1_RESPONSE");copy(in,body,n);}
  return new Response(status,out,body.toByteArray());}
 /**
  * Returns null when absent and fails when the header occurs more than once.
  */
 private static String one(Map<String,List<String>> headers,String name) throws Failure{List<String>v=headers.get(name);if(v==null)return null;if(v.size()!=1)throw new Failure("P1_RESPONSE");return v.get(0);}
 /**
  * Fails if the stream ends before the declared length arrives.
  */
 private static void copy(InputStream in,ByteArrayOutputStream out,int length)throws IOException{byte[] b=new byte[4096];while(length>0){int n=in.read(b,0,Math.min(length,4096));if(n<0)throw new Failure("P1_RESPONSE");out.write(b,0,n);length-=n;}}
 static String authorization(List<String> challenges,String path,String user,String password) throws IOException{
  // A Digest challenge is preferred over Basic wherever it appears in the list; the client nonce
  // is 16 random bytes, 32 hex characters.
  if(challenges==null)throw new Failure("P1_AUTH");for(String c:challenges)if(c.regionMatches(true,0,"Digest ",0,7)) {
   byte[] nonce=new byte[16];new SecureRandom().nextBytes(nonce);return digest(c.substring(7),path,user,password,hex(nonce));}
  // A colon in the user would be indistinguishable from the user:password separator.
  for(String c:challenges)if(c.regionMatches(true,0,"Basic ",0,6)){if(user.contains(":"))throw new Failure("P1_AUTH");
   return "Basic "+base64((user+":"+password).getBytes(StandardCharsets.UTF_8));}
  throw new Failure("P1_AUTH"); }
 /**
  * Rejects control characters and escapes backslash and quote, so each value stays inside its
  * quoted string.
  */
 private static String quote(String v)throws Failure{if(v==null||v.matches("(?s).*[\\x00-\\x1f\\x7f].*"))throw new Failure("P1_AUTH");return "\""+v.replace("\\","\\\\").replace("\"","\\\"")+"\"";}
 /**
  * Each match must begin where the previous ended, so the whole challenge is consumed as
  * comma-separated name=value pairs; quoted values are unescaped and a repeated name fails.
  */
 static String digest(String challenge,String uri,String user,String password,String cnonce)throws IOException{Map<String,String>p=new HashMap<>();Matcher m=Pattern.compile("\\s*([A-Za-z0-9_-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+))\\s*(?:,|$)").matcher(challenge);int at=0;while(m.find()){if(m.start()!=at)throw new Failure("P1_AUTH");if(p.put(m.group(1).toLowerCase(Locale.ROOT),m.group(2)!=null?m.group(2).replaceAll("\\\\(.)","$1"):m.group(3))!=null)throw new Failure("P1_AUTH");at=m.end();}
  // Realm and nonce are mandatory, and the algorithm defaults to MD5.
  if(at!=challenge.length()||!p.containsKey("realm")||!p.containsKey("nonce"))throw new Failure("P1_AUTH");String alg=p.getOrDefault("algorithm","MD5"),h;boolean sess=alg.equalsIgnoreCase("MD5-sess")||alg.equalsIgnoreCase("SHA-256-sess");
  if(alg.toUpperCase(Locale.ROOT).startsWith("SHA-256"))h="SHA-256";else h="MD5";if(!Arrays.asList("MD5","MD5-SESS","SHA-256","SHA-256-SESS").contains(alg.toUpperCase(Locale.ROOT)))throw new Failure("P1_AUTH");String qop=p.get("qop"),realm=p.get("realm"),nonce=p.get("nonce");
  // qop must list auth if present, and userhash=true is refused.
  if(qop!=null&&!Arrays.asList(qop.toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains("auth"))throw new Failure("P1_AUTH"); if("true".equalsIgnoreCase(p.get("userhash")))throw new Failure("P1_AUTH");
  // With qop, response = H(HA1:nonce:00000001:cnonce:auth:H(GET:uri)); without it,
  // H(HA1:nonce:H(GET:uri)); -sess algorithms first rehash HA1 with nonce and cnonce.
  String ha1=hash(h,user+":"+realm+":"+password);if(sess)ha1=hash(h,ha1+":"+nonce+":"+cnonce);String response=hash(h,ha1+":"+nonce+":"+(qop==null?"":"00000001:"+cnonce+":auth:")+hash(h,"GET:"+uri));
  StringBuilder b=new StringBuilder("Digest username=").append(quote(user)).append(", realm=").append(quote(realm)).append(", nonce=").append(quote(nonce)).append(", uri=").append(quote(uri)).append(", response=").append(quote(response)).append(", algorithm=").append(alg);
  // cnonce is sent whenever qop is present or the algorithm is a -sess variant, since only then
  // does the hash use it.
  return b.append(qop==null?(sess?", cnonce="+quote(cnonce):""):", qop=auth, nc=00000001, cnonce="+quote(cnonce)).append(p.containsKey("opaque")?", opaque="+quote(p.get("opaque")):"").toString();}
  private static String hash(String h,String s)throws IOException{try{return hex(MessageDigest.getInstance(h).digest(s.getBytes(StandardCharsets.UTF_8)));}catch(GeneralSecurityException e){throw new Failure("P1_AUTH");}}
  /**
   * Masking with 255 keeps negative bytes two digits, so -1 becomes "ff".
   */
  private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
  /**
   * Standard Base64 with '=' padding, three bytes to four characters; the two bytes "ab" encode as
   * "YWI=".
   */
  private static String base64(byte[] d){StringBuilder s=new StringBuilder();for(int i=0;i<d.length;i+=3){int a=d[i]&255,b=i+1<d.length?d[i+1]&255:0,c=i+2<d.length?d[i+2]&255:0;
  s.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(a>>2)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(((a&3)<<4)|(b>>4)));
  s.append(i+1<d.length?"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(((b&15)<<2)|(c>>6)):'=');
  s.append(i+2<d.length?"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(c&63):'=');}return s.toString();}
 }
