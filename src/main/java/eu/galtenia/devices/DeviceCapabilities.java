/*
 * Turns a device's data-point schemas and state values into a capability map for brightness, white
 * temperature, colour, target and current temperature and light mode. It also turns client
 * requests back into data-point commands, checking them against the same ranges. describe ends
 * with a SHA-256 revision over the schemas and a few state values. commands recomputes it and
 * refuses any request whose revision differs, so each request must be built from a fresh describe.
 */
package eu.galtenia.devices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class DeviceCapabilities {
  /**
   * One data point: id keys the state map, code selects the function, mode holds the access string
   * and property holds the type and limits.
   */
  public static final class Schema {
    public final String id, code, mode; public final Map<String, Object> property;
    public Schema(String id, String code, String mode, Map<String, Object> property) { this.id = id; this.code = code; this.mode = mode; this.property = property; }
    /**
     * Both rw and wr count as writable; elsewhere wr also means the state value is ignored.
     */
    boolean writable() { return "rw".equals(mode) || "wr".equals(mode); }
  }
  private final List<Schema> schemas; private final Map<String, Object> state;
  public DeviceCapabilities(List<Schema> schemas, Map<String, Object> state) { this.schemas = schemas; this.state = state; }
  /**
   * Codes are tried in the order given, so an earlier code wins even when its schema is listed
   * later. The result is the first schema with matching code and type, an id of one to six digits
   * and, when asked, write access; it is null if none matches.
   */
  private Schema find(String type, boolean writable, String... codes) {
    for (String code : codes) for (Schema s : schemas) if (code.equals(s.code) && type.equals(s.property.get("type")) && s.id != null && s.id.matches("[0-9]{1,6}") && (!writable || s.writable())) return s;
    return null;
  }
  public String powerId() { Schema s = find("bool", true, "switch_led", "led_switch", "switch"); return s == null ? null : s.id; }
  public Boolean power() { String id = powerId(); if (id == null) return null; Object v = state.get(id); return v instanceof Boolean ? (Boolean) v : null; }
  private static Map<String, Object> map(Object... x) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < x.length; i += 2) m.put((String) x[i], x[i + 1]); return m; }
  /**
   * Accepts only finite whole numbers within int magnitude: 5.0 passes, while 5.5, NaN and 3e9
   * fail.
   */
  private static boolean integer(Object v) { if (!(v instanceof Number)) return false; double d = ((Number) v).doubleValue(); return Double.isFinite(d) && d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE; }
  private static double d(Object o) { return ((Number) o).doubleValue(); }
  private Map<String, Object> range(Schema s, String unit) {
    if (s == null) return null;
    Map<String, Object> p = s.property; Object min = p.get("min"), max = p.get("max"), step = p.get("step"), scale = p.get("scale");
    // Rejects the schema when any limit is missing or fractional, max is not above min, step is
    // not positive or wider than the span, or scale is outside 0 to 6.
    if (!integer(min) || !integer(max) || !integer(step) || !integer(scale) || d(max) <= d(min) || d(step) <= 0 || d(step) > d(max) - d(min) || d(scale) < 0 || d(scale) > 6) return null;
    Object value = state.get(s.id);
    // A write-only point, a non-number or an out-of-bounds state only clears value and still
    // returns the range, so min 10, max 1000 with state 5 yields value null.
    if ("wr".equals(s.mode) || !(value instanceof Number) || !Double.isFinite(d(value)) || d(value) < d(min) || d(value) > d(max)) value = null;
    return map("min", min, "max", max, "step", step, "scale", scale, "unit", unit, "value", value);
  }
  private boolean supportsMode(String mode) {
    Schema s = find("enum", false, "work_mode");
    // Supported when there is no work_mode point, or when its range lists the mode and the point
    // is writable or already in that mode.
    return s == null || s.property.get("range") instanceof List && ((List<?>) s.property.get("range")).contains(mode) && (s.writable() || mode.equals(state.get(s.id)));
  }
  private Schema temperature(boolean current) {
    Schema f = find("enum", false, "temp_unit_convert", "c_f");
    boolean fahrenheit = f != null && "f".equalsIgnoreCase(String.valueOf(state.get(f.id)));
    String c = current ? "temp_current" : "temp_set", fc = c + "_f";
    // When the unit enum reads f in any case, the _f code is tried first and the plain code is the
    // fallback; otherwise the order is reversed. Only the target point must be writable.
    return find("value", !current, fahrenheit ? fc : c, fahrenheit ? c : fc);
  }
  private Map<String, Object> temperatureRange(boolean current) {
    Schema s = temperature(current);
    if (s == null || current && "wr".equals(s.mode)) return null;
    String u = String.valueOf(s.property.get("unit") == null ? "" : s.property.get("unit")).toLowerCase(Locale.ROOT);
    // Without a unit property, the _f suffix of the chosen code implies Fahrenheit and anything
    // else implies Celsius.
    if (u.isEmpty()) u = s.code.endsWith("_f") ? "f" : "c";
    // An f or ℉ wins over c, and a unit with neither drops the whole entry.
    String unit = u.contains("f") || u.contains("℉") ? "°F" : u.contains("c") || u.contains("℃") ? "°C" : null;
    return unit == null ? null : range(s, unit);
  }
  private Schema colorSchema() { return supportsMode("colour") ? find("string", true, "colour_data_v2", "colour_data") : null; }
  private static Map<String, Object> axis(int max, Object value) { return map("min", 0, "max", max, "step", 1, "scale", 0, "unit", "", "value", integer(value) && d(value) >= 0 && d(value) <= max ? value : null); }
  /**
   * The v2 form is 12 hex digits, four each for hue, saturation and value, capped at 360, 1000 and
   * 1000. The legacy form is 14 digits: the first six are skipped, then come four for hue and two
   * each for saturation and value, capped at 255. So 00b403e801f4 decodes as v2 to 180, 1000, 500.
   */
  private static int[] decodeColor(Object value, boolean v2) {
    if (!(value instanceof String) || !((String) value).matches(v2 ? "[0-9a-fA-F]{12}" : "[0-9a-fA-F]{14}")) return null;
    String s = (String) value;
    int h = Integer.parseInt(s.substring(v2 ? 0 : 6, v2 ? 4 : 10), 16), sat = Integer.parseInt(s.substring(v2 ? 4 : 10, v2 ? 8 : 12), 16), v = Integer.parseInt(s.substring(v2 ? 8 : 12, v2 ? 12 : 14), 16);
    return h <= 360 && sat <= (v2 ? 1000 : 255) && v <= (v2 ? 1000 : 255) ? new int[] {h, sat, v} : null;
  }
  private Boolean colorV2(Schema s) {
    if (s == null) return null;
    if (!"wr".equals(s.mode)) {
      Object v = state.get(s.id);
      if (decodeColor(v, true) != null) return true;
      if (decodeColor(v, false) != null) return false;
    }
    // A readable state picks the format it parses as. Otherwise only the colour_data_v2 code
    // implies v2, and null removes colour from the description.
    return "colour_data_v2".equals(s.code) ? true : null;
  }
  private Map<String, Object> color(Schema s) {
    Boolean v2 = colorV2(s); if (v2 == null) return null;
    int[] c = "wr".equals(s.mode) ? null : decodeColor(state.get(s.id), v2);
    return map("hue", axis(360, c == null ? null : c[0]), "saturation", axis(v2 ? 1000 : 255, c == null ? null : c[1]), "value", axis(v2 ? 1000 : 255, c == null ? null : c[2]));
  }
  private static void add(Map<String, Object> out, String key, Object value) { if (value != null) out.put(key, value); }
  public Map<String, Object> describe() {
    Map<String, Object> out = new LinkedHashMap<>();
    // Each white setting is kept only when its range starts at zero or above and has scale zero,
    // so its values are whole percentages.
    if (supportsMode("white")) for (String key : Arrays.asList("brightness", "whiteTemperature")) {
      Schema s = key.equals("brightness") ? find("value", true, "bright_value_v2", "bright_value") : find("value", true, "temp_value_v2", "temp_value");
      Map<String, Object> r = range(s, "%"); if (r != null && d(r.get("min")) >= 0 && d(r.get("scale")) == 0) out.put(key, r);
    }
    add(out, "color", color(colorSchema())); add(out, "temperature", temperatureRange(false)); add(out, "currentTemperature", temperatureRange(true));
    Schema mode = find("enum", false, "work_mode"); Object m = mode == null ? null : state.get(mode.id); if (Arrays.asList("white", "colour", "scene", "music").contains(m)) out.put("lightMode", m);
    List<String> parts = new ArrayList<>();
    // Each schema contributes its id, code, mode and canonical properties. Unit-convert points
    // always append their state and a read-only work_mode appends its mode, so a unit switch
    // changes the revision.
    for (Schema s : schemas) { Map<String, Object> p = new TreeMap<>(s.property); parts.add(s.id + "|" + s.code + "|" + s.mode + "|" + canonical(p) + (Arrays.asList("temp_unit_convert", "c_f", "work_mode").contains(s.code) && !s.writable() ? "|" + state.get(s.id) : Arrays.asList("temp_unit_convert", "c_f").contains(s.code) ? "|" + state.get(s.id) : "")); }
    parts.add("color-format|" + colorV2(colorSchema()));
    // Sorting makes the revision independent of schema order.
    Collections.sort(parts); out.put("revision", sha256(String.join("\n", parts)));
    return out;
  }
  private static String canonical(Object v) {
    // Maps are walked in sorted key order and each scalar is written as length, colon and text, so
    // 12 becomes 2:12 and neighbouring values cannot run together.
    if (v instanceof Map) { StringBuilder b = new StringBuilder("{"); new TreeMap<Object, Object>((Map<?, ?>) v).forEach((k, val) -> b.append(canonical(k)).append(canonical(val))); return b.append('}').toString(); }
    if (v instanceof List) { StringBuilder b = new StringBuilder("["); for (Object o : (List<?>) v) b.append(canonical(o)); return b.append(']').toString(); }
    String s = String.valueOf(v); return s.length() + ":" + s;
  }
  public static String sha256(String text) {
    try { StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }
    catch (Exception e) { throw new IllegalStateException("DEVICES_CONFIG"); }
  }
  /**
   * The value must be whole, inside the bounds and on the step grid from min: with min 0 and step
   * 10, 30 passes and 35 fails. A missing rule rejects every value.
   */
  private static boolean valid(Object value, Object rule) { if (!(integer(value) && rule instanceof Map)) return false; Map<?, ?> r = (Map<?, ?>) rule; double v = d(value), min = d(r.get("min")), max = d(r.get("max")), step = d(r.get("step")); if (v < min || v > max) return false; double q = (v - min) / step; return Math.abs(q - Math.rint(q)) < 1e-6; }
  public Map<String, Object> commands(Map<String, Object> request) {
    Map<String, Object> d = describe(), out = new LinkedHashMap<>();
    if (!Objects.equals(d.get("revision"), request.get("revision"))) throw new IllegalArgumentException("DEVICES_CHANGED");
    if (!(request.get("values") instanceof Map<?, ?>)) throw new IllegalArgumentException("DEVICES_INPUT");
    Map<?, ?> v = (Map<?, ?>) request.get("values"); String kind = String.valueOf(request.get("kind")); String mode = null;
    switch (kind) {
      case "temperature": if (v.size() != 1 || !valid(v.get("temperature"), d.get("temperature"))) throw new IllegalArgumentException("DEVICES_INPUT"); out.put(temperature(false).id, ((Number) v.get("temperature")).intValue()); break;
      case "white":
        if (v.isEmpty() || v.size() > 2 || !supportsMode("white")) throw new IllegalArgumentException("DEVICES_INPUT");
        for (String k : (Set<String>) v.keySet()) { Schema s = k.equals("brightness") ? find("value", true, "bright_value_v2", "bright_value") : k.equals("whiteTemperature") ? find("value", true, "temp_value_v2", "temp_value") : null; if (s == null || !valid(v.get(k), d.get(k))) throw new IllegalArgumentException("DEVICES_INPUT"); out.put(s.id, ((Number) v.get(k)).intValue()); }
        mode = "white"; break;
      case "colour": {
        Schema s = colorSchema(); Map<?, ?> rule = (Map<?, ?>) d.get("color"); if (s == null || rule == null || v.size() != 3) throw new IllegalArgumentException("DEVICES_INPUT");
        for (String k : Arrays.asList("hue", "saturation", "value")) if (!valid(v.get(k), rule.get(k))) throw new IllegalArgumentException("DEVICES_INPUT");
        int h = ((Number) v.get("hue")).intValue(), s2 = ((Number) v.get("saturation")).intValue(), v2 = ((Number) v.get("value")).intValue();
        // A v2 point gets each channel as four hex digits, so 180, 1000, 500 become 00b403e801f4;
        // a legacy point gets the longer legacyColor string.
        out.put(s.id, Boolean.TRUE.equals(colorV2(s)) ? String.format(Locale.ROOT, "%04x%04x%04x", h, s2, v2) : legacyColor(h, s2, v2)); mode = "colour"; break;
      }
      default: throw new IllegalArgumentException("DEVICES_INPUT");
    }
    // White and colour requests also set work_mode when that point is writable; temperature
    // requests leave the mode alone.
    if (mode != null) { Schema ws = find("enum", true, "work_mode"); if (ws != null) out.put(ws.id, mode); }
    return out;
  }
  private static String legacyColor(int h, int s, int v) {
    // Converts HSV, with saturation and value on 0 to 255, into RGB for the first six hex digits,
    // then appends hue, saturation and value. Hue 0, saturation 255, value 255 gives
    // ff00000000ffff.
    double hh = (h % 360) / 60.0, vv = v / 255.0, cc = vv * (s / 255.0), xx = cc * (1 - Math.abs(hh % 2 - 1));
    double[] rgb = hh < 1 ? new double[] {cc, xx, 0} : hh < 2 ? new double[] {xx, cc, 0} : hh < 3 ? new double[] {0, cc, xx} : hh < 4 ? new double[] {0, xx, cc} : hh < 5 ? new double[] {xx, 0, cc} : new double[] {cc, 0, xx}; double m = vv - cc;
    return String.format(Locale.ROOT, "%02x%02x%02x%04x%02x%02x", Math.round((rgb[0] + m) * 255), Math.round((rgb[1] + m) * 255), Math.round((rgb[2] + m) * 255), h, s, v);
  }
}
